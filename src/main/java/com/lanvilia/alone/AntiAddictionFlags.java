/*
 * Constant flags; NEED_ANTIADDICTION feeds the anti-addiction setup in MxApplication.
 */
package com.lanvilia.alone;

/**
 * Config
 */
public final class AntiAddictionFlags {
    public static final Boolean NEED_ANTIADDICTION = false;
    public static final Boolean trueFlag = true;
}
