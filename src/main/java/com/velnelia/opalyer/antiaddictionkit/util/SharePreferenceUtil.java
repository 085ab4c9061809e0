/*
 * Reads and writes the kit's private preferences file; every method opens it through the given
 * context, so callers must pass a non-null context. The account keys and the JSON-encoded
 * LoginResult are stored separately, so saving one leaves the other as it was.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;

/**
 * The kit's stored state in one SharedPreferences file: the account (user id, name, password),
 * the last sign-in result and the counted play time in milliseconds.
 */
public final class SharePreferenceUtil {

    public static final SharePreferenceUtil INSTANCE = new SharePreferenceUtil();

    private static final String PREFS_NAME = "cg_anti_addiction";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_PASSWORD = "user_pwd";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_PLAY_TIME = "play_time";

    private SharePreferenceUtil() {
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public long getPlayTime(Context context) {
        return prefs(context).getLong(KEY_PLAY_TIME, 0L);
    }

    public void savePlayTime(Context context, long playTime) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following read already sees the new value.
        prefs(context).edit().putLong(KEY_PLAY_TIME, playTime).apply();
    }

    /**
     * The last sign-in result, or null when nobody has signed in.
     */
    public LoginResult getUserInfo(Context context) {
        String json = prefs(context).getString(KEY_USER_INFO, null);
        // Both a missing key and an empty string count as no user.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return CgGsonUtil.fromJson(json, LoginResult.class);
    }

    public void saveUserInfo(Context context, LoginResult loginResult) {
        // Passing null as the value removes the key, so saving null clears the stored sign-in.
        prefs(context).edit().putString(KEY_USER_INFO, loginResult == null ? null : CgGsonUtil.toJson(loginResult)).apply();
    }

    /**
     * Stores the account; a later start() signs in with it.
     */
    public void saveAccount(Context context, String userId, String userName, String password) {
        // One editor, so the id, name and password change together in a single apply.
        prefs(context).edit()
                .putString(KEY_USER_ID, userId)
                .putString(KEY_USER_NAME, userName)
                .putString(KEY_PASSWORD, password)
                .apply();
    }

    public String getUserId(Context context) {
        // Absent values come back as empty strings, never null.
        return prefs(context).getString(KEY_USER_ID, "");
    }

    public String getUserName(Context context) {
        return prefs(context).getString(KEY_USER_NAME, "");
    }

    public String getPassword(Context context) {
        return prefs(context).getString(KEY_PASSWORD, "");
    }
}
