/*
 * A map overlay view that shows a price label and an icon button inside an inflated LinearLayout
 * and draws a short white line from the icon toward one of four diagonal directions. Construction
 * reads the label and corner from XML attributes, inflates the child layout and wires the icon
 * click; setPriceTagData later changes the corner, text and icons for a purchase state and
 * reorders the two children. onMeasure sizes the view to the child layout plus the diagonal span
 * of the line, onLayout pins the child layout to the chosen corner and recomputes lineCoordinates,
 * and onDraw paints that line. Clicks on the icon report its center in window coordinates to the
 * registered listener.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import com.renratia.lifeshop.R
import com.renratia.lifeshop.extensions.ScreenType
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.utils.logDebug

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * A custom view used on the map to display a pricetag or checkbox
 */

internal class MapPriceTagView : FrameLayout {

    /**
     * Set in initialize from the inflated layout; being lateinit, any use before initialize
     * throws.
     */
    lateinit var pricetagLayout: LinearLayout
    lateinit var textView: TextView
    lateinit var imageView: ImageView
    private var priceTagListener: PriceTagListener? = null

    /**
     * Not a real rectangle: left/top hold the start point and right/bottom the end point of the
     * line, rewritten on every layout pass.
     */
    var lineCoordinates : RectF = RectF(0F, 0F, 0F, 0F)
    var paint : Paint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
        color = Color.WHITE
    }
    /**
     * Line length in pixels from a dimension resource; it drives both the measured extra space and
     * the drawn line.
     */
    private var linelength = 0

    /**
     * Chooses the corner the tag sits in; TOP_LEFT is also the fallback for unknown XML angle
     * values.
     */
    private var pricetagRotation : PriceTagRotation = PriceTagRotation.TOP_LEFT
    private var label: String = ""
    private var state: IAPState = IAPState.none

    /**
     * JvmOverloads generates the one-, two- and three-argument constructors used by code and XML
     * inflation.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
            : super(context, attrs, defStyleAttr) {
        initialize(context, attrs, defStyleAttr)
    }

    /**
     * Only available from API 21, where FrameLayout accepts a default style resource.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }

    fun initialize(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int = 0) {
        // Enable onDraw and allow drawing outside of this view group
        setWillNotDraw(false)
        setClipChildren(false)
        setClipToPadding(false)

        if (attrs != null) {
            // Values are resolved from the XML attributes first, then the defStyleAttr theme
            // attribute, then defStyleRes.
            val array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MapPriceTagView, defStyleAttr, defStyleRes)
            try {
                label = array.getString(R.styleable.MapPriceTagView_priceLabel)?:""
                // Maps angle 1..4 to TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT; a missing
                // attribute defaults to 1, and any other number also gives TOP_LEFT, so angle=3
                // gives BOTTOM_LEFT and angle=7 gives TOP_LEFT.
                pricetagRotation = when (array.getInt(R.styleable.MapPriceTagView_angle, 1)) {
                    2 -> PriceTagRotation.TOP_RIGHT
                    3 -> PriceTagRotation.BOTTOM_LEFT
                    4 -> PriceTagRotation.BOTTOM_RIGHT
                    else -> PriceTagRotation.TOP_LEFT
                }
            } finally {
                // A TypedArray must be recycled after use; the finally block does this even if
                // reading an attribute throws.
                array.recycle()
            }
        }

        //Inflate Xml-Layout
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot is true, so the inflated root becomes this view's first child, which
        // getChildAt(0) relies on below.
        inflater.inflate(R.layout.pricetag, this, true)

        // These casts assume the pricetag layout's root is a LinearLayout holding the text at
        // index 0 and the image at index 1; any other structure throws ClassCastException.
        pricetagLayout = getChildAt(0) as LinearLayout
        textView = pricetagLayout.getChildAt(0) as TextView
        imageView = pricetagLayout.getChildAt(1) as ScaleableImageButton

        // Set on click listener directly on highlight button
        imageView.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                val location: IntArray = IntArray(2)
                imageView.getLocationInWindow(location)

                priceTagListener?.let {
                    // Reports the icon center: location (100, 40) with a 48x48 icon gives (124.0,
                    // 64.0); the half sizes use integer division, so a width of 49 still adds 24.
                    it.onPriceTagClicked(location[0].toFloat() + imageView.measuredWidth / 2, location[1].toFloat() + imageView.measuredHeight / 2)
                }
            }
        })

        // Shows the XML label, or nothing when the attribute was absent.
        textView.text = label
        linelength = resources.getDimensionPixelSize(R.dimen.pricetag_line_length)
        paint.setStrokeWidth(
            resources.getDimensionPixelSize(R.dimen.pricetag_line_width).toFloat()
        )

        // Both calls make the new text and stroke width take effect on the next measure and draw.
        invalidate()
        requestLayout()
    }

    /**
     * Passing null removes the listener, after which icon clicks do nothing.
     */
    fun setPriceTagClickedListener(listener: PriceTagListener?) {
        this.priceTagListener = listener
    }

    /**
     * The Canvas is declared nullable here, so a null canvas is logged and drawing is skipped.
     */
    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            logDebug(TAG, "onDraw() -> Canvas null? Aborting....")
            return
        }
        // Draw the line in the according direction to show the button on the exterior side of the item icon
        canvas.drawLine(lineCoordinates.left, lineCoordinates.top, lineCoordinates.right, lineCoordinates.bottom, paint)
        // Children are drawn after onDraw returns, so the line ends up beneath the price tag.
        super.onDraw(canvas)
    }

    /**
     * Resolves a size against the parent's spec: EXACTLY takes the spec size, AT_MOST the smaller
     * of spec and desired size (desired 300, limit 250 gives 250), UNSPECIFIED the desired size.
     */
    private fun measureDimension(desiredSize: Int, measureSpec: Int): Int {
        var result: Int
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else {
            result = desiredSize
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(specSize, desiredSize)
            }
        }
        return result
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Measures the child again, capped at this view's own measured size so it cannot overflow
        // before being pinned to a corner.
        pricetagLayout.measure(
            MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST)
        )
        // Must run after the measure above, because the line's start point is derived from the
        // child's and icon's measured sizes.
        updateLineCoordinates()
        // Each branch places the child flush in its corner: a 200x120 view with a 150x40 child at
        // BOTTOM_RIGHT puts it at (50, 80, 200, 120).
        when (pricetagRotation) {
            PriceTagRotation.TOP_RIGHT ->
                pricetagLayout.layout(getMeasuredWidth() - pricetagLayout.getMeasuredWidth(), 0,
                    getMeasuredWidth(), pricetagLayout.getMeasuredHeight())
            PriceTagRotation.BOTTOM_RIGHT ->
                pricetagLayout.layout(getMeasuredWidth() - pricetagLayout.getMeasuredWidth(),
                    getMeasuredHeight() - pricetagLayout.getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight())
            PriceTagRotation.BOTTOM_LEFT ->
                pricetagLayout.layout(0, getMeasuredHeight() - pricetagLayout.getMeasuredHeight(),
                    pricetagLayout.getMeasuredWidth(), getMeasuredHeight())
            PriceTagRotation.TOP_LEFT ->
                pricetagLayout.layout(0, 0, pricetagLayout.getMeasuredWidth(), pricetagLayout.getMeasuredHeight())
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        pricetagLayout.measure(widthMeasureSpec, heightMeasureSpec)
        // The span is always taken at 45 degrees, which gives the same absolute x and y extent as
        // the other three diagonal angles.
        val rectF = calculateLineRect()
        val w = pricetagLayout.getMeasuredWidth().toFloat() + (((max(rectF.left, rectF.right)) - (min(rectF.left, rectF.right))) - (imageView.measuredWidth / 2)) + paddingStart + paddingEnd
        val h = pricetagLayout.getMeasuredHeight().toFloat() + (((max(rectF.bottom, rectF.top)) - (min(rectF.bottom, rectF.top))) - (imageView.measuredHeight / 2)) + paddingTop + paddingBottom

        setMeasuredDimension(measureDimension(w.toInt(), widthMeasureSpec),
            measureDimension(h.toInt(), heightMeasureSpec))
    }

    /**
     * Angles follow screen coordinates, where y grows downward, so each line runs toward the
     * opposite corner: 45 degrees goes down-right from TOP_LEFT and 225 degrees up-left from
     * BOTTOM_RIGHT.
     */
    private fun rotation(): Double {
        return when (pricetagRotation) {
            PriceTagRotation.TOP_RIGHT -> Math.toRadians(135.0)
            PriceTagRotation.BOTTOM_RIGHT -> Math.toRadians(225.0)
            PriceTagRotation.BOTTOM_LEFT -> Math.toRadians(315.0)
            PriceTagRotation.TOP_LEFT -> Math.toRadians(45.0)
        }
    }

    /**
     * The start point is the icon's center: right corners put the icon first in the child layout,
     * so x is the child's left edge plus half the icon; left corners put it last, so x is child
     * width minus half the icon, plus padding.
     */
    private fun updateLineCoordinates() {
        val rot = rotation().toFloat()

        var x: Int = 0
        var y: Int = 0

        when (pricetagRotation) {
            PriceTagRotation.TOP_RIGHT -> {
                x = getMeasuredWidth() - pricetagLayout.measuredWidth + imageView.measuredWidth / 2
                y = imageView.measuredHeight / 2 + paddingTop + paddingBottom
            }
            PriceTagRotation.BOTTOM_RIGHT -> {
                x = getMeasuredWidth() - pricetagLayout.measuredWidth + imageView.measuredWidth / 2
                y = getMeasuredHeight() - imageView.measuredHeight / 2
            }
            PriceTagRotation.BOTTOM_LEFT -> {
                x = pricetagLayout.measuredWidth - (imageView.measuredWidth / 2) + paddingStart + paddingEnd
                y = getMeasuredHeight() - imageView.measuredHeight / 2
            }
            PriceTagRotation.TOP_LEFT -> {
                x = pricetagLayout.measuredWidth - (imageView.measuredWidth / 2) + paddingStart + paddingEnd
                y = imageView.measuredHeight / 2 + paddingTop + paddingBottom
            }
        }

        val x0 = x.toFloat()
        val y0 = y.toFloat()
        // TOP_LEFT with child 150, icon 48, no padding and length 40 starts at (126, 24) and ends
        // near (154.28, 52.28).
        val x1 = x0 + linelength.toFloat() * cos(rot)
        val y1 = y0 + linelength.toFloat() * sin(rot)
        lineCoordinates = RectF(x0, y0, x1, y1)
    }

    /**
     * Computes the line's span from the origin for measuring only; its position plays no part.
     */
    private fun calculateLineRect() : RectF {
        val rot = Math.toRadians(45.0).toFloat()
        val x0 = 0f
        val y0 = 0f
        val x1 = x0 + linelength.toFloat() * cos(rot)
        val y1 = y0 + linelength.toFloat() * sin(rot)
        return RectF(x0, y0, x1, y1)
    }

    /**
     * Requires initialize to have run, since it touches the lateinit children; the label is
     * updated for every state, but the none state and the else branch leave visibility and icons
     * as they were.
     */
    fun setPriceTagData(rot: PriceTagRotation, formattedPrice: String, newState: IAPState, screenType: ScreenType) {
        // Changing the rotation value requires us to re-draw a lot to make sure we re-layout
        // the contents in the right places.
        pricetagRotation = rot
        label = formattedPrice
        textView.text = formattedPrice
        when (newState) {
            IAPState.none -> {
            }
            IAPState.locked -> {
                // Only this branch can make the text VISIBLE, and only on a tablet; the other
                // handled states hide it.
                textView.setVisibility(if (screenType == ScreenType.TABLET)  View.VISIBLE else  View.GONE)
                imageView.setBackground(ContextCompat.getDrawable(context, R.drawable.map_pricetag_background))
                imageView.setImageResource(R.drawable.plus_micro_icon)
            }
            IAPState.unlocked -> {
                textView.setVisibility(View.GONE)
                imageView.setBackground(ContextCompat.getDrawable(context, R.drawable.map_checkbox_background))
                imageView.setImageResource(R.drawable.owned_icon)
            }
            IAPState.redeemable -> {
                textView.setVisibility(View.GONE)
                imageView.setBackground(ContextCompat.getDrawable(context, R.drawable.map_redeem_update_background))
                imageView.setImageResource(R.drawable.plus_micro_icon)
            }
            IAPState.needsupdate -> {
                textView.setVisibility(View.GONE)
                imageView.setBackground(ContextCompat.getDrawable(context, R.drawable.map_redeem_update_background))
                imageView.setImageResource(R.drawable.update_small_icon)
            }
            else -> {
            }
        }

        // Empty layout and add elements in the appropriate order
        if (pricetagLayout.getChildCount() > 0) {pricetagLayout.removeAllViews()}
        // The icon goes on the corner side of the row, matching the start point
        // updateLineCoordinates computes for each corner.
        if (pricetagRotation == PriceTagRotation.TOP_RIGHT || pricetagRotation == PriceTagRotation.BOTTOM_RIGHT) {
            // The image keeps its LinearLayout params across removeAllViews, and addView without
            // params reuses them, so the margins set here apply.
            val lp: LinearLayout.LayoutParams = imageView.getLayoutParams() as LinearLayout.LayoutParams
            // The margin set on the other side earlier is cleared, so after a rotation change only
            // one margin applies.
            lp.marginEnd = resources.getDimensionPixelSize(R.dimen.pricetag_view_margin)
            lp.marginStart = 0
            pricetagLayout.addView(imageView)
            pricetagLayout.addView(textView)
        } else {
            val lp: LinearLayout.LayoutParams = imageView.getLayoutParams() as LinearLayout.LayoutParams
            lp.marginStart = resources.getDimensionPixelSize(R.dimen.pricetag_view_margin)
            lp.marginEnd = 0
            pricetagLayout.addView(textView)
            pricetagLayout.addView(imageView)
        }

        // Clear the view gravity; the layout is positioned in onLayout
        val child: FrameLayout.LayoutParams = pricetagLayout.getLayoutParams() as FrameLayout.LayoutParams
        when (pricetagRotation) {
            PriceTagRotation.TOP_RIGHT -> {
                child.gravity = Gravity.NO_GRAVITY
            }
            PriceTagRotation.BOTTOM_RIGHT -> {
                child.gravity = Gravity.NO_GRAVITY
            }
            PriceTagRotation.BOTTOM_LEFT -> {
                child.gravity = Gravity.NO_GRAVITY
            }
            PriceTagRotation.TOP_LEFT -> {
                child.gravity = Gravity.NO_GRAVITY
            }
        }

        // Make sure all views take proper dimensions
        textView.invalidate()
        textView.requestLayout()
        imageView.invalidate()
        imageView.requestLayout()
        pricetagLayout.invalidate()
        pricetagLayout.requestLayout()
    }

    companion object {
        /**
         * Simple class name used as the log tag in onDraw.
         */
        val TAG = MapPriceTagView::class.java.simpleName
    }
}
