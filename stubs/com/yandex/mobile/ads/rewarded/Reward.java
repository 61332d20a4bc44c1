// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): what a watched video earns.
package com.yandex.mobile.ads.rewarded;

/**
 * Lacks the SDK's getAmount and getType.
 */
public class Reward {}
