package com.midator.core;

/**
 * Loads the drishti and MidaTor core native libraries. Classes with native
 * methods call {@link #require()} to make sure the libraries are loaded first.
 */
class EVNatives
{

    static {
        // drishti is loaded before evcore, keeping this order in case evcore needs symbols from
        // it.
        System.loadLibrary("drishti");
        System.loadLibrary("evcore");
    }

    /**
     * Calling this forces the EVNatives class to initialize, which loads the libraries once. The
     * returned value carries no meaning.
     */
    static boolean require() {
        // Calling this forces the static initializer above to run.
        return true;
    }

}
