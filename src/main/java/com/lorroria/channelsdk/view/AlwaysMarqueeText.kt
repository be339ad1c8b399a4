/*
 * A single-line TextView that scrolls its text endlessly, even without focus.
 */
package com.lorroria.channelsdk.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

/**
 * 始终滚动的TextView：不需要焦点也跑马灯
 */
class AlwaysMarqueeText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    init {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
    }

    /**
     * TextView runs a marquee only while focused, so claiming focus keeps it scrolling.
     */
    override fun isFocused() = true
}
