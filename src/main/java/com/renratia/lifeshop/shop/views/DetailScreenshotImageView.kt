/*
 * Image view that first paints a rounded rectangle in a solid colour over its measured bounds,
 * then draws its image on top only when enabled. setBackgroundStyle sets the corner radius and
 * colour and requests a redraw. setShouldDrawImage only stores the flag, so the change appears on
 * the next draw. The regular background is cleared at construction, so the painted rectangle is
 * the only backdrop.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class DetailScreenshotImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    companion object {
        val TAG = DetailScreenshotImageView::class.java.simpleName
    }

    /**
     * White until setBackgroundStyle changes it; anti-aliasing smooths the rounded corners.
     */
    private var bgPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
        color = Color.WHITE
    }

    /**
     * Reused on every draw so onDraw allocates nothing.
     */
    private val rect = RectF()
    /**
     * Zero gives square corners until a radius is set.
     */
    private var radius: Float = 0f
    /**
     * The image stays hidden until it is enabled.
     */
    private var shouldDrawImage: Boolean = false

    init {
        // Resource 0 removes any background, including one set in XML, so it cannot show around
        // the rounded corners.
        setBackgroundResource(0)
    }

    fun setBackgroundStyle(radius: Int, color: Int) {
        // The same value is used for both the x and y corner radii.
        this.radius = radius.toFloat()
        bgPaint.color = color
        invalidate()
    }

    fun setShouldDrawImage(shouldDraw: Boolean) {
        // No invalidate here, unlike setBackgroundStyle.
        shouldDrawImage = shouldDraw
    }

    override fun onDraw(canvas: Canvas?) {
        // With a null canvas nothing is drawn, not even the background.
        if (canvas == null) return

        rect.left = 0f
        rect.top = 0f
        // The rectangle spans from the origin to the measured size; a 300 by 200 view gives (0, 0,
        // 300, 200).
        rect.right = measuredWidth.toFloat()
        rect.bottom = measuredHeight.toFloat()

        canvas.drawRoundRect(rect, radius, radius, bgPaint)

        if (shouldDrawImage) {
            // The drawable is drawn over the rectangle, and nothing here clips it to the rounded
            // corners.
            super.onDraw(canvas)
        }
    }

}
