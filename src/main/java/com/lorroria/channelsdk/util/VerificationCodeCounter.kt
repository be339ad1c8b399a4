/*
 * Runs a 60-second resend countdown on a TextView. start disables the view and launches one
 * background thread that posts each remaining second, formatted with fmt, to the UI thread. It
 * then restores timeoutText and re-enables the view. stop interrupts the thread early and restores
 * the view at once, touching tv directly, so it belongs on the UI thread.
 */
package com.lorroria.channelsdk.util

import android.widget.TextView

class VerificationCodeCounter(
    private val tv: TextView,
    private val fmt: String = "%d秒",
    private val timeoutText: String = "重新获取"
) {

    private var countingThread: Thread? = null

    private fun createCountingThread(): Thread{
        return Thread(Runnable {
            // The count drops before each post, so the view shows 59 down to 0.
            var count = 60
            while (count > 0) {
                if (Thread.interrupted()) {
                    return@Runnable
                }
                count--
                tv.post { tv.text = String.format(fmt, count) }
                try {
                    Thread.sleep(1000)
                } catch (e:InterruptedException) {
                    // Interrupted by stop(), so the countdown just ends.
                    e.printStackTrace()
                    return@Runnable
                }
            }

            tv.post {
                tv.text = timeoutText
                tv.isEnabled = true
            }
            // Clearing the field lets the next start create a fresh thread.
            countingThread = null
        })
    }

    fun start() {
        tv.isEnabled = false
        // Calling start while a countdown runs only disables the view again.
        if (countingThread == null) {
            countingThread = createCountingThread()
            countingThread!!.start()
        }
    }

    fun stop() {
        // Does nothing once the countdown has finished or was never started.
        if (countingThread?.isAlive == true) {
            countingThread!!.interrupt()
            countingThread = null
            tv.text = timeoutText
            tv.isEnabled = true
        }
    }
}
