package com.ralnetix.engine.net;

import android.net.Uri;

import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;

/**
 * Network settings the script asks for (SAL_getHTTPProtocol).
 */
public class HttpConfig {

    private static HttpConfig instance;

    public static synchronized HttpConfig getInstance() {
        if (instance == null) {
            instance = new HttpConfig();
        }
        return instance;
    }

    /** The scheme of the game's URLs, without "://": that of the app's server setting. */
    public String getProtocol() {
        return Uri.parse(HttpUtil.getBaseUrl()).getScheme();
    }

}
