package com.lanvilia.alone.account.data;

import android.content.Context;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;

import java.util.Map;

/**
 * Applies the account data of a "mxum" platform message.
 */
public final class AccountDataApplier {
    private AccountDataApplier() {
    }

    /**
     * The "userId", "userName" and "password" the data carries become the kit's stored account.
     */
    public static void apply(Context context, Map<?, ?> data) {
        CgAntiAddiction.getInstance().saveAccount(context,
                valueOf(data.get("userId")), valueOf(data.get("userName")), valueOf(data.get("password")));
    }

    private static String valueOf(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
