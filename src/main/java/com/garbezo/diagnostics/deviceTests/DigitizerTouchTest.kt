/*
 * Runs the tap digitizer check: execute shows prompts on a dark interface and registers volume and
 * tap callbacks with the test manager. A tap passes the test; volume up followed by volume down
 * fails it. Every outcome goes through finishTest, which unregisters the callbacks and clears the
 * prompts before reporting through testComplete. Unlike the swipe test, a pass or an abort is
 * reported with displayResult false.
 */
package com.garbezo.diagnostics.deviceTests

import androidx.appcompat.app.AppCompatActivity

import com.garbezo.diagnostics.R
import com.garbezo.diagnostics.activities.MainActivity
import com.garbezo.diagnostics.interfaces.TestListenerInterface
import com.garbezo.diagnostics.support.TestResult
import com.garbezo.diagnostics.support.getLocalizedString

class DigitizerTouchTest(activity: AppCompatActivity): BaseTest(activity) {
    override val inputFiles = hashMapOf("digitizer_touch_test.json" to "digitizer_touch")
    override val testName = "digitizer_touch"
    override val testDisplayName = getLocalizedString(activity, R.string.digitizerTouch)
    override val iOSTestClassName = "DigitizerTest"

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

        testManager?.setTopText(getLocalizedString(activity, R.string.tapScreen))
        testManager?.setBottomText(getLocalizedString(activity, R.string.pressVolumeUpDown))

        // These lambdas call back into this instance until finishTest replaces them with null.
        testManager?.setVolumeUpListener { ->volumeUpButtonPressed() }
        testManager?.setVolumeDownListener { ->volumeDownButtonPressed() }
        testManager?.setScreenTapListener { ->screenTapped() }



    }

    override fun abort(
        reason: TestResult.ResultInterface,
        buttonAction: TestListenerInterface.FinishTestButtonAction
    ) {
        // Aborts are reported without displaying the result.
        this.finishTest(TestResult(this.activity, reason), false, buttonAction)
    }

    override fun finishTest(
        result: TestResult,
        displayResult: Boolean,
        buttonAction: TestListenerInterface.FinishTestButtonAction
    ) {
        // Runs first so pending handler work is dropped before the manager hears the test is
        // complete.
        super.finishTest(result, displayResult, buttonAction)

        // Unregistering stops later presses or taps from calling finishTest a second time.
        testManager?.setVolumeUpListener(null)
        testManager?.setVolumeDownListener(null)
        testManager?.setScreenTapListener(null)

        testManager?.setTopText("")
        testManager?.setBottomText("")

        testManager?.testComplete(this, result, displayResult, buttonAction)
    }

    private fun volumeUpButtonPressed() {
        volumeUpPressed = true
    }

    private fun volumeDownButtonPressed() {
        // Fail needs volume up earlier in this run. Only this path displays the result.
        if (volumeUpPressed) {
            // For example, down, up, down fails at the second down, while down alone leaves the
            // test running.
            finishTest(TestResult(activity, TestResult.Fail()), true, TestListenerInterface.FinishTestButtonAction.FLASH)
        }
    }

    private fun screenTapped() {
        // A single tap passes at once, whatever volume keys were pressed.
        finishTest(TestResult(activity, TestResult.Pass()), false, TestListenerInterface.FinishTestButtonAction.FLASH)
    }

}
