package com.garbezo.diagnostics.interfaces

import com.garbezo.diagnostics.activities.MainActivity
import com.garbezo.diagnostics.support.TestResult

/**
 * The test manager: the activity that runs the tests and gives them the screen and the keys.
 */
interface TestListenerInterface {
    enum class FinishTestButtonAction {
        FLASH
    }

    fun setInterfaceColor(color: MainActivity.InterfaceColor)
    fun setTopText(text: String)
    fun setBottomText(text: String)

    // Each listener is set with a lambda and detached with null.
    fun setVolumeUpListener(listener: (() -> Unit)?)
    fun setVolumeDownListener(listener: (() -> Unit)?)
    fun setScreenFlingListener(listener: (() -> Unit)?)
    fun setScreenTapListener(listener: (() -> Unit)?)

    fun testComplete(
        test: TestInterface,
        result: TestResult,
        displayResult: Boolean,
        buttonAction: FinishTestButtonAction
    )
}
