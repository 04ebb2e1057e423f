package com.garbezo.diagnostics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.garbezo.diagnostics.activities.MainActivity
import org.robolectric.Robolectric

/** A finger: its pointer id and where it is in the DrawingView. */
data class Finger(val id: Int, val x: Float, val y: Float)

/**
 * The app as Robolectric launches it, driven through the activity: touches are given at points of
 * the DrawingView and dispatched to the activity in window coordinates.
 */
class Screen {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val view: DrawingView = activity.findViewById(R.id.drawingView)
    private val origin = IntArray(2).also { view.getLocationInWindow(it) }
    private val downTime = SystemClock.uptimeMillis()
    private var time = downTime

    // The DrawingView's grid, worked out as the view does from its size.
    val blockX = (view.width / 7).toFloat()
    val blockY = (view.height / ((7 * view.height / view.width) / 2 * 2 + 1)).toFloat()

    /** Dispatches one event `dt` ms after the last; a pointer action takes the index of `fingers`. */
    fun touch(action: Int, vararg fingers: Finger, dt: Long = 10) {
        activity.dispatchTouchEvent(obtain(action, fingers, dt))
    }

    /** One move of finger 0 through `points`: all but the last arrive as historical points. */
    fun move(vararg points: Finger) {
        val event = obtain(MotionEvent.ACTION_MOVE, arrayOf(points[0]), 10)
        for (p in points.drop(1)) {
            time += 10
            event.addBatch(time, p.x + origin[0], p.y + origin[1], 1F, 1F, 0)
        }
        activity.dispatchTouchEvent(event)
    }

    private fun obtain(action: Int, fingers: Array<out Finger>, dt: Long): MotionEvent {
        time += dt
        val properties = fingers.map { f ->
            MotionEvent.PointerProperties().apply { id = f.id; toolType = MotionEvent.TOOL_TYPE_FINGER }
        }.toTypedArray()
        val coords = fingers.map { f ->
            MotionEvent.PointerCoords().apply { x = f.x + origin[0]; y = f.y + origin[1]; pressure = 1F; size = 1F }
        }.toTypedArray()
        return MotionEvent.obtain(downTime, time, action, fingers.size, properties, coords,
            0, 0, 1F, 1F, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
    }

    fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, Finger(0, x, y))
        touch(MotionEvent.ACTION_UP, Finger(0, x, y))
    }

    fun fling() {
        touch(MotionEvent.ACTION_DOWN, Finger(0, blockX, blockY))
        touch(MotionEvent.ACTION_MOVE, Finger(0, 3 * blockX, blockY))
        touch(MotionEvent.ACTION_UP, Finger(0, 5 * blockX, blockY))
    }

    fun key(keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    /** What the DrawingView shows. */
    fun picture(): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    fun pixel(x: Float, y: Float) = picture().getPixel(x.toInt(), y.toInt())
}
