/*
 * Runs the diagnostic tests one after another and lends them the screen texts, the volume keys and
 * screen gestures. Each test drives the interface through the TestListenerInterface calls: it sets
 * texts and colours and attaches or detaches the lambdas that key and gesture input invoke. When a
 * test reports through testComplete, the activity marks the test done and may show a toast with
 * the result. It may also flash the settings button, and then it starts the next test in the list.
 */
package com.garbezo.diagnostics.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.garbezo.diagnostics.DrawingView
import com.garbezo.diagnostics.R
import com.garbezo.diagnostics.deviceTests.DigitizerSwipeTest
import com.garbezo.diagnostics.deviceTests.DigitizerTouchTest
import com.garbezo.diagnostics.interfaces.TestInterface
import com.garbezo.diagnostics.interfaces.TestListenerInterface
import com.garbezo.diagnostics.support.TestResult

/**
 * The app's start and the test manager: runs the tests in order and gives them the screen and keys.
 */
class MainActivity : AppCompatActivity(), TestListenerInterface {

    /**
     * Only one colour scheme exists, so setInterfaceColor has a single case to handle.
     */
    enum class InterfaceColor {
        Dark
    }

    /**
     * The delay before the second flash runnable restores the button, so the button stays dimmed
     * for half a second.
     */
    private val FLASH_TIME = 500L // ms

    /**
     * The list order is the run order, because testComplete starts the entry after the finished
     * test's index. The setter is private, but the getter is public so the tests can reach each
     * test object.
     */
    lateinit var tests: List<TestInterface>
        private set

    private lateinit var drawingView: DrawingView
    private lateinit var topText: TextView
    private lateinit var bottomText: TextView
    private lateinit var settingsButton: Button
    private lateinit var gestureDetector: GestureDetector

    /**
     * A null listener means the input is not taken over: volume keys then go to the default
     * handling, and a fling does nothing.
     */
    private var volumeUpListener: (() -> Unit)? = null
    private var volumeDownListener: (() -> Unit)? = null
    private var screenFlingListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        drawingView = findViewById(R.id.drawingView)
        topText = findViewById(R.id.topText)
        bottomText = findViewById(R.id.bottomText)
        settingsButton = findViewById(R.id.settingsButton)

        // The lambda opens the system settings screen; MainActivityTest checks that the started
        // intent has this action.
        settingsButton.setOnClickListener(SettingsButtonClickListener { ->
            startActivity(Intent(Settings.ACTION_SETTINGS))
        })

        // The detector turns raw touches into two kinds of input. A single tap becomes a click on
        // drawingView, which reaches whatever setScreenTapListener installed. A fling calls the
        // current fling listener.
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // This returns whether a click listener ran on the view.
                return drawingView.performClick()
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                screenFlingListener?.invoke()
                return true
            }
        })

        // Only the first test is started here; each later test starts from testComplete once the
        // one before it reports.
        tests = listOf(DigitizerTouchTest(this), DigitizerSwipeTest(this))
        tests[0].execute()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector only watches: every event still goes on to the views.
        gestureDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // A key other than the two volume keys, or a volume key with no listener, falls through to
        // super, so the system volume still changes. When a listener is set, returning true
        // consumes the key.
        val listener = when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> volumeUpListener
            KeyEvent.KEYCODE_VOLUME_DOWN -> volumeDownListener
            else -> null
        } ?: return super.onKeyDown(keyCode, event)
        listener()
        return true
    }

    override fun setInterfaceColor(color: InterfaceColor) {
        when (color) {
            InterfaceColor.Dark -> for (text in listOf(topText, bottomText)) {
                text.setBackgroundColor(Color.BLACK)
                text.setTextColor(Color.WHITE)
            }
        }
    }

    override fun setTopText(text: String) {
        topText.text = text
    }

    override fun setBottomText(text: String) {
        bottomText.text = text
    }

    override fun setVolumeUpListener(listener: (() -> Unit)?) {
        volumeUpListener = listener
    }

    override fun setVolumeDownListener(listener: (() -> Unit)?) {
        volumeDownListener = listener
    }

    override fun setScreenFlingListener(listener: (() -> Unit)?) {
        screenFlingListener = listener
    }

    override fun setScreenTapListener(listener: (() -> Unit)?) {
        // Taps arrive here only by way of the gesture detector's onSingleTapUp calling
        // performClick.
        drawingView.setOnClickListener(ScreenTapClickListener(listener))
    }

    override fun testComplete(
        test: TestInterface,
        result: TestResult,
        displayResult: Boolean,
        buttonAction: TestListenerInterface.FinishTestButtonAction
    ) {
        // The flag is set before the next test starts, so a later execute of this test can see
        // that it already finished.
        test.isComplete = true
        if (displayResult) {
            Toast.makeText(this, "${test.testDisplayName}: ${result.localizedText}", Toast.LENGTH_SHORT).show()
        }
        // FLASH is the only action, so the when needs no other branch.
        when (buttonAction) {
            TestListenerInterface.FinishTestButtonAction.FLASH -> {
                // The first runnable runs on the next turn of the main loop with 0.3, and the
                // second runs FLASH_TIME ms later with 1. MainActivityTest sees the alpha drop
                // below 1 and then return to 1.
                settingsButton.post(FlashButtonRunnable(settingsButton, 0.3F))
                settingsButton.postDelayed(FlashButtonRunnable(settingsButton, 1F), FLASH_TIME)
            }
        }
        // Example: the touch test is at index 0, so tests[1] runs next. After the swipe test,
        // index 2 is past the end, getOrNull returns null, and nothing more runs.
        tests.getOrNull(tests.indexOf(test) + 1)?.execute()
    }
}
