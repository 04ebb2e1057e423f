/*
 * Runs the swipe digitizer check: execute shows prompts on a dark interface and registers volume
 * and fling callbacks with the test manager. A fling passes the test; volume up followed by volume
 * down fails it. Both outcomes, and abort, go through finishTest, which unregisters the callbacks
 * and clears the prompts before reporting through testComplete with the result displayed.
 */
package com.garbezo.diagnostics.deviceTests

import androidx.appcompat.app.AppCompatActivity

import com.garbezo.diagnostics.R
import com.garbezo.diagnostics.activities.MainActivity
import com.garbezo.diagnostics.interfaces.TestListenerInterface
import com.garbezo.diagnostics.support.TestResult
import com.garbezo.diagnostics.support.getLocalizedString

class DigitizerSwipeTest(activity: AppCompatActivity): BaseTest(activity) {
    override val inputFiles = hashMapOf("digitizer_test.json" to "digitizer")
    override val testName = "digitizer"
    override val testDisplayName = getLocalizedString(activity, R.string.digitizer)
    override val iOSTestClassName = "SwipeDigitizerTest"

    /**
     * Volume down reads this flag to decide whether to fail the test.
     */
    private var volumeUpPressed = false

    override fun execute() {
        super.execute()

        // Returns after super.execute has already made a fresh handler, leaving callbacks and
        // prompts untouched.
        if (isComplete) {
            return
        }
        volumeUpPressed = false // each run needs its own volume up before volume down

        testManager?.setInterfaceColor(MainActivity.InterfaceColor.Dark)

        testManager?.setTopText(getLocalizedString(activity, R.string.swipeScreen))
        testManager?.setBottomText(getLocalizedString(activity, R.string.pressVolumeUpDown))

        // These lambdas call back into this instance until finishTest replaces them with null.
        testManager?.setVolumeUpListener { ->volumeUpButtonPressed() }
        testManager?.setVolumeDownListener { ->volumeDownButtonPressed() }
        testManager?.setScreenFlingListener { ->screenFlung() }

    }

    override fun abort(
        reason: TestResult.ResultInterface,
        buttonAction: TestListenerInterface.FinishTestButtonAction
    ) {
        this.finishTest(TestResult(this.activity, reason), true, buttonAction)
    }

    override fun finishTest(
        result: TestResult,
        displayResult: Boolean,
        buttonAction: TestListenerInterface.FinishTestButtonAction
    ) {
        // Runs first so pending handler work is dropped before the manager hears the test is
        // complete.
        super.finishTest(result, displayResult, buttonAction)

        // Unregistering stops later presses or flings from calling finishTest a second time.
        testManager?.setVolumeUpListener(null)
        testManager?.setVolumeDownListener(null)
        testManager?.setScreenFlingListener(null)

        testManager?.setTopText("")
        testManager?.setBottomText("")

        // Reports last, once the callbacks and prompt texts are cleared.
        testManager?.testComplete(this, result, displayResult, buttonAction)
    }

    private fun volumeUpButtonPressed() {
        volumeUpPressed = true
    }

    private fun volumeDownButtonPressed() {
        // Fail needs volume up earlier in this run. Volume down alone does nothing.
        if (volumeUpPressed) {
            // For example, down, up, down fails at the second down; a lone down or up, down in
            // another run does not count.
            finishTest(TestResult(activity, TestResult.Fail()), true, TestListenerInterface.FinishTestButtonAction.FLASH)
        }
    }

    private fun screenFlung() {
        // A fling passes at once, whatever volume keys were pressed.
        finishTest(TestResult(activity, TestResult.Pass()), true, TestListenerInterface.FinishTestButtonAction.FLASH)
    }

}
