package com.renratia.lifeshop.shop.views

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.renratia.lifeshop.R
import kotlin.random.Random

/**
 * Parental lock over the activity's content frame: a multiplication a grown-up answers by tapping
 * one of three numbers. The callback gets true for the right answer, false for a wrong one or a
 * close.
 */
class ParentalLockDialog(val activity: Activity) {

    @SuppressLint("InflateParams", "SetTextI18n")
    fun show(callback: (Boolean) -> Unit) {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        val root = activity.layoutInflater.inflate(R.layout.parental_lock_dialog, content, false)
        // Factors run from 3 to 9 because the upper bound is exclusive, so products run from 9 to
        // 81.
        val a = Random.nextInt(3, 10)
        val b = Random.nextInt(3, 10)
        root.findViewById<TextView>(R.id.parental_lock_question).text = activity.getString(R.string.parental_lock_question, a, b)
        // The right answer and two near misses, in random order.
        val answers = listOf(a * b, a * b + a, a * b - b).shuffled()
        // Removes the lock before the callback runs, whichever button was tapped.
        val answer = { ok: Boolean ->
            content.removeView(root)
            callback(ok)
        }
        listOf(R.id.parental_lock_answer_1, R.id.parental_lock_answer_2, R.id.parental_lock_answer_3).forEachIndexed { i, id ->
            root.findViewById<Button>(id).run {
                text = answers[i].toString()
                // Compares values, not slots. The three values never coincide because a and b are
                // at least 3; for example, a=4 and b=7 give 28, 32 and 21.
                setOnClickListener { answer(answers[i] == a * b) }
            }
        }
        // Closing counts as a wrong answer, so the caller gets false either way.
        root.findViewById<View>(R.id.parental_lock_close).setOnClickListener { answer(false) }
        content.addView(root)
    }
}
