package com.velnelia.opalyer.antiaddictionkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager;
import com.velnelia.opalyer.antiaddictionkit.v2.timer.LongRunningService;

import java.lang.ref.WeakReference;

import kotlin.Unit;

/**
 * The kit's entry: configuration (setters chain), the stored account, and the sign-in flow of
 * start(). The flow has no pages here: it signs in with the stored account, or registers a random
 * one first, and reports each step it passes to the page callback.
 */
public class CgAntiAddiction {

    /**
     * Page steps reported by start(): "4" register page, "5" registered, "6" direct login page,
     * "7" logged in. mode is the configured view style.
     */
    public interface PageCallback {
        void onPage(String type, String mode);
    }

    private static final String TAG = "CgAntiAddiction";
    private static final CgAntiAddiction INSTANCE = new CgAntiAddiction();

    private String gameName;
    private boolean needAntiAddiction = true;
    private boolean debugMode;
    private String sourceGindex;
    private int sourcePlatform;
    private int screenOrientation;
    private int viewStyle;
    private String loginPicPath;
    private String ageLimitPicPath;
    private String ageLimitTxt;
    private int gameWidth;
    private int gameHeight;
    private PageCallback pageCallback;
    private AntiAddictionCheckCallback callback;
    private WeakReference<Activity> activityWeakReference;
    private volatile Context context;

    private CgAntiAddiction() {
    }

    public static CgAntiAddiction getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
        keepContext(activity);
    }

    /**
     * Keeps the application context of the first context given (the kit's HTTP base URL and
     * storage need one) and returns the kept context.
     */
    public Context keepContext(Context given) {
        if (context == null && given != null) {
            Context app = given.getApplicationContext();
            context = app != null ? app : given;
        }
        return context != null ? context : given;
    }

    public Context getContext() {
        return context;
    }

    public WeakReference<Activity> getActivityWeakReference() {
        return activityWeakReference;
    }

    public CgAntiAddiction setGameName(String gameName) {
        this.gameName = gameName;
        return this;
    }

    public String getGameName() {
        return gameName;
    }

    public CgAntiAddiction setNeedAntiAddiction(boolean needAntiAddiction) {
        this.needAntiAddiction = needAntiAddiction;
        return this;
    }

    public boolean isNeedAntiAddiction() {
        return needAntiAddiction;
    }

    /**
     * In debug mode the play-time tick checks every 2 ticks instead of every 120.
     */
    public CgAntiAddiction setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public CgAntiAddiction setSourceGindex(String sourceGindex) {
        this.sourceGindex = sourceGindex;
        return this;
    }

    public String getSourceGindex() {
        return sourceGindex;
    }

    public CgAntiAddiction setSourcePlatform(int sourcePlatform) {
        this.sourcePlatform = sourcePlatform;
        return this;
    }

    public int getSourcePlatform() {
        return sourcePlatform;
    }

    public CgAntiAddiction setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
        return this;
    }

    public CgAntiAddiction setViewStyle(int viewStyle) {
        this.viewStyle = viewStyle;
        return this;
    }

    public CgAntiAddiction setLoginPicPath(String loginPicPath) {
        this.loginPicPath = loginPicPath;
        return this;
    }

    public CgAntiAddiction setAgeLimitPicPath(String ageLimitPicPath) {
        this.ageLimitPicPath = ageLimitPicPath;
        return this;
    }

    public CgAntiAddiction setAgeLimitTxt(String ageLimitTxt) {
        this.ageLimitTxt = ageLimitTxt;
        return this;
    }

    public CgAntiAddiction setGameWidth(int gameWidth) {
        this.gameWidth = gameWidth;
        return this;
    }

    public CgAntiAddiction setGameHeight(int gameHeight) {
        this.gameHeight = gameHeight;
        return this;
    }

    public CgAntiAddiction setPageCallback(PageCallback pageCallback) {
        this.pageCallback = pageCallback;
        return this;
    }

    public void setCallback(AntiAddictionCheckCallback callback) {
        this.callback = callback;
    }

    public AntiAddictionCheckCallback getCallback() {
        return callback;
    }

    /**
     * Makes this the stored account: the getters below then answer it and start() signs in with it.
     */
    public void saveAccount(Context context, String userId, String userName, String pwd) {
        SharePreferenceUtil.INSTANCE.saveAccount(context, userId, userName, pwd);
    }

    /** The stored account's user id, "" when none. */
    public String getUserId(Context context) {
        return SharePreferenceUtil.INSTANCE.getUserId(context);
    }

    /** The stored account's user name, "" when none. */
    public String getUserName(Context context) {
        return SharePreferenceUtil.INSTANCE.getUserName(context);
    }

    /** The stored account's password, "" when none. */
    public String getPwd(Context context) {
        return SharePreferenceUtil.INSTANCE.getPassword(context);
    }

    /**
     * Signs in with the stored account, or registers a random account and then signs in with it.
     * On success the check callback's continuePlay() runs (and, with anti-addiction on, the
     * server date is fetched and LongRunningService starts the play-time ticks); a failure stops
     * the flow without continuePlay(). Needs init() first.
     */
    public CgAntiAddiction start() {
        final Context context = getContext();
        if (context == null) {
            Log.w(TAG, "start() before init(): no context");
            return this;
        }
        if (!TextUtils.isEmpty(getUserName(context)) && !TextUtils.isEmpty(getPwd(context))) {
            signInStored(context);
        } else {
            firePage("4");
            NetRequestManager.getLaunchRandomUser(context, HttpUtil.generatePhoneId(context), success -> {
                if (Boolean.TRUE.equals(success)) {
                    firePage("5");
                    signInStored(context);
                } else {
                    Log.w(TAG, "register failed");
                }
                return Unit.INSTANCE;
            });
        }
        return this;
    }

    private void signInStored(final Context context) {
        firePage("6");
        NetRequestManager.login(context, getUserName(context), getPwd(context), success -> {
            if (Boolean.TRUE.equals(success)) {
                firePage("7");
                onSignedIn(context);
            } else {
                Log.w(TAG, "login failed");
            }
            return Unit.INSTANCE;
        });
    }

    private void onSignedIn(Context context) {
        if (needAntiAddiction) {
            DateUtil.INSTANCE.getServiceDate();
            context.startService(new Intent(context, LongRunningService.class));
        }
        if (callback != null) {
            callback.continuePlay();
        }
    }

    private void firePage(String type) {
        if (pageCallback != null) {
            pageCallback.onPage(type, String.valueOf(viewStyle));
        }
    }
}
