package com.velnelia.opalyer.antiaddictionkit.util;

/**
 * Result of one HttpUtil request. All three methods run on the main thread: onStart before the
 * request, then either onNext with the parsed reply or onError.
 */
public interface NetCallback<T> {
    void onStart();

    void onNext(T t);

    void onError(Exception e);
}
