/*
 * Shows up to three counts (districts, locations and characters) in one horizontal row, each as an
 * icon followed by a number. Counts come either from styled XML attributes, read once in
 * initialize, or from setInfo. Both paths end in update, which shows a pair only when its count is
 * positive. The six child views are found by position in the inflated layout, so that layout must
 * keep the order icon, text, icon, text, icon, text.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.InfoLabelViewModel

class InfoLabelView : LinearLayout {

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Each constructor that calls super runs initialize, and the one- and two-argument forms reach
     * it through this one.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs, defStyleAttr)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }

    fun initialize(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
        attrs?.let {
            context.theme.obtainStyledAttributes(attrs,
                    R.styleable.InfoLabelView,
                    defStyleAttr,
                    0).apply {
                try {
                    // A missing attribute defaults to 0, which hides that pair.
                    districts = getInteger(R.styleable.InfoLabelView_districts, 0)
                    locations = getInteger(R.styleable.InfoLabelView_locations, 0)
                    characters = getInteger(R.styleable.InfoLabelView_characters, 0)
                    // The fallback of 12 is in raw pixels, not scaled units.
                    fontsize = getDimensionPixelSize(R.styleable.InfoLabelView_fontsize, 12)
                } finally {
                    recycle()
                }
            }
        }

        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.info_label_view, this, true)

        // These casts depend on child order, so reordering info_label_view makes them throw
        // ClassCastException or bind the wrong view.
        districtsIcon = getChildAt(0) as ImageView
        districtsView = getChildAt(1) as TextView
        locationsIcon = getChildAt(2) as ImageView
        locationsView = getChildAt(3) as TextView
        characterIcon = getChildAt(4) as ImageView
        characterView = getChildAt(5) as TextView

        update()
    }

    private fun update() {
        // Example: districts 3, locations 0 and characters 2 show "3" and "2" with their icons and
        // remove the location pair entirely; a negative count is hidden just like zero.
        if (districts > 0) {
            districtsView.text = districts.toString()
            districtsView.visibility = View.VISIBLE
            districtsIcon.visibility = View.VISIBLE
        } else {
            districtsView.visibility = View.GONE
            districtsIcon.visibility = View.GONE
        }

        if (locations > 0) {
            locationsView.text = locations.toString()
            locationsView.visibility = View.VISIBLE
            locationsIcon.visibility = View.VISIBLE
        } else {
            locationsView.visibility = View.GONE
            locationsIcon.visibility = View.GONE
        }

        if (characters > 0) {
            characterView.text = characters.toString()
            characterView.visibility = View.VISIBLE
            characterIcon.visibility = View.VISIBLE
        } else {
            characterView.visibility = View.GONE
            characterIcon.visibility = View.GONE
        }

        // Switching a pair to GONE changes the row's width, so a layout pass is requested as well
        // as a redraw.
        invalidate()
        requestLayout()
    }

    /**
     * Replaces all three counts at once and refreshes the view; writing the public count fields
     * directly changes nothing on screen, because only update applies them.
     */
    fun setInfo(info: InfoLabelViewModel) {
        districts = info.districts
        locations = info.locations
        characters = info.characters
        update()
    }

    var districts = 0
    var locations = 0
    var characters = 0
    var fontsize = 0

    lateinit var districtsIcon: ImageView
    lateinit var locationsIcon: ImageView
    lateinit var characterIcon: ImageView
    lateinit var districtsView: TextView
    lateinit var locationsView: TextView
    lateinit var characterView: TextView

    companion object {
        val TAG: String = InfoLabelView::class.java.simpleName
    }
}
