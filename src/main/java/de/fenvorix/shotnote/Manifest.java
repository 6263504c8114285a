/*
 * Holds one permission name as a public string constant.
 */
package de.fenvorix.shotnote;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "de.fenvorix.noteforlater.permission.C2D_MESSAGE";
    }
}
