/*
 * Signs in or registers an account through the server and keeps the result in SharePreferenceUtil.
 * The four public methods differ only in the endpoint and the launch flag; signIn and register
 * build the JSON body and a store step, and post adds the kit's fields, sends it through HttpUtil
 * and, on an accepted reply, runs store before telling the caller true. A refused, empty or failed
 * reply only logs and answers false.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;

import java.lang.reflect.Type;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Account calls to the server. Each stores the account it gets and answers true or false on the
 * main thread. The "launch" variants are the ones made while the game starts.
 */
public final class NetRequestManager {

    private static final String TAG = "NetRequestManager";
    private static final String PATH_LOGIN = "apiuser/v1/account/login";
    private static final String PATH_RANDOM_USER = "apiuser/v1/account/randomUser";

    private NetRequestManager() {
    }

    public static void login(Context context, String userName, String pwd, Function1<? super Boolean, Unit> callback) {
        signIn(context, userName, pwd, false, callback);
    }

    public static void launchLogin(Context context, String userName, String pwd, Function1<? super Boolean, Unit> callback) {
        signIn(context, userName, pwd, true, callback);
    }

    public static void getRandomUser(Context context, String deviceId, Function1<? super Boolean, Unit> callback) {
        register(context, deviceId, false, callback);
    }

    public static void getLaunchRandomUser(Context context, String deviceId, Function1<? super Boolean, Unit> callback) {
        register(context, deviceId, true, callback);
    }

    private static Type loginResultType() {
        return new TypeToken<BaseResult<LoginResult>>() {
        }.getType();
    }

    private static void signIn(Context context, final String userName, final String pwd, boolean launch,
                               final Function1<? super Boolean, Unit> callback) {
        // The context returned by keepContext is used for storage, since the store step runs later
        // when the reply comes back.
        final Context appContext = CgAntiAddiction.getInstance().keepContext(context);
        JsonObject body = new JsonObject();
        body.addProperty("userName", userName);
        body.addProperty("password", pwd);
        post(PATH_LOGIN, body, launch, "login", callback, loginResult -> {
            // When the reply has no userName, the stored name is the one passed in.
            if (loginResult.getUserName() == null) {
                loginResult.setUserName(userName);
            }
            // The stored password is the one passed in, whatever the reply holds.
            loginResult.setPassword(pwd);
            // A uid missing from the reply is 0 in Gson's result, so "0" would be stored; uid 1024
            // is stored as "1024".
            SharePreferenceUtil.INSTANCE.saveAccount(appContext, String.valueOf(loginResult.getUid()),
                    loginResult.getUserName(), pwd);
            SharePreferenceUtil.INSTANCE.saveUserInfo(appContext, loginResult);
            return Unit.INSTANCE;
        });
    }

    private static void register(Context context, String deviceId, boolean launch,
                                 final Function1<? super Boolean, Unit> callback) {
        final Context appContext = CgAntiAddiction.getInstance().keepContext(context);
        JsonObject body = new JsonObject();
        body.addProperty("deviceId", deviceId);
        // Registration stores only the account id, name and password from the reply, not the
        // LoginResult as user info, so getUserInfo still returns whatever was saved before.
        post(PATH_RANDOM_USER, body, launch, "random user", callback, user -> {
            SharePreferenceUtil.INSTANCE.saveAccount(appContext, String.valueOf(user.getUid()),
                    user.getUserName(), user.getPassword());
            return Unit.INSTANCE;
        });
    }

    /**
     * Posts body with the kit's gindex, platform and the launch flag. An accepted reply's account
     * goes to store, then the callback answers true; a refusal or a failure answers false.
     */
    private static void post(String path, JsonObject body, boolean launch, final String what,
                             final Function1<? super Boolean, Unit> callback, final Function1<LoginResult, Unit> store) {
        CgAntiAddiction kit = CgAntiAddiction.getInstance();
        // These properties are added to the caller's body object itself, overwriting any of the
        // same name.
        body.addProperty("gindex", kit.getSourceGindex());
        body.addProperty("sourcePlatform", kit.getSourcePlatform());
        body.addProperty("launch", launch);
        HttpUtil.post(path, body.toString(), loginResultType(), new NetCallback<BaseResult<LoginResult>>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onNext(BaseResult<LoginResult> result) {
                // A null reply comes from an empty body; an error code or missing data also counts
                // as refused.
                if (result == null || !result.isOk() || result.getData() == null) {
                    Log.d(TAG, what + " refused: " + (result != null ? result.getErrorMsg() : null));
                    answer(callback, false);
                    return;
                }
                // store runs before answer, so a caller reacting to true already finds the account
                // saved; both run on the main thread through HttpUtil.
                store.invoke(result.getData());
                answer(callback, true);
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, what + " failed: " + e);
                answer(callback, false);
            }
        });
    }

    /**
     * A null callback is allowed; the result is then only stored or logged.
     */
    private static void answer(Function1<? super Boolean, Unit> callback, boolean success) {
        if (callback != null) {
            callback.invoke(success);
        }
    }
}
