package com.renratia.events

import androidx.appcompat.app.AlertDialog

/**
 * A dialog shown for Unity, with the Unity callback to send when a pause dismisses it.
 */
class PausableDialog(val dialog: AlertDialog, val callback: String)
