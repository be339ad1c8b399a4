/*
 * The callback through which the SDK reports its init result to the game.
 */
package com.lorroria.channelsdk.core.impl

interface GameBridge {
    /** An empty message means the SDK is ready. */
    fun notifyChannelSdkInitResult(message: String)
}
