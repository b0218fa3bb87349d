/*
 * Decides whether a URL should try WeChat's internal WebView: only when preferred, WeChat is
 * installed, and the scheme is http or https.
 */
package com.elvezo.app.plugins;

final class WechatUrlOpenStrategy {
    private WechatUrlOpenStrategy() {}

    static boolean shouldUseInternalWebViewFallback(
        boolean preferWechatInternalWebView,
        boolean wechatInstalled,
        String scheme
    ) {
        if (!preferWechatInternalWebView || !wechatInstalled) {
            return false;
        }

        // Case and surrounding spaces are ignored; a null scheme matches neither.
        String normalizedScheme = scheme == null ? "" : scheme.trim().toLowerCase();
        return "http".equals(normalizedScheme) || "https".equals(normalizedScheme);
    }
}
