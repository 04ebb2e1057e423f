/*
 * Shared base for device tests: it casts the hosting activity to the test manager, creates a
 * Handler on each execute, and clears that handler's pending work when a test finishes. abort
 * wraps the reason in a TestResult and routes it through finishTest, so subclasses that override
 * finishTest handle aborts the same way as normal results. prepareForRetest resets completion so
 * execute can run the test again.
 */
package com.garbezo.diagnostics.deviceTests

import android.content.ContentValues
import android.os.Handler
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.garbezo.diagnostics.interfaces.TestInterface
import com.garbezo.diagnostics.interfaces.TestListenerInterface
import com.garbezo.diagnostics.support.GarbezoConfig
import com.garbezo.diagnostics.support.TestResult

abstract class BaseTest(protected val activity: AppCompatActivity) : TestInterface {
    override var isComplete = false
    /**
     * Null when the activity does not implement the interface; the ?. calls made on it then do
     * nothing.
     */
    protected var testManager: TestListenerInterface? = activity as? TestListenerInterface

    /**
     * Stays null until execute runs, so finishTest before execute removes nothing.
     */
    private var handler: Handler? = null

    override var isRetest: Boolean = false
    final override var testStepName: String? = null
        private set
    override val inputFiles = hashMapOf("" to "")
    override val hardwareDependancies = arrayOf<GarbezoConfig.HardwareDependency>()

    override val permission: String
        get() = super.permission
    override val permissionDetail: String
        get() = super.permissionDetail
    override val permissionLabel: String
        get() = super.permissionLabel

    init {
        // The hosting activity is expected to act as the test manager
        if (testManager == null) {
            Log.e(ContentValues.TAG, "Test parent must implement TestListenerInterface")
        }
    }

    override fun execute() {
        // A new Handler replaces any earlier one on each run and binds to the calling thread's
        // Looper.
        handler = Handler()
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
        // Passing null removes every pending callback and message posted to this handler.
        handler?.removeCallbacksAndMessages(null)
    }

    override fun finishTestStep(
        testStepName: String,
        resultsString: String,
        result: TestResult,
        displayResult: Boolean
    ) {
    }

    /**
     * testStepName is ignored, and nothing in this class sets isRetest back to false.
     */
    override fun prepareForRetest(testStepName: String?) {
        this.isRetest = true
        this.isComplete = false
    }
}
