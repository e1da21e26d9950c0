/*
 * The image-button counterpart of LoudButton: the framework click sound is turned off, and each
 * performClick posts a ShouldPlayButtonSoundEvent on storeBus before normal click handling.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageButton

import com.renratia.lifeshop.events.ShouldPlayButtonSoundEvent
import com.renratia.lifeshop.events.storeBus

open class LoudImageButton : AppCompatImageButton {
    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        isSoundEffectsEnabled = false
    }

    override fun performClick(): Boolean {
        // Unlike LoudButton, no debug log is written here, but the event is still sent ahead of
        // the click listeners.
        storeBus.post(ShouldPlayButtonSoundEvent())
        return super.performClick()
    }

    companion object {
        private val TAG = LoudImageButton::class.java.simpleName
    }
}
