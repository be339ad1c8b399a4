// Stand-in for ByteDance's ad SDK: the manager that TTAdSdk.init makes.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    /** No permission is needed here. */
    public void requestPermissionIfNecessary(Context context) {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
