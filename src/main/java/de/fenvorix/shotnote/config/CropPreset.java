/*
 * An enum of six constants, with no fields or behaviour attached to any of them.
 */
package de.fenvorix.shotnote.config;

public enum CropPreset {

	RECT, CIRCULAR, CUSTOMIZED_OVERLAY, MIN_MAX_OVERRIDE, SCALE_CENTER_INSIDE, CUSTOM
}
