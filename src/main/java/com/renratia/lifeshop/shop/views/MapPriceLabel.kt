/*
 * Draws outlined text. A TextView paints its text once as a thick stroke in strokeColor, then
 * again filled in the regular colour on top. Stroke width and colour come from styled attributes
 * in initialize, which also records the paint's stroke width and the default text colour as the
 * regular values. During onDraw the view is frozen: invalidate, postInvalidate and requestLayout
 * calls are dropped, and compound paddings are answered from a snapshot, so the colour swaps made
 * while drawing do not start another draw or layout. freeze must come before the swaps, and
 * unfreeze must come after the second pass.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.TextView

import com.renratia.lifeshop.R

class MapPriceLabel : TextView {
    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs, defStyleAttr)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }

    var strokeWidth = 0
    /**
     * Kept as it is when the attribute is absent or attrs is null.
     */
    var strokeColor: ColorStateList = ColorStateList.valueOf(Color.parseColor("#00FF00"))

    private fun initialize(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int = 0) {
        attrs?.let {
            context.theme.obtainStyledAttributes(attrs,
                    R.styleable.MapPriceLabel,
                    defStyleAttr,
                    defStyleRes).apply {
                try {
                    strokeColor = getColorStateList(R.styleable.MapPriceLabel_labelStrokeColor) ?: strokeColor
                    // Falls back to 4 pixels only when attrs is given; with null attrs,
                    // strokeWidth stays 0.
                    strokeWidth = getDimensionPixelSize(R.styleable.MapPriceLabel_labelStrokeWidth, 4)
                } finally {
                    recycle()
                }
            }
            setWillNotDraw(false)
        }
        // Captured before any onDraw changes the paint, so these hold the settings without the
        // outline.
        regularStroke = paint.strokeWidth
        regularColor = textColors.defaultColor
    }

    private var frozen = false
    private var lockedCompoundPadding: IntArray = intArrayOf(4)

    // Locks the compound paddings and suppresses layout/invalidation while the text colour is swapped during drawing
    fun freeze() {
        // The order is start, end, top, bottom, and the getters below index into it as 0 to 3.
        lockedCompoundPadding = intArrayOf(compoundPaddingStart,
                compoundPaddingEnd,
                compoundPaddingTop,
                compoundPaddingBottom)

        frozen = true
    }

    fun unfreeze() {
        frozen = false
    }

    override fun requestLayout() {
        // Skipped while frozen, because setTextColor inside onDraw can ask for a relayout and
        // redraw, which would otherwise queue a new draw after every draw.
        if (frozen.not()) {
            super.requestLayout()
        }
    }

    override fun postInvalidate() {
        if (frozen.not()) {
            super.postInvalidate()
        }
    }

    override fun postInvalidate(left: Int, top: Int, right: Int, bottom: Int) {
        if (frozen.not()) {
            super.postInvalidate(left, top, right, bottom)
        }
    }

    override fun invalidate(dirty: Rect?) {
        if (frozen.not()) {
            super.invalidate(dirty)
        }
    }

    override fun invalidate(l: Int, t: Int, r: Int, b: Int) {
        if (frozen.not()) {
            super.invalidate(l, t, r, b)
        }
    }

    override fun invalidate() {
        if (frozen.not()) {
            super.invalidate()
        }
    }

    override fun postInvalidateDelayed(delayMilliseconds: kotlin.Long) {
        if (frozen.not()) {
            super.postInvalidateDelayed(delayMilliseconds)
        }
    }

    override fun postInvalidateDelayed(delayMilliseconds: kotlin.Long, left: Int, top: Int, right: Int, bottom: Int) {
        if (frozen.not()) {
            super.postInvalidateDelayed(delayMilliseconds, left, top, right, bottom)
        }
    }


    /**
     * Left and right reuse the start and end slots, swapped in a right-to-left layout.
     */
    override fun getCompoundPaddingLeft(): Int {
        return if (frozen.not()) {
            super.getCompoundPaddingLeft()
        } else {
            lockedCompoundPadding[if (layoutDirection == LAYOUT_DIRECTION_RTL) 1 else 0]
        }
    }

    override fun getCompoundPaddingEnd(): Int {
        return if (frozen.not()) {
            super.getCompoundPaddingEnd()
        } else {
            lockedCompoundPadding[1]
        }
    }

    override fun getCompoundPaddingStart(): Int {
        return if (frozen.not()) {
            super.getCompoundPaddingStart()
        } else {
            lockedCompoundPadding[0]
        }
    }

    override fun getCompoundPaddingRight(): Int {
        return if (frozen.not()) {
            super.getCompoundPaddingRight()
        } else {
            lockedCompoundPadding[if (layoutDirection == LAYOUT_DIRECTION_RTL) 0 else 1]
        }
    }

    override fun getCompoundPaddingTop(): Int {
        return if (frozen.not()) {
            super.getCompoundPaddingTop()
        } else {
            lockedCompoundPadding[2]
        }
    }

    override fun getCompoundPaddingBottom(): Int {
        return if (frozen.not()) {
            super.getCompoundPaddingBottom()
        } else {
            lockedCompoundPadding[3]
        }
    }

    var regularColor = 0
    var regularStroke = 0f


    // Draws the text twice: first as an outline in the stroke colour, then filled in the regular colour
    override fun onDraw(canvas: Canvas?) {
        canvas ?: return
        freeze()

        // setTextColor runs while frozen, so any invalidate it triggers is dropped instead of
        // scheduling another onDraw.
        setTextColor(strokeColor)

        paint.apply {
            style = Paint.Style.STROKE
            // Example: a labelStrokeWidth of 4px traces each glyph with a 4px stroke centred on
            // its edge, so about 2px shows outside the later fill.
            strokeWidth = this@MapPriceLabel.strokeWidth.toFloat()
            color = strokeColor.defaultColor
        }

        super.onDraw(canvas)

        setTextColor(regularColor)
        // setTextColor with an Int creates a single-colour state list, so its default colour
        // equals regularColor and the fill pass uses it.
        paint.color = textColors.defaultColor

        paint.apply {
            // The fill pass uses the FILL style, so the glyph interior covers the inner half of
            // the outline drawn before it.
            strokeWidth = 1f
            style = Paint.Style.FILL
        }

        super.onDraw(canvas)

        unfreeze()
    }

    companion object {
        val TAG: String = MapPriceLabel::class.java.simpleName
    }
}
