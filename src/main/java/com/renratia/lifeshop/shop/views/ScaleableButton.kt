package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet
import com.renratia.lifeshop.shop.transitions.ScaleOnTouchListener

/**
 * A LoudButton that shrinks while pressed. Subclasses (BuyButton) call initialize from their own
 * init, once their fields are set.
 */
open class ScaleableButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LoudButton(context, attrs, defStyleAttr) {

    /**
     * Every instance gets the press scaling at construction; initialize installs a fresh listener
     * the same way.
     */
    init {
        setOnTouchListener(ScaleOnTouchListener())
    }

    open fun initialize(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        setOnTouchListener(ScaleOnTouchListener())
    }
}
