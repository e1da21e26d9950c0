/*
 * Purchase button that shows one of several purchase states. At inflation, initialize reads the
 * price and state from XML attributes and then applies the state. setMode maps each state to a
 * text appearance, background, label and enabled flag. Because setting a background can replace
 * the view's padding with the drawable's own padding, the fixed padding dimensions are reapplied
 * after every mode change.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.shop.transitions.ScaleOnTouchListener
import com.renratia.lifeshop.utils.logWarning

class BuyButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ScaleableButton(context, attrs, defStyleAttr) {

    /**
     * Starts as locked until the XML attribute or a setMode call changes it.
     */
    private var state = IAPState.locked
    private var price = ""

    init {
        initialize(context, attrs, defStyleAttr, 0)
    }

    /**
     * super runs first, then font, touch scaling and attribute reading; setMode comes last so it
     * sees the state parsed from XML.
     */
    override fun initialize(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        super.initialize(context, attrs, defStyleAttr, defStyleRes)

        typeface = ResourcesCompat.getFont(context, R.font.vag_fonts)

        // Replaces any earlier touch listener; because that listener returns false, clicks still
        // fire.
        setOnTouchListener(ScaleOnTouchListener())

        attrs?.also {
            // Only runs when attributes are supplied, as with XML inflation; code-created buttons
            // keep the defaults.
            context.theme.obtainStyledAttributes(
                    attrs,
                    R.styleable.BuyButton,
                    defStyleAttr,
                    0).apply {
                try {
                    // A missing price attribute keeps the current value.
                    price = getString(R.styleable.BuyButton_price) ?: price
                    // A missing iapstate defaults to 1, which is locked. Values outside 1 to 4
                    // become none, which setMode logs as a warning.
                    state = when (getInt(R.styleable.BuyButton_iapstate, 1)) {
                        1 -> IAPState.locked
                        2 -> IAPState.unlocked
                        3 -> IAPState.redeemable
                        4 -> IAPState.needsupdate
                        else -> IAPState.none
                    }
                } finally {
                    // Recycling in finally releases the TypedArray even if reading an attribute
                    // throws.
                    recycle()
                }
            }
        }

        updatePadding()
        setMode(state)
    }

    private fun updatePadding() {
        // Four dimensions are read for the four sides, applied, and then followed by a redraw and
        // relayout.
        val paddingLeft = context.resources.getDimensionPixelOffset(R.dimen.detail_buy_button_padding_left)
        val paddingTop = context.resources.getDimensionPixelOffset(R.dimen.detail_buy_button_padding_top)
        val paddingRight = context.resources.getDimensionPixelOffset(R.dimen.detail_buy_button_padding_right)
        val paddingBottom = context.resources.getDimensionPixelOffset(R.dimen.detail_buy_button_padding_bottom)

        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        update()
    }


    /**
     * isEnabled is reset to true before the switch, so a button left disabled by an earlier
     * unlocked state becomes usable again.
     */
    fun setMode(newState: IAPState) {
        state = newState
        isEnabled = true

        when (state) {
            IAPState.locked -> {
                setTextAppearanceSafely(R.style.LifeShop_detail_buy_button)
                background = ContextCompat.getDrawable(context, R.drawable.detail_buy_button_background)
                setText(R.string.shop_buy_button_title)
            }
            IAPState.needsupdate -> {
                setTextAppearanceSafely(R.style.LifeShop_detail_update_button)
                background = ContextCompat.getDrawable(context, R.drawable.detail_update_button_background)
                setText(R.string.shop_update_button_title)
            }
            // incompatible shares needsupdate's style, background and label, so the two states
            // look the same.
            IAPState.incompatible -> {
                setTextAppearanceSafely(R.style.LifeShop_detail_update_button)
                background = ContextCompat.getDrawable(context, R.drawable.detail_update_button_background)
                setText(R.string.shop_update_button_title)
            }
            IAPState.redeemable -> {
                setTextAppearanceSafely(R.style.LifeShop_detail_redeem_button)
                background = ContextCompat.getDrawable(context, R.drawable.detail_redeem_button_background)
                setText(R.string.shop_add_button_title)
            }
            IAPState.unlocked -> {
                setTextAppearanceSafely(R.style.LifeShop_detail_owned_button)
                background = ContextCompat.getDrawable(context, R.drawable.detail_owned_button_background)
                // Set after the text appearance, so this colour overrides the one the appearance
                // applied.
                setTextColor(ContextCompat.getColor(context, R.color.detail_owned_button_text))
                // Only the owned state disables the button; setMode enables it for every other.
                isEnabled = false
                setText(R.string.shop_own_button_title)
            }
            else -> {
                // For none or any other state, the previous look stays, but the button is still
                // enabled and its padding is reapplied.
                logWarning(TAG, "What happened, IAP state is: $state?")
            }
        }

        // Restores the fixed padding in case the new background drawable replaced it.
        updatePadding()
    }

    //
    // setTextAppearance(int) needs API Level 23
    //
    private fun setTextAppearanceSafely(res: Int) {
        // Both branches apply the same style resource; only the overload differs by API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTextAppearance(res)
        } else {
            setTextAppearance(context, res)
        }
    }

    /**
     * Spans every tag over the whole joined content. For example, the pieces "ab" and "cd" with
     * one tag give "abcd" with that tag spanning 0 to 4.
     */
    private fun apply(content: Array<CharSequence>, vararg tags: Any): CharSequence {
        val ssb = SpannableStringBuilder()
        ssb.openTags(tags)
        content.forEach { ssb.append(it) }
        ssb.closeTags(tags)
        return ssb
    }

    private fun Spannable.openTags(tags: Array<out Any>) {
        tags.forEach {
            // A zero-width inclusive span at 0 grows as text is appended, so it stays attached
            // while the content is built.
            setSpan(it, 0, 0, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
    }

    private fun Spannable.closeTags(tags: Array<out Any>) {
        tags.forEach {
            if (length > 0) {
                // Resets the span to the exact range, using exclusive ends so text added later at
                // either end does not inherit it.
                setSpan(it, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                // With empty content there is nothing to span, so the placeholder span is removed.
                removeSpan(it)
            }
        }
    }


    private fun update() {
        invalidate()
        // requestLayout is needed because a padding change can alter the measured size; invalidate
        // alone would only redraw.
        requestLayout()
    }

    companion object {
        val TAG = BuyButton::class.java.simpleName

        /**
         * Readable from outside, but assignable only inside the companion object.
         */
        var FONTWEIGHT_THIN = 1
            private set
        var FONTWEIGHT_REGULAR = 2
            private set
        var FONTWEIGHT_BOLD = 3
            private set
        var FONTWEIGHT_BLACK = 4
            private set
    }
}
