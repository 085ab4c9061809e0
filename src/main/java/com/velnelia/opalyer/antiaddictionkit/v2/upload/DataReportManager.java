/*
 * Sends one analytics event to the report endpoint. reportData gathers device, game, user,
 * platform and app-version fields into a JSON body, posts it through HttpUtil, and the callback
 * only logs the outcome. The INSTANCE singleton keeps no state, so each call builds its own
 * request.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;

import java.lang.reflect.Type;

import kotlin.Unit;

public final class DataReportManager {

    private DataReportManager() {

    }

    public static final DataReportManager INSTANCE = new DataReportManager();

    /**
     * A null reportEvent sends nothing.
     */
    public final void reportData(Context context, String reportEvent) {
        if (reportEvent != null) {
            JsonObject jsonBuilder = new JsonObject();
            jsonBuilder.addProperty("deviceId", HttpUtil.generatePhoneId(context));
            jsonBuilder.addProperty("gindex", CgAntiAddiction.getInstance().getSourceGindex());
            jsonBuilder.addProperty("gname", CgAntiAddiction.getInstance().getGameName());
            jsonBuilder.addProperty("uid",CgAntiAddiction.getInstance().getUserId(context));
            jsonBuilder.addProperty("platformName", "android");
            jsonBuilder.addProperty("sourcePlatform",CgAntiAddiction.getInstance().getSourcePlatform());
            jsonBuilder.addProperty("reportEvent", reportEvent);
            // A null context leaves packageInfo null, so version is sent as JSON null, because
            // Gson's addProperty stores a null string as JsonNull.
            PackageManager packageManager = context != null ? context.getPackageManager() : null;
            PackageInfo packageInfo;
            try {
                // Flag 0 asks only for the basic package info, which is enough to read
                // versionName.
                packageInfo = packageManager != null ? packageManager.getPackageInfo(context.getPackageName(), 0) : null;
            } catch (PackageManager.NameNotFoundException e) {
                // If the app's own package is not found, the checked exception leaves reportData
                // unchecked. Writing throw in front of the call tells the compiler this path ends
                // here.
                throw sneakyThrow(e);
            }
            jsonBuilder.addProperty("version", packageInfo != null ? packageInfo.versionName : null);
            String body = jsonBuilder.toString();
            // The anonymous TypeToken subclass keeps the generic type BaseResult<Unit>, which
            // erasure would otherwise drop, so the response can be parsed into it.
            Type type = (new TypeToken<BaseResult<Unit>>() {
            }).getType();
            HttpUtil.post("apitool/v1/mxcms/engine/reportedData/IndependentReportInfo", body, type, new NetCallback<BaseResult<Unit>>() {
                @Override
                public void onError(Exception exception) {
                    // A failed request is only logged together with its body, and nothing retries
                    // it.
                    Log.d("DataReportManager", "上报错误: " + jsonBuilder.toString());
                }

                @Override
                public void onNext(BaseResult<Unit> result) {
                    // A response can arrive and still report failure: isOk decides whether to log
                    // success or the server's error message, each with the body.
                    Log.d("DataReportManager", result.isOk() ? "上报成功: " + jsonBuilder.toString() : result.getErrorMsg() + " 上报失败: " + jsonBuilder.toString());
                }

                @Override
                public void onStart() {
                }
            });
        }

    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased and not checked at runtime, so the original exception is thrown
        // unchanged and the method never returns normally.
        throw (T) throwable;
    }
}
