/*
 * Touch listener that shrinks a view about its centre on press and scales it back on release or
 * cancel. Both steps use view animations that keep their end state. Move and outside events change
 * nothing. onTouch always returns false, so the view's own touch handling, such as click
 * detection, still runs.
 */
package com.renratia.lifeshop.shop.transitions

import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import com.renratia.lifeshop.utils.logDebug

/**
 * scaleTo is the pressed size as a fraction of full size, so the default 0.9 shrinks the view to
 * 90 percent.
 */
class ScaleOnTouchListener(private val scaleTo: Float = 0.9f,
                           private val animationDuration: Long = 150,
                           @Suppress("CanBeParameter") val interpolator: Interpolator = OvershootInterpolator()): View.OnTouchListener {

    /**
     * A null view is a no-op. Only this release animation uses the supplied interpolator, so with
     * the default overshoot the view briefly grows past full size before settling.
     */
    private fun animateUp(v: View?) {
        v?.let {
            val animUp = ScaleAnimation(scaleTo, 1.0f,
                scaleTo, 1.0f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f)
            animUp.duration = animationDuration
            // fillAfter keeps the final scale of 1.0; without it the view would jump back to its
            // pre-animation transform.
            animUp.fillAfter = true
            animUp.interpolator = interpolator
            v.startAnimation(animUp)
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        when(event?.action) {
            MotionEvent.ACTION_DOWN -> { // 0 == down
                v?.also {
                    // No interpolator is set here, so the press uses the Animation default rather
                    // than the overshoot used on release.
                    val anim = ScaleAnimation(
                        1.0f, scaleTo,
                        1.0f, scaleTo,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f
                    )
                    anim.duration = animationDuration
                    // Keeps the view shrunk for as long as the finger stays down.
                    anim.fillAfter = true
                    v.startAnimation(anim)
                }
            }

            MotionEvent.ACTION_MOVE -> { // 2 is move, ignored
            }
            MotionEvent.ACTION_UP -> { // 1 is up
                animateUp(v)
            }

            MotionEvent.ACTION_CANCEL -> {// 3 is cancelled
                animateUp(v)
            }

            MotionEvent.ACTION_OUTSIDE -> { // ignored
            }

            else -> {
                // Actions not listed above reach this branch, and so does a null event, because a
                // null action matches no case.
                logDebug(TAG, "No recognizanle touch event")
            }
        }
        // Not consuming the event lets click and long-press listeners still receive the touch
        // stream.
        return false
    }

    companion object {
        val TAG = ScaleOnTouchListener::class.java.simpleName
    }
}
