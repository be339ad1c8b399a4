// Stand-in for the game's native side of AdProvider's three external callbacks: under Robolectric
// this shadow receives each call, prints it and records it with the thread it came on.
package stubs

import com.ralnozo.zqyx.ads.AdProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.CopyOnWriteArrayList

@Implements(AdProvider::class)
class ShadowAdProvider {
    @Implementation
    fun onAdLoadedNative(nativePointer: Long) = record("onAdLoadedNative", nativePointer, null)

    @Implementation
    fun onAdPlaySucceedNative(nativePointer: Long) = record("onAdPlaySucceedNative", nativePointer, null)

    @Implementation
    fun onAdPlayFailedNative(error: String, nativePointer: Long) = record("onAdPlayFailedNative", nativePointer, error)

    data class NativeCall(val name: String, val nativePointer: Long, val error: String?, val thread: String)

    companion object {
        val calls: MutableList<NativeCall> = CopyOnWriteArrayList()

        private fun record(name: String, nativePointer: Long, error: String?) {
            val call = NativeCall(name, nativePointer, error, Thread.currentThread().name)
            println("native side: $call")
            calls.add(call)
        }
    }
}
