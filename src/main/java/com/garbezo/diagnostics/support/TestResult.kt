package com.garbezo.diagnostics.support

import android.content.Context

import com.garbezo.diagnostics.R

/**
 * A test's result, with its text in the activity's language for the manager to show.
 */
class TestResult(activity: Context, result: ResultInterface) {
    interface ResultInterface {
        val textResId: Int
    }

    class Pass : ResultInterface {
        override val textResId = R.string.pass
    }

    class Fail : ResultInterface {
        override val textResId = R.string.fail
    }

    val localizedText = getLocalizedString(activity, result.textResId)
}
