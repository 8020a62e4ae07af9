package com.minonor.desktop;

/** Build identity of the desktop client. */
final class ClientBuildInfo {
    static final String PLATFORM = "windows";
    // Can be overridden with the minonor.version system property.
    static final String VERSION = System.getProperty("minonor.version", "1.1.2");

    private ClientBuildInfo() {
    }
}
