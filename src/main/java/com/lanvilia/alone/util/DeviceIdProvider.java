package com.lanvilia.alone.util;

import android.content.Context;

import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;

public final class DeviceIdProvider {
    private DeviceIdProvider() {
    }

    /**
     * The device id the kit sends to the server, so accounts and reports name the same device.
     */
    public static String getDeviceId(Context context) {
        return HttpUtil.generatePhoneId(context);
    }
}
