/*
 * Defines the contract that each diagnostic test fulfils for the manager. The manager calls
 * execute, and the test reports back through finishTest, finishTestStep or abort. To run a
 * finished test again, call prepareForRetest and then execute.
 */
package com.garbezo.diagnostics.interfaces

import com.garbezo.diagnostics.support.GarbezoConfig
import com.garbezo.diagnostics.support.TestResult

interface TestInterface {
    /**
     * The manager's testComplete sets this to true.
     */
    var isComplete: Boolean
    var isRetest: Boolean
    val testStepName: String?
    val inputFiles: Map<String, String>
    val hardwareDependancies: Array<GarbezoConfig.HardwareDependency>
    val testName: String
    val testDisplayName: String
    val iOSTestClassName: String

    val permission: String
        get() = ""
    val permissionDetail: String
        get() = ""
    val permissionLabel: String
        get() = ""

    fun execute()

    fun abort(reason: TestResult.ResultInterface, buttonAction: TestListenerInterface.FinishTestButtonAction)

    fun finishTest(result: TestResult, displayResult: Boolean, buttonAction: TestListenerInterface.FinishTestButtonAction)

    fun finishTestStep(testStepName: String, resultsString: String, result: TestResult, displayResult: Boolean)

    fun prepareForRetest(testStepName: String?)
}
