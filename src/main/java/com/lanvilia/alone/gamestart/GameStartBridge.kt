/*
 * Starts the game engine inside an activity and serves the script's requests to the host platform.
 * start() sets the anti-addiction callbacks, screen orientation and EngineState paths and sizes.
 * It then clears and renames save files on the IO dispatcher, and only after that builds the
 * V8GLView on the main thread. When the view's ready callback runs, setupBridge registers the
 * platform handler before main.js and startRun are executed, so the script can reach the handler
 * from its first line. Script requests store their ActionCallback in fields, and later
 * asynchronous results (ads, login, privacy page) answer through those fields.
 */
package com.lanvilia.alone.gamestart

import android.content.Intent
import android.content.pm.ActivityInfo
import android.opengl.GLSurfaceView
import android.text.TextUtils
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.ralnetix.engine.core.ActionCallback
import com.ralnetix.engine.core.EngineState
import com.engine.core.view.V8GLView
import com.ralnetix.engine.assets.AssetCache
import com.ralnetix.engine.util.AssetRegistry
import com.lanvilia.alone.ChannelDiffManager
import com.lanvilia.alone.MainActivity
import com.lanvilia.alone.analytics.UmengAnalytics
import com.lanvilia.alone.bean.AntiAddictionConfigWrapper
import com.lanvilia.alone.account.data.AccountDataApplier
import com.lanvilia.alone.pay.PayManager
import com.lanvilia.alone.pay.ShopActivity
import com.lanvilia.alone.util.AppLogger
import com.lanvilia.alone.util.DeviceIdProvider
import com.lanvilia.alone.util.FileCleaner
import com.lanvilia.alone.util.JsonUtil
import com.lanvilia.alone.util.StoragePaths
import com.lanvilia.alone.web.WebActivity
import com.ralnetix.bridge.SalBridge
import com.ralnetix.bridge.SalCallback
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction
import com.velnelia.opalyer.antiaddictionkit.bean.AntiConfig
import com.velnelia.opalyer.antiaddictionkit.util.AntiAddictionCheckCallback
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper
import com.velnelia.opalyer.antiaddictionkit.util.ToastUtil
import com.velnelia.opalyer.antiaddictionkit.v2.account.NetRequestManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Takes the host activity and an optional container for the GL view. screenWidth and screenHeight
 * choose the orientation and become the engine's game size.
 */
class GameStartBridge(
    private val activity: AppCompatActivity,
    private val container: FrameLayout?,
    private val screenWidth: Int,
    private val screenHeight: Int
) {
    /**
     * Stays null until start()'s main-thread step runs, so onPause and onResume before then do
     * nothing.
     */
    private var glView: V8GLView? = null
    /**
     * Each of these holds the callback from the latest matching script request, and a newer
     * request replaces it. An answer that arrives later goes to whoever asked last.
     */
    private var diffCallback: ActionCallback? = null
    private var mallCallback: ActionCallback? = null
    private var loginCallback: ActionCallback? = null
    private var shopCallback: ActionCallback? = null
    private var privacyCallback: ActionCallback? = null
    /**
     * The same number is checked in onActivityResult to tell the privacy page's return apart from
     * other results.
     */
    private val privacyRequestCode = 323
    /**
     * Both scopes share one SupervisorJob, so a failing IO child does not cancel the main-thread
     * work or other children.
     */
    private val job = SupervisorJob()
    private val mainScope = CoroutineScope(job + Dispatchers.Main)
    private val ioScope = CoroutineScope(job + Dispatchers.IO)

    /**
     * Called from the V8GLView ready callback after the asset cache is cleared. The bridge must be
     * registered before main.js runs, and startRun gets the size that start() stored in
     * EngineState.
     */
    private fun loadAndRunScript() {
        setupBridge()
        val script = readAsset("js/main.js")
        glView!!.executeScript(script)
        glView!!.executeScript("startRun(${EngineState.gameWidth}, ${EngineState.gameHeight})")
    }

    /**
     * Reads a text asset line by line and ends every line with a newline. On any exception it
     * prints the trace and returns an empty string, which the engine then executes as the script.
     */
    private fun readAsset(path: String): String {
        return try {
            val reader = InputStreamReader(activity.resources.assets.open(path))
            val bufReader = BufferedReader(reader)
            val buffer = StringBuffer()
            while (true) {
                val line = bufReader.readLine() ?: break
                buffer.append(line).append("\n")
            }
            bufReader.close()
            reader.close()
            buffer.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Writes only when the file does not yet exist, creating missing parent folders first, so an
     * existing file is never overwritten. With cache set, the bytes are also passed to AssetCache
     * before they are written.
     */
    private fun writeFile(path: String, content: ByteArray, cache: Boolean) {
        val file = File(path)
        if (!file.exists()) {
            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }
            try {
                file.createNewFile()
                val fos = FileOutputStream(file)
                val dos = DataOutputStream(fos)
                if (cache) {
                    AssetCache.getInstance().cache(content)
                }
                dos.write(content)
                fos.close()
                dos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Copies an image from AssetRegistry into antiCachePic under the external files dir and
     * returns its relative path. For example, "ui/login.png" becomes "antiCachePic/login.png",
     * because everything up to the first slash is dropped. A blank or null name returns an empty
     * string, and the path is returned even when no bytes were found.
     */
    private fun cachePicture(pictureName: String?): String {
        if (pictureName == null || pictureName.isBlank()) {
            return ""
        }
        val resName: String
        if (pictureName.contains("/")) {
            resName = pictureName.substring(pictureName.indexOf("/") + 1, pictureName.length)
        } else {
            resName = pictureName
        }
        val data = AssetRegistry.getInstance().readBytes(pictureName)
        if (data != null && data.isNotEmpty()) {
            AssetRegistry.getInstance().saveBytes(activity.getExternalFilesDir(null)?.absolutePath + File.separator + "antiCachePic" + File.separator + resName, data, false, false)
        }
        return "antiCachePic" + File.separator + resName
    }

    /**
     * Answers "success" only when the parsed map has type "mxum", after handing its data map to
     * AccountDataApplier. Any other type, or a parse that returns null, gives "falid". A data
     * value that is not a HashMap throws, and callPlatform's catch turns that into an error reply.
     */
    private fun applyMxumData(params: String?): String {
        val result: String
        val paramMap = JsonUtil.parseMap(params)
        if (paramMap == null || paramMap["type"] != "mxum") {
            result = "falid"
        } else {
            val data = paramMap["data"] as HashMap<*, *>
            AccountDataApplier.apply(activity, data)
            result = "success"
        }
        return result
    }

    private fun setupBridge() {
        // Ad results go to whichever callback the latest showRewardAd call stored.
        ChannelDiffManager.INSTANCE.setPurchaseSuccessCallback { _, json ->
            diffCallback?.onResult(json)
        }
        SalBridge.getInstance().setPlatform(object : SalCallback {

            // Called on a background thread so both pictures are copied before the UI-thread step.
            // The game area is the screen minus twice the configured margins, so a 1080-wide
            // screen with width 40 gives 1000.
            private fun startAntiAddiction(data: AntiConfig, style: Int) {
                val loginPic = cachePicture(data.loginPicPath)
                val ageTipPic = cachePicture(data.ageTipPicPath)
                ThreadSwitchHelper.getInstance().doOnUiThread {
                    CgAntiAddiction.getInstance()
                        .setSourceGindex(data.getwIndex())
                        .setViewStyle(style)
                        .setLoginPicPath(loginPic)
                        .setAgeLimitPicPath(ageTipPic)
                        .setAgeLimitTxt(data.showText)
                        .setGameWidth(ScreenUtils.getScreenWidth(activity) - data.width * 2)
                        .setGameHeight(ScreenUtils.getScreenHeight(activity) - data.height * 2)
                        .start()
                }
            }

            // Only a failed login is reported here, as status "0". Status "1" is sent by
            // continuePlay in the callback that start() registers.
            private fun onLoginOnlyResult(success: Boolean?) {
                if (success == false) {
                    val json = JSONObject()
                    json.put("status", "0")
                    loginCallback?.onResult(json)
                }
            }

            // Replies with the success flag plus whatever user name and password CgAntiAddiction
            // has stored after the random-user request.
            private fun onRandomUserResult(callback: ActionCallback?, success: Boolean) {
                val username = CgAntiAddiction.getInstance().getUserName(activity)
                val pwd = CgAntiAddiction.getInstance().getPwd(activity)
                val json = JSONObject()
                json.put("status", success)
                json.put("userName", username)
                json.put("password", pwd)
                callback?.onResult(json)
            }

            // When the random account was created, it logs in with the stored credentials before
            // the device reply is finished.
            private fun onLaunchRandomUser(result: JSONObject, callback: ActionCallback?, success: Boolean) {
                if (success) {
                    val username = CgAntiAddiction.getInstance().getUserName(activity)
                    val pwd = CgAntiAddiction.getInstance().getPwd(activity)
                    NetRequestManager.launchLogin(activity, username, pwd) { success -> onLaunchLogin(result, callback, success) }
                }
            }

            // Adds the user id, or an empty string if reading it throws, to the prepared device
            // reply and sends it.
            private fun onLaunchLogin(result: JSONObject, callback: ActionCallback?, success: Boolean?) {
                val userId = runCatching {
                    CgAntiAddiction.getInstance().getUserId(activity)
                }.getOrDefault("")
                result.put("userId", userId)
                callback?.onResult(result)
            }

            override fun getExtraInfo(): JSONObject {
                return JSONObject()
            }

            override fun onEvent(data: JSONObject?, callback: ActionCallback?) {
            }

            override fun onRecharge() {
                println("CG Box, recharge!")
            }

            // Stores the callback before any branch, because a watched ad reports through the
            // purchase callback set in setupBridge. If the no-ad item is owned, it answers at once
            // with result true and returns an empty string. Otherwise it shows the ad and returns
            // the request code, using an empty string when none was given.
            override fun showRewardAd(requestCode: String?, callback: ActionCallback?): String {
                diffCallback = callback
                if (PayManager.isPurchased("lanvilia_alone_no_ad")) {
                    ToastUtil.toast(activity, "已为您跳过广告")
                    val json = JSONObject()
                    json.put("result", true)
                    json.put("requestCode", requestCode)
                    diffCallback?.onResult(json)
                    return ""
                }
                val code = requestCode ?: ""
                ChannelDiffManager.INSTANCE.showAdOnUiThread(activity, code)
                return code
            }

            override fun onRequest(method: String?, callback: ActionCallback?) {
            }

            // exitApp runs on the main dispatcher because the script may call exit from another
            // thread. The cast assumes the host is MainActivity.
            override fun exit() {
                mainScope.launch {
                    (activity as MainActivity).exitApp()
                }
            }

            override fun onQuery(method: String?, callback: ActionCallback?) {
            }

            override fun onCommand(method: Int, params: JSONObject?, callback: ActionCallback?) {
            }

            // Sends each request by its "type" field. Empty params do nothing, and an unparsable
            // string returns without replying. Any type not listed falls through to applyMxumData.
            // An exception in any branch is answered with its text under "msg".
            override fun callPlatform(params: String, callback: ActionCallback?) {
                try {
                    mallCallback = callback
                    if (!TextUtils.isEmpty(params)) {
                        val paramMap = JsonUtil.parseMap(params) ?: return
                        if (paramMap["type"] == "callPlatformMall") {
                            shopCallback = callback
                            // The mall receives mallCallback, which was just set to this same
                            // callback, and shopCallback keeps a second reference to it.
                            ShopActivity.open(activity, mallCallback)
                        } else if (paramMap["type"] == "getDeviceAndUser") {
                            val result = JSONObject()
                            result.put("result", true)
                            // newEquipmentId comes from the app's own provider. deviceId comes
                            // from the analytics library, with a fixed text if that call throws.
                            result.put("newEquipmentId", DeviceIdProvider.getDeviceId(activity))
                            result.put(
                                "deviceId",
                                runCatching {
                                    UmengAnalytics.getDeviceId(activity)
                                }.getOrDefault("友盟设备ID获取失败")
                            )
                            result.put("appVer", "shenyi1.1.20220207")
                            val userId = runCatching {
                                CgAntiAddiction.getInstance().getUserId(activity)
                            }.getOrDefault("")
                            // Without a stored user id, a random account is requested and logged in first
                            if (TextUtils.isEmpty(userId)) NetRequestManager.getLaunchRandomUser(activity, DeviceIdProvider.getDeviceId(activity)) { success -> onLaunchRandomUser(result, callback, success) }
                            else {
                                result.put("userId", userId)
                                callback?.onResult(result)
                                return
                            }
                            return
                        } else if (paramMap["type"] == "callLogin") {
                            loginCallback = callback
                            // Parses the full params into the wrapper's AntiConfig. A style that
                            // is not a number falls back to 1, so "2" gives 2 and "abc" gives 1.
                            val data: AntiConfig = CgGsonUtil.fromJson(
                                params,
                                AntiAddictionConfigWrapper::class.java
                            ).data
                            val style = runCatching { data.style.toInt() }.getOrDefault(1)
                            ThreadSwitchHelper.getInstance().doInBackground {
                                startAntiAddiction(data, style)
                            }
                            return
                        } else if (paramMap["type"] == "callLoginOnlyInterface") {
                            loginCallback = callback
                            val username = CgAntiAddiction.getInstance().getUserName(activity)
                            val pwd = CgAntiAddiction.getInstance().getPwd(activity)
                            // Uses the credentials CgAntiAddiction already holds. Only a failure
                            // is answered from here, through loginCallback.
                            NetRequestManager.login(activity, username, pwd) { success -> onLoginOnlyResult(success) }
                            return
                        } else if (paramMap["type"] == "callOpenPrivacyPolicy") {
                            // The reply waits until the web page returns and onActivityResult sees
                            // privacyRequestCode.
                            privacyCallback = callback
                            WebActivity.open(
                                activity as? MainActivity,
                                privacyRequestCode,
                                "https://policy.example/#/Privacy",
                                "隐私政策"
                            )
                            return
                        } else if (paramMap["type"] == "callRegisterOnlyInterface") {
                            val data: AntiConfig = CgGsonUtil
                                .fromJson(params, AntiAddictionConfigWrapper::class.java).data
                            // The source index is set before the random-user request so that the
                            // request uses it.
                            CgAntiAddiction.getInstance().setSourceGindex(data.getwIndex())
                            NetRequestManager.getRandomUser(activity, DeviceIdProvider.getDeviceId(activity)) { success ->
                                onRandomUserResult(callback, success)
                            }
                            return
                        } else {
                            val mxumResult = applyMxumData(params)
                            val response = JSONObject(mapOf("msg" to mxumResult))
                            callback?.onResult(response)
                        }
                    }
                } catch (e: Exception) {
                    val json = JSONObject().put("msg", e.toString())
                    callback?.onResult(json)
                }
            }

            override fun openMenu(callback: ActionCallback?) {
                println("CG Box, open menu!")
            }

            // Logs the message and also writes it to an error file under gameRootPath, named with
            // the current date and time to the second. Because writeFile skips existing files, a
            // second error within the same second is not saved.
            override fun onError(msg: String?) {
                if (msg != null) {
                    AppLogger.error("SAL", msg)
                    val fileName = "error" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()) + ".log"
                    val path = EngineState.gameRootPath + fileName
                    writeFile(path, msg.toByteArray(), false)
                }
            }

            override fun login(callback: ActionCallback?) {
                println("CG Box, login!")
            }

            override fun share(type: String, value: String, callback: ActionCallback?) {
                println("CG Box, share!")
            }

            // The put is wrapped because JSONObject.put declares a checked JSONException.
            override fun getPlatformInfo(): JSONObject {
                val result = JSONObject()
                try {
                    result.put("platform", "ANDROID")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return result
            }
        })
    }

    fun start() {
        // Registered before the engine starts, so results from the anti-addiction flow that
        // callLogin begins can reach loginCallback. continuePlay also logs a start-game progress
        // event.
        CgAntiAddiction.getInstance().setCallback(object : AntiAddictionCheckCallback {
            override fun continuePlay() {
                val json = JSONObject()
                json.put("status", "1")
                loginCallback?.onResult(json)
                UmengAnalytics.trackEvent(activity, "game_progress_event", mapOf(
                    "type" to "2",
                    "progress_name" to "start_game_event"
                ))
            }

            override fun exit() {
                val main = activity as? MainActivity
                main?.exitApp()
            }
        })
        // A wider-than-tall size gives sensor landscape, so 1920x1080 is landscape. Equal or
        // taller sizes give portrait.
        activity.requestedOrientation = if (screenWidth > screenHeight) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        // Every engine path is rooted in the OBB folder with a trailing slash, so onError can
        // append a file name directly.
        val obbDir = activity.obbDir.absolutePath
        EngineState.gameRootPath = "$obbDir/"
        EngineState.saveLoadPath = "$obbDir/res/SaveLoad_1/"
        EngineState.isLoaded = true
        EngineState.gameWidth = screenWidth
        EngineState.gameHeight = screenHeight
        EngineState.started = true

        // Cleanup and renaming finish on IO before the main-thread launch below, so the engine
        // never sees save files that are only half renamed.
        ioScope.launch {
            FileCleaner.clean(EngineState.gameRootPath)
            FileCleaner.clean(EngineState.tempSavePath)
            FileCleaner.clean(EngineState.saveLoadPath)

            // Save files without the "_en" suffix are renamed to carry it
            val saveDir = StoragePaths.getStorageRoot(activity) + "/SaveLoad_1/"
            val folder = File(saveDir)
            if (folder.exists()) {
                val files = folder.list()
                // Only names starting with save_ or auto_save_ that lack the suffix are moved. For
                // example, "save_3" becomes "save_3_en", while "auto_save_1_en" and "config" are
                // left alone.
                files.forEach { name ->
                    val src = saveDir + name
                    if ((name.startsWith("save_") || name.startsWith("auto_save_")) && !name.endsWith("_en")) {
                        val dst = saveDir + name + "_en"
                        FileCleaner.move(src, dst)
                    }
                }
            }

            // The view is created on the main thread. Its lambda clears AssetRegistry's cache and
            // then loads the script.
            mainScope.launch {
                try {
                    glView = V8GLView(activity) {
                        AssetRegistry.getInstance().clearCache()
                        loadAndRunScript()
                    }
                    val view = glView!!
                    view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                    view.isFocusable = true
                    view.requestFocus()
                    container?.addView(view)
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppLogger.error("SALLanviliaGameStart", e.message ?: e.toString())
                }
            }
        }
    }

    /**
     * Any result code from the privacy page, including a cancel, is answered with an empty JSON
     * object.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == privacyRequestCode) {
            privacyCallback?.onResult(JSONObject())
        }
    }

    /**
     * Both lifecycle hooks do nothing to rendering until the view exists, and they still log the
     * call.
     */
    fun onPause() {
        glView?.pauseRendering()
        AppLogger.info("SALLanviliaGameStart", "onPause")
    }

    fun onResume() {
        glView?.resumeRendering()
        AppLogger.info("SALLanviliaGameStart", "onResume")
    }
}
