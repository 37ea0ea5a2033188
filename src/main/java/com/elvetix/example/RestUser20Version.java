package com.elvetix.example;

/**
 * <em>Example REST</em> Version 2.0: the user resources of version 1.0, served under version "2.0".
 */
public class RestUser20Version extends RestUser10Version {
    /** File version identifier. */
    private static final long serialVersionUID = 1L;

    /** The supported version. */
    private static final String VERSION = "2.0";

    @Override
    public String getVersion() {
        return VERSION;
    }
}
