package de.fenvorix.shotnote.config;

/**
 * The options of the crop view; the service only creates and keeps one.
 */
public class CropImageViewOptions {
}
