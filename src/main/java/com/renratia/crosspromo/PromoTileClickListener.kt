package com.renratia.crosspromo

import android.view.View

import com.renratia.utils.UnityMessenger

/**
 * A tap on the promo tile: tells Unity, then takes no more taps until Unity enables the GUI again.
 */
class PromoTileClickListener(private val promoTile: PromoTile) : View.OnClickListener {
    override fun onClick(v: View) {
        // The method-name constant tells Unity which tile was tapped, so the message carries no
        // argument.
        if (promoTile.takeTap()) {
            UnityMessenger.sendMessage(UnityMessenger.GO_CONTROLLER, UnityMessenger.CONTROLLER_ON_PROMO_TAP, "")
        }
    }
}
