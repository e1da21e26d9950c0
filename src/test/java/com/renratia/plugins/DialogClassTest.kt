/*
 * Robolectric test of DialogClass.DoSmth: it calls DoSmth with a fresh Activity, then reads back
 * the latest AlertDialog, its ImageView's decoded bitmap and its positive button.
 */
package com.renratia.plugins

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import com.gardavex.DialogClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** com.gardavex.DialogClass as the host calls it: a dialog showing the asset image.bin, closed by its button. */
@RunWith(RobolectricTestRunner::class)
class DialogClassTest {
    @Test
    fun doSmthShowsTheImageDialog() {
        DialogClass.DoSmth(Robolectric.buildActivity(Activity::class.java).setup().get())
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val image = (shadowOf(dialog).view as ImageView).drawable as BitmapDrawable
        assertEquals(64, image.bitmap.width)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The dismissal is expected to finish only after the main looper runs its queued work, so
        // the looper is idled before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }
}
