/*
 * Forwards each click to the optional callback; a null callback makes clicks do nothing.
 */
package com.garbezo.diagnostics.activities

import android.view.View

internal class ScreenTapClickListener (private var listener: (() -> Unit)?): View.OnClickListener {
    override fun onClick(view: View) {
        this.listener?.invoke()
    }
}
