package com.ralnetix.bridge;

import com.ralnetix.engine.core.ActionCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform side of SalBridge (set with SalBridge.setPlatform). A callback argument is null
 * when the script gave no function; callbacks may be fired from any thread.
 */
public interface SalCallback {

    /** SAL_getUserData. */
    JSONObject getExtraInfo();

    /** SAL_callInput: every key of the script's object as a string. */
    void onEvent(JSONObject data, ActionCallback callback);

    /** SAL_recharge. */
    void onRecharge();

    /** SAL_showADVideo: the result's "result" picks the script's onSuccess or onFail. */
    String showRewardAd(String requestCode, ActionCallback callback);

    /** SAL_openWebView with the url. */
    void onRequest(String url, ActionCallback callback);

    /** SAL_exit. */
    void exit();

    /** SAL_collect with the type. */
    void onQuery(String type, ActionCallback callback);

    /** SAL_payMoney: the point and the item data (null when it is not JSON); "_result_" is success. */
    void onCommand(int method, JSONObject params, ActionCallback callback);

    /** SAL_sendMessage with the script's text. */
    void callPlatform(String params, ActionCallback callback) throws JSONException;

    /** SAL_openMenu. */
    void openMenu(ActionCallback callback);

    /** An error from the engine (a stack trace) or the script. */
    void onError(String msg);

    /** SAL_Login. */
    void login(ActionCallback callback);

    /** SAL_share. */
    void share(String type, String value, ActionCallback callback);

    /** SAL_getGameInfo. */
    JSONObject getPlatformInfo();

}
