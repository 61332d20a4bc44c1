// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): what an impression reports.
package com.yandex.mobile.ads.common;

/**
 * Lacks the SDK's getRawData.
 */
public class ImpressionData {}
