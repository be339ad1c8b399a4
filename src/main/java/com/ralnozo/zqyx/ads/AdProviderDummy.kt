/*
 * Provider that ignores setup and loading, always answers showAd with false and sends no native
 * callbacks.
 */
package com.ralnozo.zqyx.ads

import android.app.Activity

class AdProviderDummy(activity: Activity) : AdProvider(activity) {
    override fun setSlotIdAndUserId(slotId: String, userId: String, nativePointer: Long) {}

    override fun loadAd() {}

    override fun showAd(): Boolean = false
}
