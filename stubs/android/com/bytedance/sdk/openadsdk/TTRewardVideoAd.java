// Stand-in for ByteDance's ad SDK: a loaded rewarded video, played at once through its listener.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public final class TTRewardVideoAd {
    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);

        void onSkippedVideo();
    }

    /** What the viewer does: watches to the end (true) or skips and closes the video (false). */
    public static boolean watchedToEnd = true;

    private final AdSlot slot;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the activity and runs every callback before returning; the real SDK opens its own
     * full-screen player and reports the reward set up for the slot.
     */
    public void showRewardVideoAd(Activity activity) {
        if (listener == null) return;
        listener.onAdShow();
        if (watchedToEnd) {
            listener.onVideoComplete();
            listener.onRewardVerify(true, 1, slot.codeId);
        } else {
            listener.onSkippedVideo();
        }
        listener.onAdClose();
    }
}
