/*
 * Constants for three custom permission names, grouped under a nested permission class.
 */
package moe.zendezo;

public final class Manifest {

    public static final class permission {
        public static final String DOWNLOAD_CONTROL = "moe.permission.DOWNLOAD_CONTROL";
        public static final String READ_SETTINGS = "moe.permission.READ_SETTINGS";
        public static final String WRITE_SETTINGS = "moe.permission.WRITE_SETTINGS";
    }
}
