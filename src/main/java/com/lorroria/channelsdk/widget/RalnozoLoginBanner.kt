/*
 * Shows a login banner overlaid on an activity's content and fades it in and out by animating
 * alpha. The view is inflated and attached on first use, starting transparent and invisible. show
 * fills in the text and an optional action button, fades the banner in, and schedules an automatic
 * fade-out after the given duration. Each fade ends with visibility back at INVISIBLE, which lets
 * the next show proceed, and a tap dismisses faster with an upward slide.
 */
package com.lorroria.channelsdk.widget

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import com.lorroria.channelsdk.R

@SuppressLint("InflateParams")
class RalnozoLoginBanner(activity: Activity) {
    /**
     * Created on first access and reused afterwards; it is added over the window content at full
     * width and content height.
     */
    private val bannerView: View by lazy {
        activity.run {
            layoutInflater.inflate(R.layout.banner_login, null, false).also {
                window.addContentView(
                    it, ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
                it.alpha = 0f
                it.visibility = View.INVISIBLE
            }
        }
    }

    private val hideLater = Runnable { dismiss(false) }

    fun show(
        text: String,
        buttonText: String = "",
        duration: Long = 3000,
        onButtonClick: () -> Unit = {}
    ) {
        // Visibility serves as the showing flag, so a call is ignored while a banner is up or
        // still fading out.
        if (bannerView.visibility == View.VISIBLE) return
        bannerView.visibility = View.VISIBLE
        bannerView.findViewById<TextView>(R.id.tv).text = text
        if (buttonText.isBlank()) {
            bannerView.findViewById<TextView>(R.id.viewAction).visibility = View.GONE
        } else {
            bannerView.findViewById<TextView>(R.id.viewAction).visibility = View.VISIBLE
            bannerView.findViewById<TextView>(R.id.viewAction).text = buttonText
            bannerView.findViewById<TextView>(R.id.viewAction).setOnClickListener {
                // Taps during a fade are ignored, so only a fully shown banner runs the action.
                if (bannerView.alpha != 1f) return@setOnClickListener
                onButtonClick()
                dismiss(false)
            }
            // Returning true consumes every touch, and a release starts the quick dismiss.
            bannerView.setOnTouchListener { v, e ->
                if (e.action == MotionEvent.ACTION_UP) {
                    dismiss(true)
                }
                v.performClick()
                true
            }
        }
        anim(bannerView.alpha, 1f)
        // An earlier banner's timer, left pending by a tap-triggered dismiss, is dropped so that
        // it can't cut this banner short.
        bannerView.removeCallbacks(hideLater)
        bannerView.postDelayed(hideLater, duration)
    }

    private fun dismiss(byUser: Boolean) {
        anim(bannerView.alpha, 0f, byUser)
    }

    /**
     * A dismiss by the user takes 200 ms and every other fade takes 800 ms.
     */
    private fun anim(from: Float, to: Float, byUser: Boolean = false) {
        ValueAnimator.ofFloat(from, to)
            .setDuration(if (byUser) 200 else 800)
            .apply {
                interpolator = DecelerateInterpolator()
                // For example, at alpha 0.25 a 200 px banner sits at translationY -150.
                addUpdateListener {
                    bannerView.alpha = it.animatedValue as Float
                    if (bannerView.alpha == 0f) {
                        // The visibility change is posted, so it runs after this update callback
                        // returns.
                        bannerView.post {
                            bannerView.visibility = View.INVISIBLE
                        }
                    } else {
                        bannerView.visibility = View.VISIBLE
                    }
                    // A dismiss by the user also slides the banner up while it fades
                    bannerView.translationY = if (byUser) (1 - bannerView.alpha) * -bannerView.height else 0f
                }
                start()
            }
    }
}
