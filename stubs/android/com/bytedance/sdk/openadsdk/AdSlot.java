// Stand-in for ByteDance's ad SDK: an ad request's slot and user.
package com.bytedance.sdk.openadsdk;

public final class AdSlot {
    String codeId;

    public static final class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        /**
         * Drops the user id, which ByteDance's builder stores on the slot.
         */
        public Builder setUserID(String userId) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
