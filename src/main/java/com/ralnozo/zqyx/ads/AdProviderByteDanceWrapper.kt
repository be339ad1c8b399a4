/*
 * Serves rewarded video ads from the TTAdSdk library behind the AdProvider contract. The
 * constructor initialises the SDK. setSlotIdAndUserId builds the ad slot and keeps the native
 * pointer, loadAd fetches an ad into rewardVideo, and showAd attaches a listener and displays the
 * ad on the main thread. Missing SDK classes are caught as NoClassDefFoundError, so the app still
 * runs and these calls fail or do nothing.
 */
package com.ralnozo.zqyx.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.ralnozo.zqyx.ads.util.log

private const val TAG = "AdProviderByteDanceJava"

class AdProviderByteDanceWrapper(private val activity: Activity) : AdProvider(activity) {
    private val uiHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Stays null until setSlotIdAndUserId runs; until then load results are not reported and
     * showAd returns false.
     */
    private var nativePointer: Long? = null

    private var adSlot: AdSlot? = null

    /**
     * Set by the load callback; showAd reports a failure while it is null.
     */
    private var rewardVideo: TTRewardVideoAd? = null

    init {
        // Catching NoClassDefFoundError lets the provider be built when the SDK is not packaged;
        // isProviderValid then returns false.
        try {
            TTAdSdk.init(
                activity,
                TTAdConfig.Builder()
                    .appId("YOUR_APP_ID")
                    .useTextureView(false)
                    .appName("战区英雄_android")
                    .titleBarTheme(1)
                    .allowShowNotify(false)
                    .allowShowPageWhenScreenLock(false)
                    .debug(false)
                    .directDownloadNetworkType(4, 3)
                    .supportMultiProcess(false)
                    .build()
            )
        } catch (e: NoClassDefFoundError) {
            Log.e(TAG, "TTAdSdk.init调用失败", e)
        }
    }

    private fun isProviderValid(): Boolean = try {
        TTAdSdk.getAdManager() != null
    } catch (e: NoClassDefFoundError) {
        false
    }

    override fun setSlotIdAndUserId(slotId: String, userId: String, nativePointer: Long) {
        // If the SDK classes are missing, the slot stays null and loadAd returns without loading.
        adSlot = try {
            AdSlot.Builder()
                .setCodeId(slotId)
                .setUserID(userId)
                .setExpressViewAcceptedSize(360f, 480f)
                .build()
        } catch (e: NoClassDefFoundError) {
            null
        }

        this.nativePointer = nativePointer
    }

    override fun loadAd() {
        if (!isProviderValid() || adSlot == null) return

        TTAdSdk.getAdManager().requestPermissionIfNecessary(activity)

        TTAdSdk.getAdManager()
            .createAdNative(activity)
            .loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
                // Load errors are only logged; native code gets no failure callback from here.
                override fun onError(code: Int, message: String?) {
                    log("AdProviderByteDanceJava onError code: $code message: $message")
                }

                override fun onRewardVideoCached() {
                    log("AdProviderByteDanceJava onRewardVideoCached")
                }

                override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                    log("AdProviderByteDanceJava onRewardVideoAdLoad")
                    rewardVideo = ad

                    // Native code hears about the loaded ad only when a pointer was already
                    // stored.
                    if (rewardVideo != null && nativePointer != null) {
                        notifyAdLoaded(nativePointer!!)
                    }
                }
            })
    }

    override fun showAd(): Boolean {
        // Without a pointer there is nowhere to report to, so this returns false silently; the
        // later failures notify native code and also return false.
        val pointer = nativePointer ?: return false

        if (!isProviderValid()) {
            notifyAdPlayFailed("no valid provider embedded in App package.", pointer)
            return false
        }

        if (rewardVideo == null) {
            notifyAdPlayFailed("rewardVideo not loaded yet.", pointer)
            return false
        }

        rewardVideo?.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
            // Starts non-blank, so closing the ad before any reward verification counts as a
            // failure with the message unfinished.
            private var playFailedInfo: String = "unfinished"

            override fun onAdShow() {
            }

            override fun onAdVideoBarClick() {
            }

            override fun onAdClose() {
                if (playFailedInfo.isBlank())
                    notifyAdPlaySucceed(pointer)
                else
                    notifyAdPlayFailed(playFailedInfo, pointer)
            }

            override fun onVideoComplete() {
            }

            override fun onVideoError() {
            }

            override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?) {
                log(
                    "AdProviderByteDanceJava onRewardVerify rewardVerify: $rewardVerify rewardAmount: $rewardAmount rewardName: $rewardName"
                )
                // A verified reward blanks the message. Otherwise, rewardVerify false, amount 0
                // and name null give "rewardVerify: false rewardAmount: 0 rewardName: null", which
                // is reported on close.
                playFailedInfo = if (rewardVerify) "" else "rewardVerify: $rewardVerify rewardAmount: $rewardAmount rewardName: $rewardName"
            }

            override fun onSkippedVideo() {
            }
        })

        // Display is posted to the main looper, so true only means it was scheduled; the outcome
        // arrives later through onAdClose.
        uiHandler.post {
            rewardVideo?.showRewardVideoAd(activity)
        }

        return true
    }
}
