package com.renratia.lifeshop.shop

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renratia.lifeshop.R
import com.renratia.lifeshop.shop.views.MapPriceTagView
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class TmpShotTest {
    @Test
    fun shot() {
        val s = ShopTestSupport(); s.setUp()
        val shop = s.openShop("MOCK", "Bop City").get()
        s.waitForMapAndRows(shop)
        val end = System.currentTimeMillis() + 2500; s.waitUntil("x") { System.currentTimeMillis() > end }
        fun snap(n: String) { val v = shop.window.decorView; View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }.get(v).let { ai -> ai.javaClass.getDeclaredField("mDrawingTime").apply { isAccessible = true }.setLong(ai, android.os.SystemClock.uptimeMillis()) }; val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888); v.draw(Canvas(b)); b.compress(Bitmap.CompressFormat.PNG, 100, FileOutputStream(File("/tmp/$n.png"))) }
        val cv = shop.findViewById<View>(R.id.shop_curtain); System.err.println("ANIM ended=" + cv.animation.hasEnded() + " started=" + cv.animation.hasStarted() + " start=" + cv.animation.startTime + " drawingTime=" + cv.drawingTime + " uptime=" + android.os.SystemClock.uptimeMillis()); System.err.println("CURTAIN " + shop.findViewById<View>(R.id.shop_curtain).visibility + " anim=" + shop.findViewById<View>(R.id.shop_curtain).animation + " map=" + shop.findViewById<View>(R.id.shop_map).visibility+" w="+shop.window.decorView.width); snap("shop_map"); 
        val row = shop.findViewById<ViewGroup>(R.id.shop_container).getChildAt(1).findViewById<RecyclerView>(R.id.shop_category_list)
        row.getChildAt(0).performClick()
        val end2 = System.currentTimeMillis() + 3000; s.waitUntil("x") { System.currentTimeMillis() > end2 }
        snap("shop_details")
        s.tearDown()
    }
}
