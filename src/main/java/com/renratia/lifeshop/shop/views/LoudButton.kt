/*
 * A button that asks for its click sound through storeBus instead of playing the system click
 * sound.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

import com.renratia.lifeshop.events.ShouldPlayButtonSoundEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.utils.logDebug

open class LoudButton : AppCompatButton {
    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Turns off the framework click sound so that it does not play alongside the event-driven
        // sound.
        isSoundEffectsEnabled = false
    }

    override fun performClick(): Boolean {
        logDebug(TAG, "performClick() -> will play sound")
        // Posted before super.performClick, so the sound event goes out before any click listener
        // runs.
        storeBus.post(ShouldPlayButtonSoundEvent())
        return super.performClick()
    }

    companion object {
        private val TAG = LoudButton::class.java.simpleName
    }
}
