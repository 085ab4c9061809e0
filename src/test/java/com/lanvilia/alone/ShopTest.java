/*
 * Tests of the shop screen and the purchase pipeline behind it: opening the shop from script,
 * clicking its one product, delivering billing results straight to the billing client's listener,
 * and the server callbacks that decide whether a purchase is recorded. Purchase state lives in
 * PayManager, and a delivery the server has not confirmed stays stored as the pay token.
 * confirmPurchases points HttpUtil's static base URL at a local server that accepts paySuccess,
 * and tearDown resets that URL.
 */
package com.lanvilia.alone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.lanvilia.alone.pay.PayManager;
import com.lanvilia.alone.pay.ShopActivity;
import com.ralnetix.bridge.ScriptIoTest;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.Gson;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The shop and its purchase flow, the resend of a stored delivery, and the purchase rules under them. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * The one product id that the shop lists and that PayManager records.
     */
    private static final String NO_AD = "lanvilia_alone_no_ad";
    private AppRig rig;
    /**
     * Set only by confirmPurchases; while it is null, tearDown leaves baseUrl alone.
     */
    private HttpServer confirming;
    /**
     * Pay result callbacks as "ok msg" strings; the list is synchronized because callbacks may
     * arrive on other threads.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() {
        if (rig != null) rig.close();
        if (confirming != null) {
            confirming.stop(0);
            // baseUrl is static in HttpUtil, so it is reset here so that later tests do not keep
            // calling the stopped server.
            ReflectionHelpers.setStaticField(HttpUtil.class, "baseUrl", null);
        }
    }

    /**
     * Points the app at a server of this test's own that confirms paySuccess (the stand-in always
     * refuses) and passes every other request on to the stand-in.
     */
    private void confirmPurchases() throws Exception {
        String standIn = rig.server.getBaseUrl();
        confirming = ScriptIoTest.serve(ex -> {
            // Drops the leading slash so the path can be appended to the rig server's base URL;
            // for example, /apiuser/v1/google/pay/paySuccess becomes
            // apiuser/v1/google/pay/paySuccess.
            String path = ex.getRequestURI().toString().substring(1);
            byte[] body = ex.getRequestBody().readAllBytes(), reply;
            int code = 200;
            // Only paySuccess is answered locally, with code 200 and data true.
            if (path.equals("apiuser/v1/google/pay/paySuccess")) {
                reply = "{\"code\":200,\"msg\":\"success\",\"data\":true}".getBytes(StandardCharsets.UTF_8);
            } else {
                // Every other request is forwarded with the same method, body and Content-Type, so
                // the rig's server still sees and answers it.
                HttpURLConnection c = (HttpURLConnection) new URL(standIn + path).openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                if (body.length > 0) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                    c.getOutputStream().write(body);
                }
                code = c.getResponseCode();
                // HttpURLConnection throws from getInputStream on status 400 and above, so for
                // those the error stream is relayed, with the same code.
                reply = (code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
            }
            ex.sendResponseHeaders(code, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        // From here on the app's HTTP calls go to this server's port.
        ReflectionHelpers.setStaticField(HttpUtil.class, "baseUrl", "http://127.0.0.1:" + confirming.getAddress().getPort() + "/");
    }

    /** Opens the shop as the script's callPlatformMall does; its outcomes reach the script as "shop {...}". */
    private ListView openShop() throws Exception {
        rig = new AppRig().start().takeOver();
        rig.js(PlatformCallsTest.SEND + "send('shop', {type: 'callPlatformMall'});");
        // The shop is built from the intent that the main activity started, because Robolectric
        // does not launch started activities on its own.
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, shadowOf(rig.activity).getNextStartedActivity()).setup().get();
        // The shop's content view is a ListView; it fills once the product query returns, each row
        // showing the id, two spaces and the price.
        ListView list = (ListView) ((ViewGroup) shop.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(rig.until(() -> list.getCount() == 1, 3000));
        assertEquals(NO_AD + "  $0.99", list.getItemAtPosition(0));
        // a device has been up for a while: the first tap is no repeat
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        return list;
    }

    /**
     * Returns the text after "shop " from the first matching line, then clears the log so that the
     * next call waits for a fresh answer.
     */
    private String shopAnswer() {
        assertTrue(rig.log.toString(), rig.until(() -> rig.logged("shop "), 5000));
        String answer = rig.log.stream().filter(s -> s.startsWith("shop ")).findFirst().get().substring(5);
        rig.log.clear();
        return answer;
    }

    /**
     * Calls the billing client's PurchasesUpdatedListener through reflection with a response code
     * and, optionally, a one-item list, as the billing library does when a flow ends.
     */
    private static void deliver(int code, Purchase purchase) throws Exception {
        PurchasesUpdatedListener listener = ReflectionHelpers.getField(ChannelDiffManager.getBillingClient(), "purchasesUpdatedListener");
        listener.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(code).build(), purchase == null ? null : Collections.singletonList(purchase));
    }

    /**
     * Builds an unacknowledged no-ad Purchase with the given token and purchaseState and an empty
     * signature.
     */
    private static Purchase purchase(String token, int state) throws Exception {
        return new Purchase(new JSONObject().put("productId", NO_AD).put("purchaseToken", token)
                .put("purchaseState", state).put("acknowledged", false).toString(), "");
    }

    private static int count(String text, String part) {
        // Counts non-overlapping occurrences; the -1 limit keeps trailing empty pieces, so "a,b,"
        // split on "," gives three pieces and a count of 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void purchaseRunsToTheBillingFlowAndEndsCancelled() throws Exception {
        ListView list = openShop();
        // The first click places an order, and the billing flow then ends cancelled.
        list.performItemClick(null, 0, 0);
        assertEquals("{\"result\":false,\"msg\":\"支付取消\"}", shopAnswer());
        assertTrue(rig.requests().contains("POST apiuser/v1/google/pay/placeOrder -> 200"));
        // A second click at once is refused with a toast, sends no second placeOrder and gives the
        // script no answer.
        list.performItemClick(null, 0, 0);
        assertEquals("请勿频繁购买", ShadowToast.getTextOfLatestToast());
        // The condition never holds, so this only allows 300 ms for a stray request or answer to
        // show up.
        rig.until(() -> false, 300);
        assertEquals(1, count(rig.requests(), "placeOrder"));
        assertFalse(rig.logged("shop "));
    }

    @Test
    public void purchaseIsRecordedOnlyWhenTheServerConfirms() throws Exception {
        ListView list = openShop();
        // purchaseState 0 is read by the billing library as purchased; while the rig's server
        // refuses paySuccess, delivery fails, nothing is recorded, and the purchase JSON stays
        // stored as the pay token.
        deliver(0, purchase("tok1", 0));
        assertEquals("{\"result\":false,\"msg\":\"发货失败: 未找到支付记录\"}", shopAnswer());
        assertFalse(PayManager.INSTANCE.isPurchased(NO_AD));
        assertTrue(PayManager.INSTANCE.getPayToken().contains("\"purchaseToken\":\"tok1\""));
        confirmPurchases();
        // Delivering the same token again once paySuccess is accepted records the product and
        // clears the token.
        deliver(0, purchase("tok1", 0));
        assertEquals("{\"result\":true,\"msg\":\"支付成功，流程结束\"}", shopAnswer());
        assertTrue(PayManager.INSTANCE.isPurchased(NO_AD));
        assertEquals("", PayManager.INSTANCE.getPayToken());
        // An owned product answers at once, without placing an order.
        list.performItemClick(null, 0, 0);
        assertEquals("{\"result\":true,\"msg\":\"当前商品已购买\"}", shopAnswer());
        assertEquals(0, count(rig.requests(), "placeOrder"));
    }

    @Test
    public void storedDeliveryIsResentOnEveryResume() throws Exception {
        rig = new AppRig();
        // A delivery stored before start is sent again during start; because paySuccess is refused
        // with 403, the delivery stays stored and no result reaches the callback.
        PayManager.INSTANCE.saveQueryMessage("{\"productId\":\"" + NO_AD + "\",\"purchaseToken\":\"t9\"}");
        ChannelDiffManager.INSTANCE.setPayResultCallback(this::record);
        rig.start();
        assertTrue(rig.until(() -> rig.requests().contains("paySuccess -> 403"), 3000));
        rig.until(() -> false, 200);
        assertEquals("[]", results.toString());
        assertTrue(PayManager.INSTANCE.getPayToken().contains("t9"));
        confirmPurchases();
        // Pause followed by resume sends the stored delivery again, which now succeeds and reports
        // through the callback.
        rig.controller.pause().resume();
        assertTrue(rig.until(() -> PayManager.INSTANCE.isPurchased(NO_AD), 3000));
        assertEquals("", PayManager.INSTANCE.getPayToken());
        assertEquals("[true 支付成功，流程结束]", results.toString());
    }

    /**
     * Target of the method reference for the Kotlin callback, which requires a Unit return.
     */
    private Unit record(Boolean ok, String msg) {
        results.add(ok + " " + msg);
        return Unit.INSTANCE;
    }

    private static BaseResult<Boolean> result(int code, String msg, Boolean data) throws Exception {
        String json = new JSONObject().put("code", code).put("msg", msg).put("data", data).toString();
        // Gson parses with a type token, so data keeps its Boolean type argument.
        return new Gson().fromJson(json, new BaseResultBooleanToken().getType());
    }

    @Test
    public void purchaseUpdatesAndServerAnswers() throws Exception {
        // Only the billing client is set up here; no activity is started.
        ChannelDiffManager.INSTANCE.initBillingClient(RuntimeEnvironment.getApplication());
        ChannelDiffManager.INSTANCE.setPayResultCallback(this::record);
        // Code 1 reports a cancel, code 0 with no purchase and code 6 report failures, and a
        // pending purchase (state 4) produces no callback.
        deliver(1, null);
        deliver(0, null);
        deliver(6, null);
        deliver(0, purchase("p", 4));
        assertEquals("[false 支付取消, false 支付失败, false 支付失败]", results.toString());
        results.clear();
        // The flag decides whether a failure reaches the pay result callback: b1 to b3 each report
        // one, while b4 and b5 report nothing. A failing call leaves its token stored, as b1 and
        // b5 show, and a 200 with data true reports success even with the flag false.
        new PaySuccessCallback("b1", true).onNext(result(200, "", false));
        assertEquals("b1", PayManager.INSTANCE.getPayToken());
        new PaySuccessCallback("b2", true).onNext(result(500, "m", null));
        new PaySuccessCallback("b3", true).onError(new IOException());
        new PaySuccessCallback("b4", false).onNext(null);
        new PaySuccessCallback("b5", false).onError(new IOException());
        assertEquals("b5", PayManager.INSTANCE.getPayToken());
        assertFalse(PayManager.INSTANCE.isPurchased(NO_AD));
        new PaySuccessCallback("b6", false).onNext(result(200, null, true));
        assertEquals("", PayManager.INSTANCE.getPayToken());
        assertTrue(PayManager.INSTANCE.isPurchased(NO_AD));
        // A failure message uses the server's msg when there is one (m) and otherwise a generic
        // retry text.
        assertEquals("[false 发货失败，请打开重试～, false 发货失败: m, false 发货失败，请打开重试～, true 支付成功，流程结束]", results.toString());
        // Wiping the pay_manager preferences clears the recorded purchase, so the check callbacks
        // start from unpurchased.
        RuntimeEnvironment.getApplication().getSharedPreferences("pay_manager", 0).edit().clear().commit();
        // The purchase check records the product only on code 200 with data true; null, false, an
        // error code and a transport error all leave it unpurchased.
        new PayCheckCallback().onNext(null);
        new PayCheckCallback().onNext(result(200, null, false));
        new PayCheckCallback().onNext(result(500, null, true));
        new PayCheckCallback().onError(new IOException());
        assertFalse(PayManager.INSTANCE.isPurchased(NO_AD));
        new PayCheckCallback().onNext(result(200, null, true));
        assertTrue(PayManager.INSTANCE.isPurchased(NO_AD));
    }
}
