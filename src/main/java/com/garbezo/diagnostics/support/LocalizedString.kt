/*
 * Resolves a string resource in the context's current locale.
 */
package com.garbezo.diagnostics.support

import android.content.Context

fun getLocalizedString(context: Context, resId: Int): String = context.getString(resId)
