/*
 * Image button that shrinks toward its center while pressed and grows back on release or cancel.
 * initialize runs from the constructor: it reads the target scale, duration and interpolator from
 * the ScaleableImageButton styled attributes, then registers the button as its own touch listener.
 * onTouch starts a shrink animation on ACTION_DOWN and passes ACTION_UP and ACTION_CANCEL to
 * animateUp. Both animations keep their final state, so the view stays shrunk until it is
 * released.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation

import com.renratia.lifeshop.R
import com.renratia.lifeshop.shop.transitions.ScaleOnTouchListener
import com.renratia.lifeshop.utils.logDebug

open class ScaleableImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LoudImageButton(context, attrs, defStyleAttr), View.OnTouchListener {

    /**
     * initialize overwrites this during construction, and its attribute default is 0.9, so the
     * value 1.0 lasts only until then.
     */
    var scaleTo:Float = 1.0f
    var scaleDuration:Long = 150
    lateinit var scaleInterpolator: Interpolator

    init {
        initialize(context, attrs, defStyleAttr)
    }

    companion object {
        val TAG: String = ScaleableImageButton::class.java.simpleName
    }

    open fun initialize(context: Context, attrs: AttributeSet? = null, defStyleAttr : Int = 0, defStyleRes : Int = 0) {

        setOnTouchListener(ScaleOnTouchListener())

        val a = context.obtainStyledAttributes(attrs, R.styleable.ScaleableImageButton)
        // 1 = overshoot, 2 = linear, anything else falls back to overshoot
        var scaleInterpolatorIndex = a.getInt(R.styleable.ScaleableImageButton_scaleInterpolator, 1)
        scaleInterpolator = when (scaleInterpolatorIndex) {
            1 -> OvershootInterpolator()
            2 -> LinearInterpolator()
            else -> OvershootInterpolator()
        }
        scaleDuration = a.getInt(R.styleable.ScaleableImageButton_scaleDuration, 150).toLong()
        scaleTo = a.getFloat(R.styleable.ScaleableImageButton_scaleTo, 0.9f)
        a.recycle()
        setOnTouchListener(this)
    }


    override fun performClick(): Boolean {
        logDebug(ScaleableImageButton.TAG,"On Click")
        return super.performClick()
    }

    private fun animateUp(v: View?) {
        if(v != null) {
            // This animation always starts from scaleTo, not from the current scale. With scaleTo
            // 0.9 the view grows from 90% to full size around its center, even if it is released
            // before the shrink has finished.
            val animUp = ScaleAnimation(
                    scaleTo, 1.0f,
                    scaleTo, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f)
            animUp.duration = scaleDuration
            animUp.fillAfter = true
            animUp.interpolator = scaleInterpolator
            v?.startAnimation(animUp)
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when(event?.action) {
            MotionEvent.ACTION_DOWN -> {

                if(v != null) {
                    val animTouch = ScaleAnimation(
                            1.0f, scaleTo,
                            1.0f, scaleTo,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f)

                    // The duration is fixed at 150 ms and no interpolator is set, so the duration
                    // and interpolator attributes shape only the release animation.
                    animTouch.duration = 150
                    // fillAfter keeps the view drawn at scaleTo after the animation ends, until
                    // animateUp replaces it.
                    animTouch.fillAfter = true

                    v?.startAnimation(animTouch)

                }
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                animateUp(v)
            }
        }
        // Returning false leaves the event unconsumed, so the button's normal press and click
        // handling, including performClick, still runs.
        return false
    }


    private fun update() {
        invalidate()
        requestLayout()
    }
}
