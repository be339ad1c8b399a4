// Stand-in for ByteDance's ad SDK: loads a rewarded video for a slot.
package com.bytedance.sdk.openadsdk;

public final class TTAdNative {
    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    /**
     * Calls back before returning; the real SDK loads the video over the network and calls back
     * later.
     */
    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        if (slot.codeId == null || slot.codeId.trim().isEmpty()) {
            listener.onError(40004, "slot id is blank");
            return;
        }
        listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot));
        listener.onRewardVideoCached();
    }
}
