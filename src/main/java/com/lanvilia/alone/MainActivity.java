/*
 * Hosts the game screen. onCreate sets the window flags and portrait orientation, inflates the
 * layout and logs an entry event. initGame then starts the ad and billing channel, initializes the
 * anti-addiction SDK, checks the server for a no-ad purchase, and starts a GameStartBridge inside
 * the game_fl frame. Later lifecycle callbacks forward to the bridge, Umeng and the anti-addiction
 * listener. Touch-downs are passed to a TouchDispatcher, and the back key needs a second press
 * within two seconds to exit.
 */
package com.lanvilia.alone;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvilia.alone.analytics.UmengAnalytics;
import com.lanvilia.alone.gamestart.GameStartBridge;
import com.lanvilia.alone.input.TouchDispatcher;
import com.lanvilia.alone.pay.PayManager;
import com.lanvilia.alone.util.AppLogger;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils;
import com.velnelia.opalyer.antiaddictionkit.v2.arch.AntiAddictionLifecycleListener;
import com.velnelia.opalyer.antiaddictionkit.v2.upload.DataReportManager;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class MainActivity extends AppCompatActivity {
    private final String TAG = MainActivity.class.getSimpleName();

    /**
     * Volatile because the Timer thread clears it while the UI thread reads it.
     */
    private volatile boolean backPressedOnce;

    private GameStartBridge gameBridge;
    private TouchDispatcher touchDispatcher;

    // A second back press within two seconds exits the app
    private void handleBackPressEvent() {
        if (backPressedOnce) {
            exitApp();
            return;
        }
        Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        backPressedOnce = true;
        // Each first press creates its own Timer, and the task cancels it so the timer thread ends
        // after the reset.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                backPressedOnce = false;
                timer.cancel();
            }
        }, 2000);
    }

    private void initChannelDiff() {
        ChannelDiffManager.INSTANCE.adSdkInit(this);
        ChannelDiffManager.INSTANCE.initBillingClient(this);
    }

    /**
     * Asks the server whether this user bought the no-ad product. If getUserId throws, an empty
     * uid is sent instead.
     */
    private void checkBuyStatus() {
        Map<String, Object> params = new HashMap<>();
        String userId;
        try {
            userId = CgAntiAddiction.getInstance().getUserId(this);
        } catch (final Throwable th) {
            userId = "";
        }
        params.put("uid", userId);
        params.put("sourcePlat", "1");
        params.put("sourceGindex", "YOUR_SOURCE_GINDEX");
        // The response is read as BaseResult<Boolean> and handed to PayCheckCallback, which
        // records the purchase when the answer is true.
        HttpUtil.get("apiuser/v1/google/pay/IsBuySuccess", HttpUtil.formatQueryData(params), new BaseResultBooleanToken().getType(), new PayCheckCallback());
    }

    private void initGame(Bundle savedInstanceState) {
        initChannelDiff();
        CgAntiAddiction.getInstance().init(this);
        // The server check runs only while no local purchase is recorded, so once the record
        // exists later launches skip the request.
        if (!PayManager.INSTANCE.isPurchased("lanvilia_alone_no_ad")) {
            checkBuyStatus();
        }
        // The bridge is sized to the full screen size from ScreenUtils. The layout must already be
        // set so that game_fl can be found.
        GameStartBridge gameStartBridge = new GameStartBridge(this, (FrameLayout) this.findCachedView(R.id.game_fl), ScreenUtils.getScreenWidth(this), ScreenUtils.getScreenHeight(this));
        // The fields are assigned before start(), so lifecycle and touch handlers see them.
        this.gameBridge = gameStartBridge;
        this.touchDispatcher = new TouchDispatcher();
        gameStartBridge.start();
    }

    /**
     * Found views are kept in viewCache, but a missing view (null) is not cached, so each call
     * looks it up again.
     */
    public View findCachedView(final int resId) {
        View view = viewCache.get(resId);
        if (view == null) {
            view = findViewById(resId);
            if (view != null) {
                viewCache.put(resId, view);
            }
        }
        return view;
    }

    public void exitApp() {
        // System.exit(0) ends the process right after finish(), so later lifecycle callbacks such
        // as onDestroy may not run.
        finish();
        UmengAnalytics.Companion.onKillProcess(this);
        System.exit(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Exceptions from logging or the dispatcher are swallowed so the event still reaches
        // super.
        try {
            // Only the initial touch is logged and forwarded, not moves or ups.
            if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                AppLogger.INSTANCE.log(this.TAG, event.getRawX() + ":" + event.getRawY());
                if (this.touchDispatcher != null) {
                    this.touchDispatcher.handleTouch(event);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dispatcher only observes touches; handling and the return value come from super.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // gameBridge is null until initGame has run.
        if (this.gameBridge != null) {
            this.gameBridge.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPressEvent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setStatusBarColor and the system-bar flag exist only from Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
        // Portrait, matching setScreenOrientation(1) in the anti-addiction config.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must come before initGame, whose findCachedView(R.id.game_fl) needs the inflated layout.
        setContentView(R.layout.activity_main);
        UmengAnalytics.Companion.onEventObject(this, "game_progress_event", MapsKt.hashMapOf(
                new Pair<>("type", "1"), new Pair<>("progress_name", "entry_app_event")));
        initGame(savedInstanceState);
        // Sets the same value already given in MxApplication's anti-addiction setup.
        CgAntiAddiction.getInstance().setSourceGindex("YOUR_SOURCE_GINDEX");
        DataReportManager.INSTANCE.reportData(this, "start_game");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The bridge pauses before super.onPause, and onResume resumes it after super.onResume,
        // mirroring the order.
        if (this.gameBridge != null) {
            this.gameBridge.onPause();
        }
        super.onPause();
        UmengAnalytics.Companion.onPause(this);
        AntiAddictionLifecycleListener.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.gameBridge != null) {
            this.gameBridge.onResume();
        }
        UmengAnalytics.Companion.onResume(this);
        AntiAddictionLifecycleListener.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppLogger.INSTANCE.log(this.TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }


    /**
     * Cache for findCachedView, keyed by view id.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
}
