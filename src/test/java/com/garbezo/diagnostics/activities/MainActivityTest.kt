/*
 * Tests MainActivity as the test manager on a fully launched Robolectric activity that Screen
 * drives. Each test begins with the touch test already running, and the swipe test follows it. The
 * tests send taps, flings and volume keys. They then check the prompt texts, the result toasts,
 * the settings button's alpha and the intents the activity starts.
 */
package com.garbezo.diagnostics.activities

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import com.garbezo.diagnostics.R
import com.garbezo.diagnostics.Screen
import com.garbezo.diagnostics.interfaces.TestListenerInterface.FinishTestButtonAction
import com.garbezo.diagnostics.support.TestResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a freshly launched
     * activity.
     */
    private val screen = Screen()
    private val activity = screen.activity
    private val topText: TextView = activity.findViewById(R.id.topText)
    private val bottomText: TextView = activity.findViewById(R.id.bottomText)
    private val button: Button = activity.findViewById(R.id.settingsButton)
    /**
     * These indices follow the order of MainActivity's test list: touch first, then swipe.
     */
    private val touchTest = activity.tests[0]
    private val swipeTest = activity.tests[1]

    /**
     * Taps one grid block in from the view's top-left corner, which is well inside the
     * DrawingView.
     */
    private fun tap() = screen.tap(screen.blockX, screen.blockY)

    /**
     * Builds the same "name: result" text that testComplete puts in its toast.
     */
    private fun toast(test: Int, result: Int) =
        "${activity.getString(test)}: ${activity.getString(result)}"

    @Test
    fun startShowsTheLayoutAndBeginsTheTouchTest() {
        assertTrue(screen.view.isShown && topText.isShown && bottomText.isShown && button.isShown)
        assertEquals(activity.getString(R.string.tapScreen), topText.text.toString())
        assertEquals(activity.getString(R.string.pressVolumeUpDown), bottomText.text.toString())
    }

    @Test
    fun touchTestPassesOnATapWithoutShowingIt() {
        // The dark colours are already in place before any input arrives.
        assertEquals(Color.BLACK, (topText.background as ColorDrawable).color)
        assertEquals(Color.WHITE, bottomText.currentTextColor)
        tap()
        assertTrue(touchTest.isComplete)
        // The touch test's pass is not displayed, so no toast appears.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun volumeUpThenDownFailsAndShowsIt() {
        // Volume down alone does not finish the test; it fails only after volume up has been
        // pressed first.
        screen.key(KeyEvent.KEYCODE_VOLUME_DOWN)
        assertFalse(touchTest.isComplete)
        screen.key(KeyEvent.KEYCODE_VOLUME_UP)
        screen.key(KeyEvent.KEYCODE_VOLUME_DOWN)
        assertTrue(touchTest.isComplete)
        assertEquals(toast(R.string.digitizerTouch, R.string.fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun abortShowsItsReasonOnlyForTheSwipeTest() {
        // Both tests report a Fail through abort, but only the swipe test's result reaches a
        // toast.
        touchTest.abort(TestResult.Fail(), FinishTestButtonAction.FLASH)
        assertTrue(touchTest.isComplete)
        assertNull(ShadowToast.getLatestToast())
        swipeTest.abort(TestResult.Fail(), FinishTestButtonAction.FLASH)
        assertEquals(toast(R.string.digitizer, R.string.fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun swipeTestPassesOnAFlingAndShowsIt() {
        tap()
        assertEquals(activity.getString(R.string.swipeScreen), topText.text.toString())
        screen.fling()
        assertTrue(swipeTest.isComplete)
        assertEquals(toast(R.string.digitizer, R.string.pass), ShadowToast.getTextOfLatestToast())
        // Completing the swipe test clears both prompt texts.
        assertEquals("", topText.text.toString())
        assertEquals("", bottomText.text.toString())
        // The listeners are detached: volume up then down no longer fails it.
        screen.key(KeyEvent.KEYCODE_VOLUME_UP)
        screen.key(KeyEvent.KEYCODE_VOLUME_DOWN)
        // The latest toast is still the pass, so no fail toast followed the keys.
        assertEquals(toast(R.string.digitizer, R.string.pass), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun finishedTestFlashesTheButtonAndStartsTheNext() {
        tap()
        assertEquals(activity.getString(R.string.swipeScreen), topText.text.toString())
        // idle runs only the dimming runnable that was posted for the next loop turn. The
        // restoring runnable waits for its delay, and one second of idle time covers that 500 ms
        // delay.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(button.alpha < 1F)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1F, button.alpha)
    }

    @Test
    fun retestSetsAFinishedTestUpAgain() {
        tap()
        screen.fling()
        // With a null step name, the whole touch test is reset, and execute shows its tap prompt
        // again.
        touchTest.prepareForRetest(null)
        touchTest.execute()
        assertEquals(activity.getString(R.string.tapScreen), topText.text.toString())
        tap()
        assertTrue(touchTest.isComplete)
        // The swipe test is still complete, so its execute skips the setup.
        assertEquals("", topText.text.toString())
    }

    @Test
    fun settingsButtonOpensTheDeviceSettings() {
        button.performClick()
        // The shadow records the intent that the button's click started.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
