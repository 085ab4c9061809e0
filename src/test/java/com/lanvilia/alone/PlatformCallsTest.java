/*
 * Tests that script calls to SAL_sendMessage and SAL_showADVideo reach the app, and that the app's
 * replies come back to the script. The SEND helper logs each reply as its tag, a space and the
 * reply JSON, and answer polls the rig's log for that line and parses it. Each test starts the app
 * and takes over the rig before it runs scripts.
 */
package com.lanvilia.alone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanvilia.alone.pay.PayManager;
import com.lanvilia.alone.pay.ShopActivity;
import com.lanvilia.alone.util.DeviceIdProvider;
import com.lanvilia.alone.web.WebActivity;
import com.ralnetix.engine.core.EngineState;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** What the script's SAL_sendMessage and SAL_showADVideo reach in the app. */
@RunWith(RobolectricTestRunner.class)
public class PlatformCallsTest {
    /**
     * Defines send(tag, msg) in the script: msg is JSON-encoded for SAL_sendMessage, and the reply
     * is logged as, for example, "dev {...}", which answer then matches.
     */
    static final String SEND = "function send(tag, msg) { SAL_sendMessage(JSON.stringify(msg), function (r) { SAL_log(tag + ' ' + JSON.stringify(r)); }); }";
    private AppRig rig;

    @After
    public void tearDown() {
        if (rig != null) rig.close();
    }

    /**
     * Waits up to 5 seconds for the first log line that starts with the tag and a space, then
     * parses the rest as JSON; the trailing space keeps a tag such as "only" from matching a
     * longer tag.
     */
    private JSONObject answer(String tag) throws Exception {
        assertTrue(tag + " unanswered: " + rig.log, rig.until(() -> rig.logged(tag + " "), 5000));
        // Iteration holds the log's lock because script callbacks can append to it at the same
        // time.
        synchronized (rig.log) {
            for (String s : rig.log) if (s.startsWith(tag + " ")) return new JSONObject(s.substring(tag.length() + 1));
        }
        return null;
    }

    @Test
    public void callPlatformAnswersEachType() throws Exception {
        rig = new AppRig().start().takeOver();
        CgAntiAddiction kit = CgAntiAddiction.getInstance();
        rig.js(SEND + "send('dev', {type: 'getDeviceAndUser'});");
        JSONObject dev = answer("dev");
        // The reply carries the kit's user id, which must already be non-empty, and the device id
        // from DeviceIdProvider.
        assertEquals(kit.getUserId(rig.activity), dev.getString("userId"));
        assertFalse(dev.getString("userId").isEmpty());
        assertEquals(DeviceIdProvider.getDeviceId(rig.activity), dev.getString("newEquipmentId"));
        assertEquals("shenyi1.1.20220207", dev.getString("appVer"));
        // Answering the device query makes the app call randomUser and then login on the server,
        // in that order.
        assertTrue(rig.requests(), rig.requests().matches(".*randomUser -> 200.*login -> 200.*"));
        // Four calls go out together: an unknown type answers "falid", non-object data returns the
        // ClassCastException text, mxum stores the given user name in the kit, and
        // callLoginOnlyInterface answers status "0".
        rig.js("send('other', {type: 'nothing'}); send('bad', {type: 'mxum', data: 5});"
                + "send('mxum', {type: 'mxum', data: {userId: '77', userName: 'ghost', password: 'nope'}}); send('only', {type: 'callLoginOnlyInterface'});");
        assertEquals("falid", answer("other").getString("msg"));
        assertTrue(answer("bad").getString("msg").contains("ClassCastException"));
        assertEquals("success", answer("mxum").getString("msg"));
        assertEquals("ghost", kit.getUserName(rig.activity));
        assertEquals("0", answer("only").getString("status"));
        // Register answers status true with the kit's stored credentials and records wIndex as the
        // source game index.
        rig.js("send('reg', {type: 'callRegisterOnlyInterface', data: {wIndex: '9'}});");
        JSONObject reg = answer("reg");
        assertTrue(reg.getBoolean("status"));
        assertEquals(kit.getUserName(rig.activity), reg.getString("userName"));
        assertEquals(kit.getPwd(rig.activity), reg.getString("password"));
        assertEquals("9", kit.getSourceGindex());
        ShadowActivity main = shadowOf(rig.activity);
        rig.js("send('mall', {type: 'callPlatformMall'});");
        // The mall opens ShopActivity with a plain start, not for a result.
        assertEquals(ShopActivity.class.getName(), main.getNextStartedActivity().getComponent().getClassName());
        rig.js("send('privacy', {type: 'callOpenPrivacyPolicy'});");
        // Privacy opens WebActivity for a result with request code 323; returning RESULT_CANCELED
        // gives the script an empty object.
        ShadowActivity.IntentForResult web = main.getNextStartedActivityForResult();
        assertEquals(WebActivity.class.getName(), web.intent.getComponent().getClassName());
        assertEquals(323, web.requestCode);
        main.receiveResult(web.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(0, answer("privacy").length());
    }

    @Test
    public void callLoginSignsInThroughTheKit() throws Exception {
        rig = new AppRig().start().takeOver();
        // The login copies the file at loginPicPath into antiCachePic under the external files
        // directory and keeps only the file name.
        rig.js(SEND + "send('login', {type: 'callLogin', data: {style: 'x', wIndex: '55', loginPicPath: 'js/main.js', width: 10, height: 20}});");
        assertEquals("1", answer("login").getString("status"));
        assertEquals("55", CgAntiAddiction.getInstance().getSourceGindex());
        assertTrue(new File(rig.activity.getExternalFilesDir(null), "antiCachePic/main.js").exists());
        String events = MainActivityTest.logs("UmengAnalytics").toString();
        // The kit's login pages send their analytics in order, from the register page through to
        // start_game, this time with mode 1.
        assertTrue(events, events.matches(".*mode=1, progress_name=register_page_event, type=4.*type=5.*type=6.*type=7.*start_game_event.*"));
    }

    @Test
    public void rewardAdErrorsAndExit() throws Exception {
        rig = new AppRig().start().takeOver();
        // Script prefix for a rewarded ad: success logs "ok", failure logs "fail", and appending
        // the request code completes the call.
        String ad = "SAL_showADVideo(function (r) { SAL_log('ok ' + JSON.stringify(r)); }, function (r) { SAL_log('fail ' + JSON.stringify(r)); }, ";
        rig.js(ad + "'c7');");
        // Without the no-ad purchase the ad plays and is dismissed, the reply echoes the request
        // code, and no toast appears.
        assertEquals("{\"result\":true,\"requestCode\":\"c7\"}", answer("ok").toString());
        assertTrue(MainActivityTest.anyLog("GoogleAdManager", "Ad was dismissed."));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Clearing the log keeps answer from matching the first "ok" line again.
        rig.log.clear();
        // Once the no-ad product is recorded, the ad is skipped with a toast, but success is still
        // reported to the script.
        PayManager.INSTANCE.recordPurchase("lanvilia_alone_no_ad");
        rig.js(ad + "'c8');");
        assertEquals("已为您跳过广告", ShadowToast.getTextOfLatestToast());
        assertEquals("c8", answer("ok").getString("requestCode"));
        // The update callback unregisters itself before it throws, so the error happens once and
        // exactly one error*.log file holding the message appears in the game root.
        rig.js("SAL_globalUpdate(canvas, function () { SAL_globalUpdate(canvas, null); throw new Error('boom'); });");
        File root = new File(EngineState.gameRootPath);
        assertTrue(rig.until(() -> root.list((d, n) -> n.startsWith("error") && n.endsWith(".log")).length == 1, 2000));
        File log = root.listFiles((d, n) -> n.startsWith("error"))[0];
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("boom"));
        // SAL_exit ends in exactly one exit, and the activity is finishing.
        assertEquals(1, AppRig.exits(() -> {
            rig.js("SAL_exit();");
            rig.until(() -> rig.activity.isFinishing(), 2000);
        }));
        assertTrue(rig.activity.isFinishing());
    }
}
