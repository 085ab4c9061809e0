/*
 * Lifecycle observer registered by adSdkInit. On every resume of its activity, it resends any
 * non-empty token held by PayManager to paySuccess, with failure reporting turned off.
 */
package com.lanvilia.alone;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.lanvilia.alone.pay.PayManager;

/**
 * 生命周期监听器，页面恢复时补发未完成的发货请求
 */
public final class AdSdkInitObserver implements LifecycleObserver {

    AdSdkInitObserver() {
    }

    /**
     * 组件恢复时调用
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public final void onResume() {

        String payToken = PayManager.INSTANCE.getPayToken();
        // getPayToken must not return null here. An empty string means nothing is sent.
        if (payToken.length() > 0) {
            // 发货
            ChannelDiffManager.notifyPaySuccess(ChannelDiffManager.INSTANCE, payToken, false);
        }
    }

}
