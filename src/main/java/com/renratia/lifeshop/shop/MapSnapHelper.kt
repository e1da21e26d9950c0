/*
 * Snaps a RecyclerView so that each fling moves exactly one item from the view currently chosen as
 * the snap view. Only findTargetSnapPosition adds its own logic, and the other overrides pass
 * straight through to LinearSnapHelper. During a fling the base helper asks this method for a
 * target position and then scrolls that item into snap alignment.
 */
package com.renratia.lifeshop.shop

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

class MapSnapHelper: LinearSnapHelper() {

    companion object{

        @JvmStatic
        private val TAG = MapSnapHelper::class.java.simpleName

        fun getTAG(): String {
            return TAG
        }

    }

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager,
                                              targetView: View): IntArray? {
        return super.calculateDistanceToFinalSnap(layoutManager, targetView)
    }

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager?,
                                        velocityX: Int,
                                        velocityY: Int): Int {

        // Returning NO_POSITION here, or below when no snap view is found, leaves the fling
        // unhandled by this helper.
        if (layoutManager == null) return RecyclerView.NO_POSITION

        val currentView = findSnapView(layoutManager)

        if (currentView != null) {
            var pos = layoutManager.getPosition(currentView)
            // Negative horizontal velocity moves one item back, otherwise one item forward
            val flingsBackward = velocityX < 0
            val targetPos: Int

            if (flingsBackward) targetPos = --pos
            else targetPos = ++pos

            // Clamps the target to valid indices. With 5 items, a backward fling from 0 gives -1,
            // which becomes 0, and a forward fling from 4 gives 5, which becomes 4.
            return Math.min(layoutManager.itemCount - 1, Math.max(targetPos, 0))

        }

        // default
        return RecyclerView.NO_POSITION

    }

    override fun onFling(velocityX: Int, velocityY: Int): Boolean {
        return super.onFling(velocityX, velocityY)

    }

    override fun calculateScrollDistance(velocityX: Int, velocityY: Int): IntArray {

        return super.calculateScrollDistance(velocityX, velocityY)
    }

    override fun createScroller(layoutManager: RecyclerView.LayoutManager?): RecyclerView.SmoothScroller? {

        return super.createScroller(layoutManager)
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager?): View? {
        return super.findSnapView(layoutManager)
    }

}
