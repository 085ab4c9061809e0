/*
 * Robolectric tests that drive the anti-addiction kit through a running MainActivity against a
 * local GameServer. They check sign-in, foreground play-time ticks and their tips, the server-date
 * play window, data reports, the purchase progress dialog, HTTP reply parsing and
 * MaxHeightScrollView measuring. Tests read effects from two places: ShadowLog messages, and the
 * server's request log. Because the server and the kit singleton outlive each test, counts are
 * taken before a step and compared after it. await polls the main looper so that replies posted
 * from worker threads get to run.
 */
package com.velnelia.opalyer.antiaddictionkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;

import com.google.gson.reflect.TypeToken;
import com.hhcoco.wangliang.mylibrary.R;
import com.lanvilia.alone.ChannelDiffManager;
import com.lanvilia.alone.MainActivity;
import com.lanvilia.alone.host.GameServer;
import com.lanvilia.alone.host.ShadowGLSurfaceView;
import com.lanvilia.alone.pay.CgSkuDetail;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.ProgressBarDialog;
import com.velnelia.opalyer.antiaddictionkit.dialog.RealNameTipDialog;
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.NetCallback;
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils;
import com.velnelia.opalyer.antiaddictionkit.util.SharePreferenceUtil;
import com.velnelia.opalyer.antiaddictionkit.v2.arch.AntiAddictionLifecycleListener;
import com.velnelia.opalyer.antiaddictionkit.v2.timer.AlarmReceiver;
import com.velnelia.opalyer.antiaddictionkit.v2.timer.LongRunningService;
import com.velnelia.opalyer.antiaddictionkit.v2.upload.DataReportManager;
import com.velnelia.opalyer.antiaddictionkit.widget.MaxHeightScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class KitTest {
    /**
     * Prefixes matched against the server's request entries; the tests append " -> 200" to count
     * only requests answered with status 200.
     */
    private static final String LOGIN = "POST apiuser/v1/account/login", RANDOM = "POST apiuser/v1/account/randomUser",
            DATE = "GET apiuser/v1/common/serviceDate", REPORT = "POST apitool/v1/mxcms/engine/reportedData/IndependentReportInfo";
    /**
     * A process-wide singleton shared by every test, which is why setUp clears its stored context.
     */
    private final CgAntiAddiction kit = CgAntiAddiction.getInstance();
    private GameServer server;
    private ActivityController<MainActivity> app;
    private MainActivity act;

    @Before
    public void setUp() throws Exception {
        // The server is shared across tests, so its request list keeps entries from earlier tests.
        // Setting the date to null replaces any date an earlier serverDate call fixed.
        server = GameServer.startShared();
        server.setServiceDate(null);
        // Cleared so that logs() and pages() see only this test's messages.
        ShadowLog.clear();
        // The kit keeps the first application context; each test has a new application.
        ReflectionHelpers.setField(kit, "context", null);
    }

    @After
    public void tearDown() {
        // Only tests that called startApp have an activity to drive down; idle then runs whatever
        // the shutdown posted.
        if (app != null) app.pause().stop().destroy();
        idle();
        ShadowGLSurfaceView.stopAll();
    }

    private void startApp() {
        ShadowEnvironment.addExternalDir("sdcard");
        // setup() creates, starts and resumes the activity, so the kit's lifecycle listener counts
        // it as foreground from here on.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        act = app.get();
    }

    private static void idle() {
        // Robolectric's main looper runs posted tasks only when told to; this runs every task that
        // is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each round idles first, then checks the condition, then asserts the deadline. A condition
     * met on the last round therefore still passes. Fails with "timed out" after about 10 s.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
            idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static long logs(String part) {
        // Matches the substring in any tag's message, so one message holding the text twice still
        // counts once.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains(part)).count();
    }

    private long reqs(String prefix) {
        return server.getRequests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    private static List<String> pages() {
        // Picks out progress_name values that start with register_ or direct_login_, in log order.
        // For example, "progress_name=register_page_event,x" yields "register_page_event" because
        // \w+ stops at the comma.
        Pattern page = Pattern.compile("progress_name=((register|direct_login)_\\w+)");
        return ShadowLog.getLogs().stream().map(l -> page.matcher(l.msg)).filter(Matcher::find).map(m -> m.group(1)).collect(Collectors.toList());
    }

    private void signIn(long continued) throws InterruptedException {
        kit.start();
        // Since logs are cumulative from the last clear, continued is the total number of
        // start_game_event messages to wait for, not an increment.
        await(() -> logs("start_game_event") == continued);
    }

    @Test
    public void startRegistersSignsInAndKeepsTheAccount() throws Exception {
        startApp();
        long random = reqs(RANDOM), login = reqs(LOGIN + " -> 200");
        // No account is stored yet, so the user id reads as empty.
        assertEquals("", kit.getUserId(act));
        signIn(1);
        assertEquals(List.of("register_page_event", "register_success_event", "direct_login_page_event", "direct_login_success_event"), pages());
        assertEquals(random + 1, reqs(RANDOM));
        assertEquals(login + 1, reqs(LOGIN + " -> 200"));
        String uid = kit.getUserId(act), name = kit.getUserName(act), pwd = kit.getPwd(act);
        assertFalse(uid.isEmpty() || name.isEmpty() || pwd.isEmpty());
        // the stored account signs in again without registering
        ShadowLog.clear();
        signIn(1);
        assertEquals(List.of("direct_login_page_event", "direct_login_success_event"), pages());
        // The second start reuses the stored account, so no further randomUser request is made.
        assertEquals(random + 1, reqs(RANDOM));
        assertEquals(List.of(uid, name, pwd), List.of(kit.getUserId(act), kit.getUserName(act), kit.getPwd(act)));
        // a refused sign-in stops before continuePlay
        kit.saveAccount(act, "1", "nobody", "x");
        kit.start();
        await(() -> logs("login failed") == 1);
        assertEquals(1, logs("start_game_event"));
        // The refused attempt logs its page event but no success event.
        assertEquals(List.of("direct_login_page_event", "direct_login_success_event", "direct_login_page_event"), pages());
    }

    private AlarmReceiver receiver;

    /**
     * Delivers an alarm broadcast straight to the receiver. It returns a dialog only if a
     * different dialog became the latest one and is showing; re-showing the same dialog yields
     * null.
     */
    private Dialog tick() {
        Dialog before = ShadowDialog.getLatestDialog();
        receiver.onReceive(act, new Intent(act, AlarmReceiver.class));
        idle();
        Dialog now = ShadowDialog.getLatestDialog();
        return now != before && now.isShowing() ? now : null;
    }

    private void serverDate(String date, boolean canPlay) throws InterruptedException {
        server.setServiceDate(date);
        // Starts a fetch; await can return at once if canPlay already had the expected value,
        // which is why the result is checked again after the pause.
        DateUtil.INSTANCE.getServiceDate();
        await(() -> DateUtil.INSTANCE.canPlay() == canPlay);
        Thread.sleep(50); // a late reply of an earlier fetch
        idle();
        // If a stale reply had landed during the pause and flipped canPlay, this assertion catches
        // it.
        assertEquals(canPlay, DateUtil.INSTANCE.canPlay());
    }

    private void age(int age) {
        // Stores a user with uid 1 and the given age directly, without signing in.
        SharePreferenceUtil.INSTANCE.saveUserInfo(act, CgGsonUtil.fromJson("{\"uid\":1,\"age\":" + age + "}", LoginResult.class));
    }

    @Test
    public void ticksCountForegroundPlayAndShowTheTips() throws Exception {
        startApp();
        receiver = new AlarmReceiver();
        ShadowApplication sa = shadowOf(act.getApplication());
        // The counter drops on pause and rises on resume, so ticks can tell foreground from
        // background play.
        int fg = AntiAddictionLifecycleListener.activeActivityCount.get();
        assertTrue(fg > 0);
        app.pause();
        assertEquals(fg - 1, AntiAddictionLifecycleListener.activeActivityCount.get());
        app.resume();
        assertEquals(fg, AntiAddictionLifecycleListener.activeActivityCount.get());
        // the app ships with anti-addiction off: a tick does nothing
        tick();
        // getNextStartedService consumes the queued start intent, so each check sees only starts
        // made since the previous one.
        assertNull(sa.getNextStartedService());
        kit.setNeedAntiAddiction(true).setDebugMode(true);
        // no user: the service is started, nothing saved
        tick();
        assertEquals(LongRunningService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
        assertEquals(0, SharePreferenceUtil.INSTANCE.getPlayTime(act));
        long dates = reqs(DATE);
        signIn(1);
        // Signing in fetches the server date exactly once.
        await(() -> reqs(DATE) == dates + 1);
        assertEquals(LongRunningService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
        // the service sets the next tick 5 s on
        LongRunningService service = Robolectric.buildService(LongRunningService.class).create().startCommand(0, 1).get();
        ScheduledAlarm alarm = shadowOf(service.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.getTriggerAtMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // signed in, unverified (age 0): 5 s a tick, the real-name tip and a date refresh every 2 ticks
        int first = tick() instanceof RealNameTipDialog ? 1 : tick() instanceof RealNameTipDialog ? 2 : 0;
        assertTrue(first > 0);
        assertNull(tick());
        assertEquals(LongRunningService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
        assertTrue(tick() instanceof RealNameTipDialog);
        // Ticks counted since sign-in are first plus two: the tip tick(s), one silent tick and one
        // more tip. With first = 2 that is 4 ticks, giving 20000 ms.
        assertEquals(5000L * (first + 2), SharePreferenceUtil.INSTANCE.getPlayTime(act));
        // The ticks so far gave two date refreshes, added to the one from sign-in.
        await(() -> reqs(DATE) == dates + 3);
        // in the background: no play time
        app.pause();
        tick();
        app.resume();
        assertEquals(5000L * (first + 2), SharePreferenceUtil.INSTANCE.getPlayTime(act));
        // the server's date decides a minor's hours (no refreshes from ticks now)
        kit.setDebugMode(false);
        age(15);
        // 2024-03-01 is a Friday, so 20:30 falls inside a minor's window and the tick shows
        // nothing.
        serverDate("2024-03-01 20:30:00", true);
        assertNull(tick());
        age(30);
        // Monday morning is outside the window, but an adult gets no dialog.
        serverDate("2024-03-04 10:00:00", false);
        assertNull(tick());
        age(15);
        while (sa.getNextStartedService() != null) ;
        assertTrue(tick() instanceof PlayLimitTipDialog);
        // When the limit tip is shown, no service start is queued, so ticking stops.
        assertNull(sa.getNextStartedService());
    }

    @Test
    public void canPlayOnlyFridayToSundayFrom20To21ServerTime() throws Exception {
        // The window is 20:00:00 inclusive to 21:00:00 exclusive. 03-02 and 03-03 are Saturday and
        // Sunday; 02-29 is a Thursday.
        serverDate("2024-03-01 20:00:00", true);
        serverDate("2024-03-01 21:00:00", false);
        serverDate("2024-03-02 20:30:00", true);
        serverDate("2024-02-29 20:30:00", false);
        serverDate("2024-03-03 20:59:59", true);
        serverDate("2024-03-01 19:59:59", false);
    }

    @Test
    public void reportDataPostsItsBodyAndLogsTheAnswer() throws Exception {
        // Counted before startApp, because starting the app sends a start_game report.
        long sent = reqs(REPORT + " -> 200");
        startApp();
        await(() -> logs("上报成功") == 1);
        assertEquals(sent + 1, reqs(REPORT + " -> 200"));
        // The logged request body carries the event name and the gindex value.
        assertTrue(logs("\"reportEvent\":\"start_game\"") == 1 && logs("\"gindex\":\"YOUR_SOURCE_GINDEX\"") == 1);
        DataReportManager.INSTANCE.reportData(act, null);
        DataReportManager.INSTANCE.reportData(act, "x");
        await(() -> logs("上报成功") == 2);
        // The two calls together add one request and one success log.
        assertEquals(sent + 2, reqs(REPORT));
    }

    @Test
    public void purchaseDialogIsDismissedByTheOutcomeFromAnyThread() throws Exception {
        startApp();
        // Moves the main looper's clock on by 3 s, running the delayed startup tasks before
        // buying.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        long orders = reqs("POST apiuser/v1/google/pay/placeOrder -> 200");
        CgSkuDetail sku = new CgSkuDetail();
        sku.setSkuId("gold");
        ChannelDiffManager.INSTANCE.purchaseSku(act, sku);
        ProgressBarDialog dialog = ChannelDiffManager.getProgressDialog();
        assertTrue(dialog.isShowing());
        // The billing stub ends every purchase flow as cancelled; the dialog closes once that
        // outcome arrives, after the order is placed.
        await(() -> !dialog.isShowing());
        assertEquals(orders + 1, reqs("POST apiuser/v1/google/pay/placeOrder -> 200"));
        // The dialog is hidden at this point, so the first step shows it and the second dismisses
        // it.
        for (Runnable step : List.<Runnable>of(dialog::showProgress, dialog::dismissProgress)) {
            boolean shown = dialog.isShowing();
            Thread worker = new Thread(step);
            worker.start();
            worker.join();
            // A call from a worker thread changes nothing until the main looper runs, so the
            // change is posted to the main thread.
            assertEquals(shown, dialog.isShowing());
            idle();
            assertEquals(!shown, dialog.isShowing());
        }
    }

    @Test
    public void repliesParseIntoBaseResultOnTheMainThread() throws Exception {
        // Each callback records its value, or an "off main" marker when it runs on another thread;
        // the casts and checks below then fail on wrong-thread delivery.
        List<Object> got = new CopyOnWriteArrayList<>();
        NetCallback<BaseResult<LoginResult>> callback = new NetCallback<BaseResult<LoginResult>>() {
            public void onStart() {
            }

            public void onNext(BaseResult<LoginResult> result) {
                got.add(Looper.myLooper() == Looper.getMainLooper() ? result : "off main");
            }

            public void onError(Exception e) {
                got.add(Looper.myLooper() == Looper.getMainLooper() ? e : "off main");
            }
        };
        // Gson needs the full generic type to build BaseResult with a LoginResult inside.
        java.lang.reflect.Type type = new TypeToken<BaseResult<LoginResult>>() {
        }.getType();
        HttpUtil.post("apiuser/v1/account/randomUser", "{}", type, callback);
        await(() -> got.size() == 1);
        BaseResult<LoginResult> user = (BaseResult<LoginResult>) got.get(0);
        assertTrue(user.isOk() && user.getData().getUid() > 0 && user.getData().getPassword() != null);
        HttpUtil.post("apiuser/v1/account/login", "{\"userName\":\"nobody\",\"password\":\"x\"}", type, callback);
        await(() -> got.size() == 2);
        // A refused login arrives through onNext as a non-ok result, not through onError.
        BaseResult<LoginResult> refused = (BaseResult<LoginResult>) got.get(1);
        assertFalse(refused.isOk());
        assertEquals(List.of(401, "用户名或密码错误"), List.of(refused.getCode(), refused.getErrorMsg()));
        assertNull(refused.getData());
        // A path the server does not serve reaches onError with an IOException.
        HttpUtil.get("apiuser/v1/none", "", type, callback);
        await(() -> got.size() == 3);
        assertTrue(got.get(2) instanceof IOException);
    }

    @Test
    public void maxHeightScrollViewCapsItsHeight() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.scroll_view_maxHeight, "100px").build();
        // A 5000 px child under an exact 5000 px height is capped at the 100 px maximum.
        assertEquals(100, measure(new MaxHeightScrollView(context, attrs), 5000, MeasureSpec.EXACTLY));
        // Content below the cap keeps its own height.
        assertEquals(60, measure(new MaxHeightScrollView(context, attrs), 60, MeasureSpec.UNSPECIFIED));
        // Without the attribute, the cap falls back to half the screen height.
        assertEquals(ScreenUtils.getScreenHeight(context) / 2, measure(new MaxHeightScrollView(context), 5000, MeasureSpec.UNSPECIFIED));
    }

    /**
     * The width is fixed at exactly 300 px; the child's minimum height sets the content height,
     * and mode chooses how the 5000 px height limit applies.
     */
    private static int measure(MaxHeightScrollView view, int content, int mode) {
        View child = new View(view.getContext());
        child.setMinimumHeight(content);
        view.addView(child);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(5000, mode));
        return view.getMeasuredHeight();
    }
}
