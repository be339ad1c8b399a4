/*
 * Defines what each ad backend must do: store a slot, a user and a native pointer, load an ad,
 * then show it. Subclasses report results through the protected notify methods. These call the
 * external native callbacks with that pointer, on the Cocos GL thread once an activity has been
 * set.
 */
package com.ralnozo.zqyx.ads

import android.app.Activity
import org.cocos2dx.lib.Cocos2dxActivity

abstract class AdProvider(activity: Activity) {
    abstract fun setSlotIdAndUserId(slotId: String, userId: String, nativePointer: Long)

    abstract fun loadAd()

    abstract fun showAd(): Boolean

    private var cocosActivity: Cocos2dxActivity? = null

    fun setCocos2dxActivityForRunOnGLThread(cocosActivity: Cocos2dxActivity) {
        this.cocosActivity = cocosActivity
    }

    protected fun notifyAdLoaded(nativePointer: Long) {
        runOnGL { onAdLoadedNative(nativePointer) }
    }

    protected fun notifyAdPlaySucceed(nativePointer: Long) {
        runOnGL { onAdPlaySucceedNative(nativePointer) }
    }

    protected fun notifyAdPlayFailed(error: String, nativePointer: Long) {
        runOnGL { onAdPlayFailedNative(error, nativePointer) }
    }

    private fun runOnGL(f: () -> Unit) {
        // Without a Cocos activity, the callback runs directly on the caller's thread.
        cocosActivity?.runOnGLThread { f() } ?: f()
    }

    private external fun onAdLoadedNative(nativePointer: Long)
    private external fun onAdPlaySucceedNative(nativePointer: Long)
    private external fun onAdPlayFailedNative(error: String, nativePointer: Long)
}
