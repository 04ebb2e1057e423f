package com.garbezo.diagnostics

import android.graphics.Color
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // draws the bitmap for real, so its pixels can be read
class DrawingViewTest {
    private val screen = Screen()
    private val w = screen.view.width.toFloat()
    private val h = screen.view.height.toFloat()
    private val bx = screen.blockX
    private val by = screen.blockY

    private fun pointer(action: Int, index: Int) = action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

    /** Two fingers from the right side move left by half the width and down by `dy` and `secondDy`. */
    private fun swipeLeft(dy: Float, secondDy: Float) {
        val a = Finger(0, 0.8F * w, 0.3F * h)
        val b = Finger(1, 0.8F * w, 0.7F * h)
        screen.touch(MotionEvent.ACTION_DOWN, a)
        screen.touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), a, b)
        screen.touch(MotionEvent.ACTION_MOVE, a.copy(x = 0.3F * w, y = a.y + dy), b.copy(x = 0.3F * w, y = b.y + secondDy))
        screen.touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), a, b)
        screen.touch(MotionEvent.ACTION_UP, a)
    }

    /** Counts the black pixels of the serial number's top line. */
    private fun serialNumberPixels(): Int {
        val picture = screen.picture()
        var n = 0
        for (x in (w / 2 - 2 * bx).toInt()..(w / 2 + 2 * bx).toInt())
            for (y in (by + 2).toInt()..(by * 1.4F).toInt())
                if (picture.getPixel(x, y) == Color.BLACK) n++
        return n
    }

    @Test
    fun touchesFillTargetsAndDrawTheTrack() {
        assertEquals(Color.WHITE, screen.pixel(6 * bx, by / 2))
        screen.touch(MotionEvent.ACTION_DOWN, Finger(0, bx / 2, by / 2))
        // The first touch draws the outlines of all targets, here the top right corner's.
        assertEquals(Color.LTGRAY, screen.pixel(6 * bx, by / 2))
        assertEquals(Color.GREEN, screen.pixel(bx / 4, by / 4))
        assertEquals(Color.WHITE, screen.pixel(bx - 1, by / 2))

        // A move with a historical point: both points fill their targets and the track is black.
        screen.move(Finger(0, bx / 2, by * 1.25F), Finger(0, bx / 2, by * 1.75F))
        assertEquals(Color.GREEN, screen.pixel(bx / 4, by * 1.1F))
        assertEquals(Color.GREEN, screen.pixel(bx / 4, by * 1.9F))
        assertEquals(Color.BLACK, screen.pixel(bx / 2, by * 1.4F))

        // A jump longer than a block fills its target but draws no line.
        screen.touch(MotionEvent.ACTION_MOVE, Finger(0, w - bx / 2, by * 1.75F))
        assertEquals(Color.GREEN, screen.pixel(w - bx / 4, by * 1.9F))
        assertNotEquals(Color.BLACK, screen.pixel(w / 2, by * 1.75F))
    }

    @Test
    fun doubleTapClearsThePattern() {
        screen.tap(bx / 2, by / 2)
        assertEquals(Color.GREEN, screen.pixel(bx / 4, by / 4))
        screen.tap(bx / 2, by / 2)
        assertEquals(Color.WHITE, screen.pixel(bx / 4, by / 4))
    }

    @Test
    fun parallelSwipeToTheLeftTogglesThePattern() {
        // Fingers moving apart, up and down, are not parallel.
        swipeLeft(-0.2F * h, 0.2F * h)
        assertEquals(Color.WHITE, screen.pixel(w / 2, h / 2))
        // 179 and -179 degrees are 2 degrees apart.
        swipeLeft(3F, -3F)
        assertEquals(Color.BLACK, screen.pixel(w / 2, h / 2))
        swipeLeft(3F, -3F)
        assertEquals(Color.WHITE, screen.pixel(w / 2, h / 2))
    }

    @Test
    fun parallelSwipeOfTheLastTwoOfThreeFingersToggles() {
        val a = Finger(0, 0.5F * w, 0.5F * h)
        val b = Finger(1, 0.8F * w, 0.3F * h)
        val c = Finger(2, 0.8F * w, 0.7F * h)
        screen.touch(MotionEvent.ACTION_DOWN, a)
        screen.touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), a, b)
        screen.touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 2), a, b, c)
        screen.touch(pointer(MotionEvent.ACTION_POINTER_UP, 0), a, b, c)
        screen.touch(MotionEvent.ACTION_MOVE, b.copy(x = 0.2F * w), c.copy(x = 0.2F * w))
        assertEquals(Color.BLACK, screen.pixel(w / 2, h / 2))
    }

    @Test
    fun serialNumberIsDrawnAndKeptWhenThePathIsUnreadable() {
        val file = File.createTempFile("serial", ".txt").apply { writeText("SN 0123456"); deleteOnExit() }
        assertEquals(0, serialNumberPixels())
        screen.view.newSerNo(file.path, 0)
        assertTrue(serialNumberPixels() > 0)

        screen.view.newSerNo(file.path + ".missing", 0)
        assertTrue(ShadowLog.getLogsForTag("Serno").isNotEmpty())
        // A double tap clears the page; the next touch draws the kept number again.
        screen.tap(bx / 2, by / 2)
        screen.tap(bx / 2, by / 2)
        assertEquals(0, serialNumberPixels())
        screen.tap(bx / 2, by / 2)
        assertTrue(serialNumberPixels() > 0)
    }
}
