/*
 * Sends GET and POST requests to the game server and turns JSON replies into objects. request
 * first calls onStart on the main thread, then builds the URL, runs execute on a background thread
 * and parses the reply with Gson; onNext or onError is posted back to the main thread. The base
 * URL is resolved once on first use, so without the system property CgAntiAddiction.init must have
 * supplied a context before any request.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.hhcoco.wangliang.mylibrary.R;
import com.tds.common.io.IoUtils;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * The kit's HTTP client for the game's server. The base URL is the system property api.base.url
 * when set, else R.string.api_base_url, read once. Requests run on a worker thread; the callback
 * methods run on the main thread; the JSON reply is parsed by Gson into the given type.
 */
public final class HttpUtil {

    private static final int TIMEOUT_MS = 15000;
    private static final Gson GSON = new Gson();

    private static volatile String baseUrl;

    private HttpUtil() {
    }

    /**
     * Synchronized so concurrent first requests resolve the URL only once; later calls just return
     * the cached value.
     */
    public static synchronized String getBaseUrl() {
        if (baseUrl == null) {
            String url = System.getProperty("api.base.url");
            if (url == null || url.isEmpty()) {
                Context context = CgAntiAddiction.getInstance().getContext();
                if (context == null) {
                    throw new IllegalStateException("CgAntiAddiction.init has not run: no context for api_base_url");
                }
                url = context.getString(R.string.api_base_url);
            }
            // Normalizes the trailing slash so paths can be appended directly: a base ending
            // "/api" becomes "/api/", and path "apiuser/v1/account/login" is then appended as
            // "/api/apiuser/v1/account/login".
            baseUrl = url.endsWith("/") ? url : url + "/";
        }
        return baseUrl;
    }

    public static <T> void get(final String path, final String query, final Type type, final NetCallback<T> callback) {
        request("GET", path, query, null, type, callback);
    }

    public static <T> void post(final String path, final String body, final Type type, final NetCallback<T> callback) {
        request("POST", path, null, body, type, callback);
    }

    private static <T> void request(final String method, final String path, final String query, final String body,
                                    final Type type, final NetCallback<T> callback) {
        // onStart is delivered on the main thread before the network work is queued, so callers
        // can show progress before any reply can arrive.
        ThreadSwitchHelper.getInstance().doOnUiThread(() -> {
            if (callback != null) {
                callback.onStart();
            }
            ThreadSwitchHelper.getInstance().doInBackground(() -> {
                try {
                    // getBaseUrl is called here, on the worker thread, so its
                    // IllegalStateException when init has not run reaches the caller as onError.
                    String url = getBaseUrl() + path;
                    if (query != null && !query.isEmpty()) {
                        url = url + "?" + query;
                    }
                    String reply = execute(method, url, body);
                    // Parse failures land in the catch below too; an empty body makes Gson return
                    // null, which reaches onNext as a null result.
                    final T result = GSON.fromJson(reply, type);
                    if (callback != null) {
                        ThreadSwitchHelper.getInstance().doOnUiThread(() -> callback.onNext(result));
                    }
                } catch (final Exception e) {
                    if (callback != null) {
                        ThreadSwitchHelper.getInstance().doOnUiThread(() -> callback.onError(e));
                    }
                }
            });
        });
    }

    /**
     * Opens one connection per call and always disconnects it in finally; any status outside
     * 200-299 is thrown as IOException, so the body of an error reply is never read.
     */
    private static String execute(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The fixed length must be the UTF-8 byte count, not the string length: a
                // two-character Chinese name takes six bytes.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + method + " " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                IoUtils.copyStream(in, buffer);
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * "k1=v1&k2=v2" with keys and values URL-encoded as UTF-8; a null value becomes "".
     */
    public static String formatQueryData(Map<String, ?> params) {
        StringBuilder builder = new StringBuilder();
        // A null map yields an empty query, which request then skips so no '?' is added.
        if (params == null) {
            return "";
        }
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            Object value = entry.getValue();
            // Pairs follow the map's iteration order; for example {a="x y", b=null} gives
            // "a=x+y&b=", since URLEncoder turns a space into '+'.
            builder.append(encode(entry.getKey())).append('=').append(encode(value == null ? "" : String.valueOf(value)));
        }
        return builder.toString();
    }

    /**
     * UTF-8 is a charset every Java runtime must support, so the catch only converts the checked
     * exception.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A stable id for this device: MD5 of the Android id (when a context is given) and the build's
     * device fields.
     */
    @SuppressLint("HardwareIds")
    public static String generatePhoneId(Context context) {
        String androidId = null;
        if (context != null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // With a null context the first field is the text "null", so the id then depends on the
        // build fields alone.
        String source = androidId + "|" + Build.BOARD + "|" + Build.BRAND + "|" + Build.DEVICE + "|"
                + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.PRODUCT;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff and padding to two digits keeps each byte at exactly two hex
                // characters, so the 16-byte MD5 gives 32 characters; byte -1 becomes "ff", byte
                // 10 becomes "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
