package com.lanvilia.alone.bean;

import com.velnelia.opalyer.antiaddictionkit.bean.AntiConfig;

/**
 * The script's "callLogin" / "callRegisterOnlyInterface" message: the kit's configuration under
 * "data".
 */
public final class AntiAddictionConfigWrapper {
    private AntiConfig data;

    public AntiConfig getData() {
        return data;
    }
}
