package com.lorroria.channelsdk

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelSdkTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val game = Game()
    private val sdk = ChannelSdk(activity, game, game, game, game)

    @Test
    fun startTellsTheGameTheSdkIsReady() {
        sdk.initSdk()
        assertEquals(listOf(""), game.initResults)
        assertEquals("thgames", sdk.channel)
    }
}
