package com.ralnetix.engine.net;

/**
 * Network settings the script asks for (SAL_getHTTPProtocol).
 */
public class HttpConfig {

    private static HttpConfig instance;

    /** The scheme of the game's URLs, without "://". */
    private String protocol = "https";

    public static synchronized HttpConfig getInstance() {
        if (instance == null) {
            instance = new HttpConfig();
        }
        return instance;
    }

    public String getProtocol() {
        return protocol;
    }

}
