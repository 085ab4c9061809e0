package com.velnelia.opalyer.antiaddictionkit.util;

/**
 * A task with no argument and no result, run by ThreadSwitchHelper.
 */
public interface Func0 {
    void call();
}
