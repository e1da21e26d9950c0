/*
 * Forwards Android low-memory and critical trim-memory callbacks to the Unity player that
 * subclasses hold.
 */
package com.renratia.activity

import androidx.appcompat.app.AppCompatActivity

import com.unity3d.player.UnityPlayer

open class RenraTiaBaseActivity : AppCompatActivity() {
    /**
     * Subclasses must assign this before any memory callback arrives, or accessing it throws.
     */
    protected lateinit var mUnityPlayer: UnityPlayer

    override fun onLowMemory() {
        super.onLowMemory()
        mUnityPlayer.lowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        when {
            level == TRIM_MEMORY_RUNNING_CRITICAL -> {
                mUnityPlayer.lowMemory()
            }
        }
    }
}
