package com.cyleto.understand;

/**
 * Understand is the entry point of the API: it opens databases and loads the engine's native library,
 * in which the natives of this package live.
 */
public class Understand {

   //
   // Databases
   // ------------------------------------------------------------------
   //

    /**
     * Opens a database.
     *
     * @param path path of the database
     * @return the open database
     * @throws UnderstandException if the database can't be read
     */
    public static native Database   open(String path) throws UnderstandException;

    /**
     * Retrieves the names of the metrics that entities of the given kinds carry in the open databases.
     *
     * @param kinds kind filter string
     * @return sorted list of metric names
     */
    public static native String[]   metriclist(String kinds);

   //
   // Native Library
   // ------------------------------------------------------------------
   //

    /**
     * Loads the engine's native library into this class's class loader. Loading it again does nothing.
     */
    public static void loadNativeLibrary() {
        // Looks up the platform file for "understand" (such as libunderstand.so) on
        // java.library.path; throws UnsatisfiedLinkError if it isn't there.
        System.loadLibrary("understand"); //$NON-NLS-1$
    }

    static {
        // Runs before any native of Understand is called, so open() finds its native code.
        loadNativeLibrary();
    }

    /**
     * Only static members; no instances.
     */
    private Understand() {
    }
}
