/*
 * Runnable that sets the wrapped button's alpha to the stored value when run.
 */
package com.garbezo.diagnostics.activities

import android.widget.Button

internal class FlashButtonRunnable (private val button: Button, private val alpha: Float): Runnable {
    override fun run() {
        this.button.alpha = alpha
    }
}
