package com.selroria.common;

/**
 * Settings shared by the library's parts.
 */
public final class SelroriaConstants {

    /** working directory of the DHT, relative to the process's directory */
    public static final String DHT_WORKING_DIR = ".";

    /** directory of the DHT's stored data, relative to the process's directory */
    public static final String DHT_DATA_DIR = "dht-data";

    /**
     * Holds constants only; the private constructor keeps it from being instantiated.
     */
    private SelroriaConstants() {
    }
}
