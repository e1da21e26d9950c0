/*
 * A TextView drawn as a rounded sign, with a filled background, a border and four circular nails,
 * whose text gets a coloured outline. initialize reads the XML attributes into the paints,
 * onMeasure sizes the sign and nail rectangles, and onDraw paints the shapes and then runs
 * TextView's own text drawing twice. Between those two passes it switches the text colour and
 * paint style. freeze() and unfreeze() bracket those passes, stopping layout and invalidate
 * requests and pinning compound padding. Once a listener is set, touches scale the view up on
 * press and back on release, and the click is reported only after the release animation ends.
 */
package com.renratia.lifeshop.shop.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.TextView

import com.renratia.lifeshop.R
import com.renratia.lifeshop.utils.logDebug

/**
 * Implements OnTouchListener so it can register itself as its own touch handler in
 * setMapSignViewListener.
 */
class MapSignView : TextView, View.OnTouchListener {

    /**
     * Colour state lists are kept, but only their defaultColor reaches the paints, so pressed or
     * disabled states do not change the sign's colours.
     */
    var backgroundColor: ColorStateList = ColorStateList.valueOf(Color.parseColor("#FF0000"))
    var strokeColor: ColorStateList = ColorStateList.valueOf(Color.parseColor("#00FF00"))
    var strokeWidth: Int = 0
    var cornerRadius: Float = 0f
    /**
     * Pressed scale factor: 1.15 grows the view by 15% about its centre.
     */
    var scaleTo = 1.15f
    val scaleDuration = 150L
    var nailInset = 6.0f
    /**
     * onMeasure overwrites right and bottom, so the sign's background and border cover the whole
     * measured view.
     */
    var rect = RectF(0f, 0f, 0f, 0f)
    /**
     * onMeasure resets all four edges, and each corner of this rectangle is the centre of one
     * nail.
     */
    var nailRect = RectF(nailInset, nailInset, nailInset, nailInset)
    var nailRadius = 4.0f

    var strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.RED
        isAntiAlias = true
    }

    var strokeText = TextPaint(strokePaint).apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    var nailStrokePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.RED
        isAntiAlias = true
    }

    var backgroundPaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.YELLOW
        isAntiAlias = true
    }

    /**
     * Captured from the text paint in initialize, before onDraw starts rewriting that paint.
     */
    var regularStroke = 0f
    /**
     * The normal text colour, which onDraw restores after the outline pass has swapped in
     * strokeColor.
     */
    var regularColor = 0
    private val whitePaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.WHITE
        isAntiAlias = true
    }

    /**
     * After freeze() it holds start, end, top and bottom in that order, and the padding getters
     * index into it by those positions.
     */
    private var compoundPadding: IntArray = IntArray(1) { 0 }

    private var listener: MapSignViewListener? = null
    var interpolator: OvershootInterpolator? = null
    /**
     * Set once a gesture leaves the view or is released, so the shrink animation and click run at
     * most once per press.
     */
    private var isOutside = false
    /**
     * While true, layout requests, invalidations and padding lookups are pinned.
     */
    private var frozen = false
    var textBounds = Rect()

    companion object {
        private val TAG = MapSignView::class.java.simpleName
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs, defStyleAttr, 0)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }

    /**
     * Attribute dimensions are read as whole pixels, with pixel fallbacks of 4 for stroke, 20 for
     * nail inset and 6 for nail radius. The paints are then set up from the fields, whether or not
     * attrs were given.
     */
    private fun initialize(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        attrs?.let {
            val styledAttributes = context.theme.obtainStyledAttributes(attrs, R.styleable.MapSignView, defStyleAttr, defStyleRes)
            try {
                // The fallbacks are the fields' initial values, which a view built without attrs
                // keeps.
                backgroundColor = styledAttributes.getColorStateList(R.styleable.MapSignView_mapBackgroundColor) ?: backgroundColor
                strokeColor = styledAttributes.getColorStateList(R.styleable.MapSignView_mapStrokeColor) ?: strokeColor
                strokeWidth = styledAttributes.getDimensionPixelSize(R.styleable.MapSignView_mapStrokeWidth, 4)
                cornerRadius = styledAttributes.getDimensionPixelSize(R.styleable.MapSignView_mapCornerRadius, 0).toFloat()
                nailInset = styledAttributes.getDimensionPixelSize(R.styleable.MapSignView_mapNailInset, 20).toFloat()
                nailRadius = styledAttributes.getDimensionPixelSize(R.styleable.MapSignView_mapNailRadius, 6).toFloat()
            } finally {
                styledAttributes.recycle()
            }
            setWillNotDraw(false) // To enable onDraw
        }
        isAllCaps = true
        strokePaint.color = strokeColor.defaultColor
        strokePaint.strokeWidth = strokeWidth.toFloat()
        nailStrokePaint.color = strokeColor.defaultColor
        // Nail outlines are half the border width, so a 4 px border gives 2 px nail rings.
        nailStrokePaint.strokeWidth = strokeWidth * 0.5f
        strokeText.textSize = textSize
        strokeText.color = strokeColor.defaultColor
        strokeText.baselineShift = paint.baselineShift
        strokeText.bgColor = paint.bgColor
        strokeText.density = paint.density
        strokeText.drawableState = paint.drawableState
        strokeText.linkColor = paint.linkColor
        strokeText.strokeWidth = strokeWidth.toFloat()
        backgroundPaint.color = backgroundColor.defaultColor
        backgroundPaint.strokeWidth = 1f
        regularStroke = paint.strokeWidth
        // Read from the colours already applied by TextView's own constructor, so an XML textColor
        // is respected.
        regularColor = textColors.defaultColor

        logDebug(
            TAG,
            "Initializing MapSignView with bgcolor: $backgroundColor, stroke color: $strokeColor, width: $strokeWidth, radius: $cornerRadius"
        )
    }

    /**
     * For a measured 200x100 view with a 20 px inset, nailRect becomes left 20, top 20, right 180,
     * bottom 80, which puts the nails at (20,20), (180,20), (20,80) and (180,80).
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        rect.right = measuredWidth.toFloat()
        rect.bottom = measuredHeight.toFloat()
        nailRect.top = nailInset
        nailRect.left = nailInset
        nailRect.right = (measuredWidth.toFloat() - nailInset)
        nailRect.bottom = measuredHeight.toFloat() - nailInset
    }

    /**
     * Passing null drops the interpolator, so the animations fall back to their default
     * interpolator. The touch listener registered by an earlier non-null call stays attached.
     */
    fun setMapSignViewListener(listener: MapSignViewListener?) {
        this.listener = listener
        listener?.let {
            interpolator = OvershootInterpolator(1.2f)
            setOnTouchListener(this)
        } ?: run { interpolator = null }
    }

    fun freeze() {
        // The array is filled before frozen is set, so these getters still return TextView's live
        // values at this point.
        compoundPadding = intArrayOf(
            compoundPaddingStart,
            compoundPaddingEnd,
            compoundPaddingTop,
            compoundPaddingBottom
        )
        frozen = true
    }

    fun unfreeze() {
        frozen = false
    }

    /**
     * While frozen, calls such as those made by setTextColor in onDraw are dropped, so changing
     * colour mid-draw does not schedule another layout.
     */
    override fun requestLayout() {
        if (!frozen) {
            super.requestLayout()
        }
    }

    /**
     * This and the other invalidate overrides below drop redraw requests while frozen, so the
     * colour swaps in onDraw do not queue an endless chain of redraws.
     */
    override fun postInvalidate() {
        if (!frozen) {
            super.postInvalidate()
        }
    }

    override fun postInvalidate(left: Int, top: Int, right: Int, bottom: Int) {
        if (!frozen) {
            super.postInvalidate(left, top, right, bottom)
        }
    }

    override fun invalidate(dirty: Rect?) {
        if (!frozen) {
            super.invalidate(dirty)
        }
    }

    override fun invalidate(l: Int, t: Int, r: Int, b: Int) {
        if (!frozen) {
            super.invalidate(l, t, r, b)
        }
    }

    override fun invalidate() {
        if (!frozen) {
            super.invalidate()
        }
    }

    override fun postInvalidateDelayed(delayMilliseconds: Long) {
        if (!frozen) {
            super.postInvalidateDelayed(delayMilliseconds)
        }
    }

    override fun postInvalidateDelayed(
        delayMilliseconds: Long,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        if (!frozen) {
            super.postInvalidateDelayed(delayMilliseconds, left, top, right, bottom)
        }
    }

    override fun getCompoundPaddingLeft(): Int {
        // Left reuses the start value and right reuses the end value (swapped in a right-to-left
        // layout), so while frozen both follow the order captured in freeze().
        return if (!frozen) super.getCompoundPaddingLeft() else compoundPadding[if (layoutDirection == LAYOUT_DIRECTION_RTL) 1 else 0]
    }

    override fun getCompoundPaddingEnd(): Int {
        // While frozen these return the values captured in freeze(), so both text passes lay out
        // the text at identical offsets.
        return if (!frozen) super.getCompoundPaddingEnd() else compoundPadding[1]
    }

    override fun getCompoundPaddingStart(): Int {
        return if (!frozen) super.getCompoundPaddingStart() else compoundPadding[0]
    }

    override fun getCompoundPaddingRight(): Int {
        return if (!frozen) super.getCompoundPaddingRight() else compoundPadding[if (layoutDirection == LAYOUT_DIRECTION_RTL) 0 else 1]
    }

    override fun getCompoundPaddingTop(): Int {
        return if (!frozen) super.getCompoundPaddingTop() else compoundPadding[2]
    }

    override fun getCompoundPaddingBottom(): Int {
        return if (!frozen) super.getCompoundPaddingBottom() else compoundPadding[3]
    }

    /**
     * Drawing order matters: background fill, then border, then the nails, then the two text
     * passes. Each later layer paints over the earlier ones.
     */
    override fun onDraw(canvas: Canvas?) {
        canvas?.let {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, backgroundPaint)
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint)
            // Each nail is a white disc with an outline ring drawn on top of it.
            canvas.drawCircle(nailRect.left, nailRect.top, nailRadius, whitePaint)
            canvas.drawCircle(nailRect.left, nailRect.top, nailRadius, nailStrokePaint)
            canvas.drawCircle(nailRect.right, nailRect.top, nailRadius, whitePaint)
            canvas.drawCircle(nailRect.right, nailRect.top, nailRadius, nailStrokePaint)
            canvas.drawCircle(nailRect.left, nailRect.bottom, nailRadius, whitePaint)
            canvas.drawCircle(nailRect.left, nailRect.bottom, nailRadius, nailStrokePaint)
            canvas.drawCircle(nailRect.right, nailRect.bottom, nailRadius, whitePaint)
            canvas.drawCircle(nailRect.right, nailRect.bottom, nailRadius, nailStrokePaint)

            // Keep layout and padding fixed while the text is drawn twice: stroked outline, then fill
            freeze()

            // setTextColor would normally trigger a relayout and an invalidate, and the frozen
            // state turns both into no-ops here.
            setTextColor(strokeColor)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth.toFloat()
            paint.color = strokeColor.defaultColor

            // First pass: the glyphs are stroked at full strokeWidth in strokeColor.
            super.onDraw(it)

            // The text colour is restored before the fill pass. paint.color is then set explicitly
            // from textColors because the paint still holds strokeColor.
            setTextColor(regularColor)
            paint.color = textColors.defaultColor
            paint.strokeWidth = 1f
            paint.style = Paint.Style.FILL

            // The fill pass covers the inner half of the outline stroke, so roughly strokeWidth /
            // 2 of outline stays visible around each glyph.
            super.onDraw(it)

            // Dropped invalidations are not replayed, so changes made while frozen show only on a
            // later redraw.
            unfreeze()
        } ?: run {
            return
        }
    }

    private fun handleClick(x: Float, y: Float) {
        listener?.onMapSignViewClick(x, y)
    }

    /**
     * Reverses the press scale, from scaleTo back to 1.0 about the centre. When fireEvent is true,
     * the given coordinates go to the listener once the animation finishes.
     */
    private fun animateUp(v: View?, fireEvent: Boolean = false, x: Float = 0f, y: Float = 0f) {
        var animationListener: Animation.AnimationListener? = null
        if (fireEvent) {
            animationListener = object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) {
                }

                override fun onAnimationEnd(p0: Animation?) {
                    // The click is delivered only after the release animation completes, so it
                    // lags the finger lift by about 100 ms.
                    handleClick(x, y)
                }

                override fun onAnimationRepeat(p0: Animation?) {
                }
            }
        }
        v?.let {
            val anim =
                ScaleAnimation(scaleTo, 1.0f, scaleTo, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            // The release lasts 100 ms, shorter than the 150 ms press animation.
            anim.duration = 100
            // fillAfter keeps the end scale applied after the animation finishes.
            anim.fillAfter = true
            anim.interpolator = interpolator ?: anim.interpolator
            anim.setAnimationListener(animationListener)
            v.startAnimation(anim)
        } ?: run {
            return
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // Each new press re-arms the gesture so that a later release can fire a click.
                isOutside = false

                v?.let {
                    val anim =
                        ScaleAnimation(1.0f, scaleTo, 1.0f, scaleTo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                    anim.duration = scaleDuration
                    anim.fillAfter = true
                    anim.interpolator = interpolator ?: anim.interpolator
                    v.startAnimation(anim)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isOutside) {
                    v?.let {
                        // The event coordinates are local to the view, so leaving its width and
                        // height bounds cancels the press visually without a click.
                        if (event.x < 0 || event.x > v.width || event.y < 0 || event.y > v.height) {
                            isOutside = true
                            animateUp(v)
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!isOutside) {
                    isOutside = true
                    // Raw coordinates are screen-relative, not view-relative, so the listener
                    // receives the touch position on screen.
                    animateUp(v, true, event.rawX, event.rawY)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancel shrinks the view back without firing a click and without changing
                // isOutside.
                animateUp(v)
            }
            MotionEvent.ACTION_OUTSIDE -> {
                isOutside = true
            }
        }

        // Consuming every event, ACTION_DOWN included, keeps the later MOVE and UP events of the
        // gesture coming to this listener.
        return true
    }
}
