// Stand-in for ByteDance's ad SDK (com.bytedance.sdk.openadsdk, not served by any registry): the
// members this library calls, playing rewarded videos locally.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static TTAdManager adManager;

    /** Null until init. */
    public static TTAdManager getAdManager() {
        return adManager;
    }

    /**
     * Context and config go unused here; the real SDK needs the app id that config carries.
     */
    public static TTAdManager init(Context context, TTAdConfig config) {
        adManager = new TTAdManager();
        return adManager;
    }
}
