// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): told when initialize is done.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
