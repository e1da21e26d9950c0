package com.renratia.lifeshop.shop

import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import com.renratia.lifeshop.R
import com.renratia.lifeshop.events.ShopShouldCloseEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.utils.logDebug

/* Small helpers of ShopFragment. */

/** Orders a row's packs by their priority, lowest number first. */
object ShopItemComparator : Comparator<LifeShopServerItem> {
    /**
     * Ascending priority: lower numbers come first, and equal priorities compare as equal.
     */
    override fun compare(a: LifeShopServerItem, b: LifeShopServerItem) = a.priority.compareTo(b.priority)
}

/** The exit button closes the shop. */
object ExitButtonClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        storeBus.post(ShopShouldCloseEvent(false))
    }
}

/** Maps a category view in shop_container to its row list (a ShopRecyclerView). */
object UpdateUiRowMapper : (View) -> View {
    /**
     * If the category view has no shop_category_list, this throws, because the null is returned as
     * a non-null View.
     */
    override fun invoke(categoryView: View): View = categoryView.findViewById(R.id.shop_category_list)
}

/** Fades the shop in on its first draw. */
class OnActivityCreatedPreDrawListener(private val root: View, private val vto: ViewTreeObserver) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        (if (vto.isAlive) vto else root.viewTreeObserver).removeOnPreDrawListener(this)
        root.startAnimation(AlphaAnimation(0f, 1f).apply { duration = 300 })
        // Returning true lets this first frame draw, and the fade starts with it.
        return true
    }
}

/** Fades the map in on its first draw after its images have loaded. */
class OnMapFullyLoadedPreDrawListener(private val view: View, private val vto: ViewTreeObserver, private val fragment: ShopFragment) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        (if (vto.isAlive) vto else view.viewTreeObserver).removeOnPreDrawListener(this)
        // The fragment may have been detached while the images loaded. There is no fade then, but
        // the listener is still removed.
        if (fragment.isAdded) {
            view.startAnimation(AlphaAnimation(0f, 1f).apply { duration = 300 })
        }
        return true
    }
}

/** Listens to the shop's scale-down as a detail view opens over it. */
class AnimateDownListener : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationRepeat(animation: Animation?) {}
    /**
     * Only the end is logged; nothing waits on this listener.
     */
    override fun onAnimationEnd(animation: Animation?) {
        logDebug("ShopFragment", "animateDown() -> done")
    }
}
