/*
 * TextView subclass whose two constructors both pass their arguments to initialize, which has an
 * empty body, so the view behaves as a plain TextView.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class VagTextView : TextView {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs, defStyleAttr)
    }

    /**
     * This form takes a default style resource, and unlike the first constructor it has no
     * overloads, so all four arguments are required.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }

    private fun update() {
        invalidate()
        requestLayout()
     }

    companion object {
        val TAG: String = VagTextView::class.java.simpleName

        /**
         * Font weight levels ordered from the lightest, 1, to the heaviest, 4.
         */
        val FONTWEIGHT_THIN = 1
        val FONTWEIGHT_REGULAR = 2
        val FONTWEIGHT_BOLD = 3
        val FONTWEIGHT_BLACK = 4
    }

    fun initialize(context: Context, attrs: AttributeSet? = null, defStyleAttr : Int = 0, defStyleRes : Int = 0) {
    }


}
