/*
 * Checks AdProviderByteDanceWrapper's rewarded-video flow through the native callbacks that
 * ShadowAdProvider records, each with its name, the user id, an error message and the thread it
 * ran on. Loading must come before showing, and every result is expected on the GL thread.
 * TTRewardVideoAd.watchedToEnd decides whether playback ends with a reward, and it is reset after
 * each test so that later tests see a full viewing.
 */
package com.ralnozo.zqyx.ads

import android.app.Activity
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.lorroria.channelsdk.waitFor
import org.cocos2dx.lib.Cocos2dxActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.ShadowAdProvider
import stubs.ShadowAdProvider.NativeCall

@RunWith(RobolectricTestRunner::class)
class AdProviderTest {
    private val activity = Robolectric.buildActivity(Cocos2dxActivity::class.java).setup().get()
    /**
     * The list is shared across tests, so it is cleared before each one.
     */
    private val calls = ShadowAdProvider.calls

    @Before
    fun clear() = calls.clear()

    @After
    fun viewerWatchesAgain() {
        TTRewardVideoAd.watchedToEnd = true
    }

    /** The game's part: the wrapper, the engine's activity, a slot and a user. */
    private fun wrapper(slot: String? = "945000001") = AdProviderByteDanceWrapper(activity).apply {
        setCocos2dxActivityForRunOnGLThread(activity)
        // Without a slot the wrapper neither loads nor calls back, as the third test checks.
        if (slot != null) setSlotIdAndUserId(slot, "player-7", 42L)
    }

    @Test
    fun loadThenShowRewardsTheVideoOnTheGLThread() {
        val ads = wrapper()
        ads.loadAd()
        waitFor("loaded") { calls.isNotEmpty() }
        assertTrue(ads.showAd())
        waitFor("played") { calls.size == 2 }
        assertEquals(
            listOf(NativeCall("onAdLoadedNative", 42, null, "GLThread"), NativeCall("onAdPlaySucceedNative", 42, null, "GLThread")),
            calls
        )
    }

    @Test
    fun failedShows() {
        // Not loaded yet.
        val ads = wrapper()
        // showAd before loadAd returns false at once and still reports the failure to the native
        // side.
        assertFalse(ads.showAd())
        waitFor("failure") { calls.isNotEmpty() }
        assertEquals(NativeCall("onAdPlayFailedNative", 42, "rewardVideo not loaded yet.", "GLThread"), calls.removeAt(0))

        // Closed before the reward.
        TTRewardVideoAd.watchedToEnd = false
        ads.loadAd()
        waitFor("loaded") { calls.isNotEmpty() }
        assertTrue(ads.showAd())
        waitFor("closed") { calls.size == 2 }
        assertEquals(NativeCall("onAdPlayFailedNative", 42, "unfinished", "GLThread"), calls[1])
    }

    @Test
    fun nothingHappensWithoutASlotOrWithTheDummy() {
        val ads = wrapper(slot = null)
        ads.loadAd()
        assertFalse(ads.showAd())
        val dummy = AdProviderDummy(activity)
        dummy.setSlotIdAndUserId("945000001", "player-7", 42L)
        dummy.loadAd()
        assertFalse(dummy.showAd())
        // Gives any late worker time to report before checking that nothing was called.
        Thread.sleep(200)
        assertEquals(emptyList<NativeCall>(), calls)
    }

    @Test
    fun appBuiltWithoutTheAdSdkTellsTheNativeSide() {
        // The wrapper as an app package without ByteDance's classes loads it.
        val wrapperName = AdProviderByteDanceWrapper::class.java.name
        // Refuses every com.bytedance class and defines the wrapper and its nested classes itself,
        // so their references to the ad SDK resolve here and fail, as in an app built without that
        // SDK.
        val app = object : ClassLoader(javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> = when {
                name.startsWith("com.bytedance.") -> throw ClassNotFoundException(name)
                !name.startsWith(wrapperName) -> super.loadClass(name, resolve)
                else -> findLoadedClass(name) ?: parent.getResourceAsStream(name.replace('.', '/') + ".class")!!
                    .use { it.readBytes() }.let { defineClass(name, it, 0, it.size) }
            }
        }
        // The wrapper can still be built this way and reports the missing SDK to the native side
        // instead of throwing.
        val ads = app.loadClass(wrapperName).getConstructor(Activity::class.java).newInstance(activity) as AdProvider
        ads.setCocos2dxActivityForRunOnGLThread(activity)
        ads.setSlotIdAndUserId("945000001", "player-7", 42L)
        ads.loadAd()
        assertFalse(ads.showAd())
        waitFor("failure") { calls.isNotEmpty() }
        assertEquals(listOf(NativeCall("onAdPlayFailedNative", 42, "no valid provider embedded in App package.", "GLThread")), calls)
    }
}
