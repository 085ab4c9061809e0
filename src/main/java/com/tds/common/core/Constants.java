package com.tds.common.core;

import com.tds.common.log.Logger;

import java.util.HashMap;

public final class Constants {
    static {
        Logger.getDefault();
        new HashMap<>();
    }

    private Constants() {
    }
}
