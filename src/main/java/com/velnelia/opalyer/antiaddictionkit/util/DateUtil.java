package com.velnelia.opalyer.antiaddictionkit.util;

import android.os.SystemClock;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.velnelia.opalyer.antiaddictionkit.bean.BaseResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Keeps the server's time and answers whether a minor may play now: Friday, Saturday and Sunday
 * from 20:00 to 21:00 of that time.
 */
public final class DateUtil {

    public static final DateUtil INSTANCE = new DateUtil();

    private static final String TAG = "DateUtil";

    /** Server time in ms when it was read, and the elapsed-realtime clock at that moment. */
    private volatile long serviceTime = -1L;
    private volatile long elapsedAtServiceTime;

    private DateUtil() {
    }

    /**
     * Asks the server for its time ("yyyy-MM-dd HH:mm:ss") and keeps it; a failure keeps the
     * previous value.
     */
    public void getServiceDate() {
        HttpUtil.get("apiuser/v1/common/serviceDate", "", new TypeToken<BaseResult<String>>() {
        }.getType(), new NetCallback<BaseResult<String>>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onNext(BaseResult<String> result) {
                if (result == null || !result.isOk() || result.getData() == null) {
                    Log.d(TAG, "server date refused: " + (result != null ? result.getErrorMsg() : null));
                    return;
                }
                try {
                    setServiceDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(result.getData()).getTime());
                } catch (ParseException e) {
                    Log.d(TAG, "bad server date: " + result.getData());
                }
            }

            @Override
            public void onError(Exception e) {
                Log.d(TAG, "server date failed: " + e);
            }
        });
    }

    private void setServiceDate(long time) {
        elapsedAtServiceTime = SystemClock.elapsedRealtime();
        serviceTime = time;
    }

    /**
     * The kept server time advanced by the time since it was read; the device time before the
     * server has answered.
     */
    private long getCurrentTime() {
        if (serviceTime < 0) {
            return System.currentTimeMillis();
        }
        return serviceTime + (SystemClock.elapsedRealtime() - elapsedAtServiceTime);
    }

    public boolean canPlay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getCurrentTime());
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        boolean playDay = day == Calendar.FRIDAY || day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        return playDay && calendar.get(Calendar.HOUR_OF_DAY) == 20;
    }
}
