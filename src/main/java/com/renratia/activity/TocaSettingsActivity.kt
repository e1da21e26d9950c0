/*
 * Builds a read-only text summary from the launching intent's extras and wires an optional button
 * that opens the parents' link in a viewer. A missing or malformed settings JSON only drops the
 * settings lines; the versions and modes lines are always added.
 */
package com.renratia.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

import com.renratia.Logging
import com.renratia.R
import com.renratia.tracking.SessionTrackedActivity

import org.json.JSONException
import org.json.JSONObject

/**
 * The settings screen Unity opens through NativeBridge.ShowSettings: lists the entries of the
 * settings JSON, the versions and the modes it is handed, and opens the parents' link. Back closes it.
 */
class TocaSettingsActivity : AppCompatActivity(), SessionTrackedActivity {
    private val TAG = TocaSettingsActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toca_settings)

        val lines = mutableListOf<String>()
        try {
            // A missing extra parses as "{}", which adds no lines.
            val settings = JSONObject(intent.getStringExtra("com.renratia.settings.json") ?: "{}")
            // One "key: value" line per top-level key, in the order JSONObject.keys() returns
            // them.
            settings.keys().forEach { key -> lines.add("$key: ${settings.get(key)}") }
        } catch (e: JSONException) {
            // Any lines added before the parse error are kept, and the screen still shows the
            // versions and modes.
            Logging.logErrorWithException(TAG, "Settings are not a JSON object", e)
        }
        lines.add(getString(R.string.toca_settings_versions, intent.getStringExtra("growtoolVersion"), intent.getStringExtra("sdk")))
        lines.add(getString(R.string.toca_settings_modes, intent.getStringExtra("crosspromoMode"), intent.getStringExtra("analyticsMode")))
        findViewById<TextView>(R.id.toca_settings_text).text = lines.joinToString("\n")

        val parentsUrl = intent.getStringExtra("parentsUrl")
        val parentsButton = findViewById<Button>(R.id.toca_settings_parents)
        // Both a missing extra and an empty or blank one hide the button entirely.
        if (parentsUrl.isNullOrBlank()) {
            parentsButton.visibility = View.GONE
        } else {
            parentsButton.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(parentsUrl))) }
        }
    }
}
