/*
 * Animates a bitmap snapshot that grows from a reduced size to the full bounds of the scene root's
 * first child during a scene transition. createAnimator builds an ImageView holding the bitmap,
 * inserts it behind that child's other views, and returns an AnimatorSet. The set moves X and Y
 * and scales both axes from a start scale up to 1, around the centre of the end bounds. The
 * snapshot view stays in bgView from that call until the listener registered in init removes it
 * when the transition ends. The onAppear and onDisappear overrides only log before deferring to
 * Visibility.
 */
package com.renratia.lifeshop.ui.shop.transitions

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.Transition
import androidx.transition.TransitionValues
import androidx.transition.Visibility

/**
 * bm is the image the snapshot shows; without it createAnimator returns null and nothing animates.
 * ratio multiplies each edge of the end bounds to give the start bounds, so 0.8 starts the
 * snapshot at about 80 percent size.
 */
class ScaleTransition(val bm: Bitmap?, var type: Type = Type.EXIT, var ratio: Float = 0.8f): Visibility() {

    var bgView: ImageView? =null
    /**
     * Holds the generated id of the latest snapshot view; it is NO_ID until createAnimator adds
     * one.
     */
    var viewId: Int // bgview id

    init {
        addListener(object : Transition.TransitionListener {

            override fun onTransitionStart(transition: Transition) {
            }

            // Takes the snapshot out of the hierarchy once the animation is over, so it does not
            // stay drawn behind the new content.
            override fun onTransitionEnd(transition: Transition) {
                if (bgView!= null) {
                    (bgView!!.parent as ViewGroup).removeView(bgView)
                    bgView = null
                }
            }

            override fun onTransitionCancel(transition: Transition) {
            }

            override fun onTransitionPause(transition: Transition) {
            }

            override fun onTransitionResume(transition: Transition) {
            }
        })
        viewId = View.NO_ID
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        super.captureEndValues(transitionValues)
    }

    override fun createAnimator(
        sceneRoot: ViewGroup,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {

        if (bm == null) {
            return null
        }

        // The snapshot is added to this first child, so the scene root is expected to wrap a
        // single container.
        val groupView = sceneRoot.getChildAt(0)
        if (groupView !is ViewGroup) {
            Log.w(TAG, "First child is not Viewgroup. Aborting....")
            return null
        }

        // A scene with several changed views calls this more than once; the earlier snapshot goes.
        bgView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        bgView = ImageView(groupView.context)
        // The layout params are matched to the container type so the snapshot fills it.
        // ConstraintLayout needs the snapshot pinned to the parent on all four sides, or it would
        // not stretch to the parent.
        val lp = when (groupView) {
            is FrameLayout -> FrameLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT)
            is ConstraintLayout -> ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT).apply {
                    topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                    leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                    rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                    bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                }
            else -> ViewGroup.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT)
        }

        bgView!!.layoutParams = lp

        bgView!!.setImageBitmap(bm)
        bgView!!.requestLayout()
        // A fresh id per snapshot lets the current one be looked up through viewId.
        bgView!!.id = View.generateViewId()
        viewId = bgView!!.id

        // A ScrollView accepts only one direct child, so the snapshot goes into that child
        // instead.
        if (groupView is ScrollView) {
            val child = groupView.getChildAt(0) as ViewGroup

            // Index 0 places the snapshot first in drawing order, behind the container's existing
            // children.
            child.addView(bgView, 0, lp)
        } else {
            groupView.addView(bgView, 0, lp)
        }

        // End values
        val endBounds = Rect()
        val endOffset = Point()
        groupView.getGlobalVisibleRect(endBounds, endOffset) // Actually this one gives the global bounds!
        endBounds.offset(-endOffset.x, -endOffset.y) // made local to groupView, like X, Y and the pivot

        // Start values
        val startBounds = Rect(
            (endBounds.left * ratio).toInt(),
            (endBounds.top * ratio).toInt(),
            (endBounds.right * ratio).toInt(),
            (endBounds.bottom * ratio).toInt()
        )

        Log.i(TAG, "After finding global visible rect. Startbounds: $startBounds, Endbounds: $endBounds, global offset: $endOffset")

        // Find out scaling factor.
        val startWidth = startBounds.width()
        val startHeight = startBounds.height()
        val endWidth  = endBounds.width()
        val endHeight = endBounds.height()

        var startScale : Float

        // For example, end bounds 0,0,1000,2000 with ratio 0.8 give start bounds 0,0,800,1600.
        // Both integer ratios are 0, so the else branch sets startScale to 800/1000 = 0.8. The
        // height becomes 0.8 × 2000 = 1600, and deltaHeight is 0.
        if (endWidth / endHeight > startWidth / startHeight) {
            // Extend start bounds horizontally
            startScale = startHeight / endHeight.toFloat()
            val startWidth = startScale * endWidth
            val deltaWidth = (startWidth - startBounds.width()) / 2
            startBounds.left -= deltaWidth.toInt()
            startBounds.right += deltaWidth.toInt()
        } else {
            // Extend start bounds vertically
            startScale = startWidth/ endWidth.toFloat()
            val startHeight = startScale  * endHeight
            val deltaHeight = (startHeight - startBounds.height()) / 2
            startBounds.top -= deltaHeight.toInt()
            startBounds.bottom += deltaHeight.toInt()
        }

        // Hook up the animation to the end screenshot.
        bgView?.pivotX = endBounds.exactCenterX()
        bgView?.pivotY = endBounds.exactCenterY()

        Log.i(TAG, "Start bounds: ${printRect(startBounds)}, End bounds: ${printRect(endBounds)}, Global Offset: $endOffset, Start scale: $startScale, Pivot x: ${bgView?.pivotX}, ${bgView?.pivotY}")


        // The four animators run together. X and Y go from the start corner to the end corner
        // while the scale goes from startScale to 1 about the pivot.
        val animSet = AnimatorSet()
        animSet.play(ObjectAnimator.ofFloat(bgView, View.X, startBounds.left.toFloat(), endBounds.left.toFloat()))
            .with(ObjectAnimator.ofFloat(bgView, View.Y, startBounds.top.toFloat(), endBounds.top.toFloat()))
            .with(ObjectAnimator.ofFloat(bgView, View.SCALE_X, startScale, 1f))
            .with(ObjectAnimator.ofFloat(bgView, View.SCALE_Y, startScale, 1f))

        return animSet

    }


    /**
     * Formats the four edges of a rect for the log lines in createAnimator.
     */
    fun printRect(rect: Rect) : String {
        return "Rect: l=${rect.left}, t=${rect.top}, r=${rect.right}, b=${rect.bottom}"
    }

    /**
     * Logs the call, then returns whatever Visibility builds for a disappearing view.
     */
    override fun onDisappear(
        sceneRoot: ViewGroup?,
        startValues: TransitionValues?,
        startVisibility: Int,
        endValues: TransitionValues?,
        endVisibility: Int
    ): Animator {
        Log.i(TAG, "onDisappear(${sceneRoot?.id}, startVals, $startVisibility, endVals, $endVisibility)")
        return super.onDisappear(
            sceneRoot,
            startValues,
            startVisibility,
            endValues,
            endVisibility
        )
    }

    override fun onDisappear(
        sceneRoot: ViewGroup?,
        view: View?,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator {
        Log.i(TAG, "onDisappear(${sceneRoot?.id}, startVals, endVals)")
        return super.onDisappear(sceneRoot, view, startValues, endValues)
    }

    /**
     * Logs the call, then returns whatever Visibility builds for an appearing view.
     */
    override fun onAppear(
        sceneRoot: ViewGroup?,
        startValues: TransitionValues?,
        startVisibility: Int,
        endValues: TransitionValues?,
        endVisibility: Int
    ): Animator {
        Log.i(TAG, "onAppear(${sceneRoot?.id}, startVals, $startVisibility, endVals, $endVisibility)")
        return super.onAppear(sceneRoot, startValues, startVisibility, endValues, endVisibility)
    }

    override fun onAppear(
        sceneRoot: ViewGroup?,
        view: View?,
        startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator {
        Log.i(TAG, "onAppear(${sceneRoot?.id}, startVals, endVals)")
        return super.onAppear(sceneRoot, view, startValues, endValues)
    }

    companion object {
        val TAG = ScaleTransition::class.java.simpleName
        /**
         * The key can be read from outside, but only this companion can assign it.
         */
        var PROPNAME_TRANSITION_SCALE: String = "renratia:scaletransition:scale"
            private set
    }
}
