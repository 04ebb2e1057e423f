/*
 * Runs a touch-screen test. A pattern of rectangles is built along the border, along two diagonals
 * and in a centre cell, and painted into an off-screen bitmap that onDraw copies to the screen.
 * onSizeChanged must run before anything is drawn, because it derives the cell sizes, creates the
 * bitmap and its canvas, and rebuilds the rectangles. While the pattern is shown, each one-finger
 * touch fills the rectangles under the finger green and traces the finger's path in black.
 * onTouchEvent keeps each pointer's start point in touchOrigin: a two-finger parallel swipe
 * toggles between pattern and black screen, and a double tap clears the pattern.
 */
package com.garbezo.diagnostics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import java.io.File
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Test view: draws a grid of rectangles that turn green when touched,
 * toggles the pattern on a two-finger parallel swipe and resets it on a double tap.
 */
class DrawingView : View {

    /**
     * A touch counts as a tap only if it lasts under this many milliseconds, and a gap longer than
     * three times this between touches restarts the tap count.
     */
    private val THRESHOLD_TIME = 100 // ms

    /**
     * One test cell in view pixels. isDrawn is set once the cell has been filled green, so it is
     * not painted again until defineRects rebuilds the list.
     */
    data class Rd (val left: Double, val top: Double, val right: Double, val bottom: Double, var isDrawn: Boolean = false )

    private var touchDownTime: Long = 0
    private var tapCount = 0

    /**
     * Public handles that onTouchEvent calls once it has recognised a gesture; they forward to the
     * private handlers.
     */
    val doubleSwipeDetected = { onDoubleSwipe() }
    val doubleTapDetected = { onDoubleTap() }
    private var serialNumber: String? = null

    /**
     * Everything is drawn into this bitmap through drawCanvas, so strokes and fills build up
     * across frames. Both stay null until the first onSizeChanged, which is why the drawing calls
     * check for null.
     */
    private var canvasBitmap: Bitmap? = null
    private var drawPath: Path = Path()
    private var pathPaint = Paint()
    private var drawPaint = Paint()
    private var canvasPaint = Paint()
    private var drawCanvas: Canvas? = null
    /**
     * Cell width and height in pixels, set by onSizeChanged. The column count is fixed at seven,
     * and the row count is chosen to be odd so there is a middle row.
     */
    private var blockX: Double = 1.0
    private var blockY: Double = 1.0
    private val nBlocksX: Int = 7
    private var nBlocksY: Int = 1
    /**
     * Every test cell, rebuilt by defineRects, which also clears all isDrawn flags.
     */
    private val allRdefs: MutableList<Rd> = mutableListOf()
    /**
     * Makes the grey outlines and serial number draw only once per cleared page. setupDrawing
     * resets it whenever the pattern is shown.
     */
    private var outlinesDrawn: Boolean = false
    private var isShowingPattern = true
    private val reallyDrawOutlines = true

    /**
     * Start point of each active pointer, keyed by pointer id. mutableMapOf keeps insertion order,
     * so elementAt(0) is the finger that touched first.
     */
    private val touchOrigin : MutableMap<Int,Pair<Float,Float>> = mutableMapOf()

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val a = context.obtainStyledAttributes(attrs, R.styleable.DrawingView, defStyle, 0)

        a.recycle()

        isShowingPattern = true

        // This runs before layout, when the width is zero and there is one row, so the cells
        // defined here are replaced as soon as onSizeChanged runs.
        setupDrawing(true)
    }

    public fun reset() {
        setupDrawing( isShowingPattern)
    }

    /**
     * Resets the page: defineRects clears all green cells, and the bitmap is erased white for the
     * pattern or black otherwise. Outlines reappear only on the next touch, through
     * paintAllOutlines.
     */
    private fun setupDrawing(showingPattern: Boolean) {
        // get drawing area setup for interaction
        // перо для отрисовки линий
        pathPaint.alpha = 0xff
        pathPaint.color = Color.BLACK
        pathPaint.strokeWidth = 5F
        pathPaint.style = Paint.Style.STROKE
        pathPaint.strokeJoin = Paint.Join.BEVEL
        pathPaint.strokeCap = Paint.Cap.ROUND
        canvasPaint = Paint(Paint.DITHER_FLAG) //опция о возможности сглаживания картинки
        if (showingPattern) {
            clearPage(Color.WHITE)
            outlinesDrawn = false
        }
        else {
            clearPage(Color.BLACK)
        }
        invalidate()
    } // setupDrawing

    private fun clearPage(oColor: Int) {
        defineRects() /* firstly define blocks */
        // Before the first onSizeChanged there is no bitmap, and the safe call makes this a no-op.
        canvasBitmap?.eraseColor(oColor)
        drawPath.reset()
    }

    /**
     * Called on every touch down, but the flag makes it draw only once after each clear. It also
     * stamps the serial number.
     */
    private fun paintAllOutlines() {
        if (outlinesDrawn) return
        if (reallyDrawOutlines) {
            for (iRdef in 0 until allRdefs.size) {
                val r = allRdefs[iRdef]
                val rect = RectF(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat())
                // drawPaint is shared with paintAllRectsAt, so its style and width are set again
                // before each use.
                this.drawPaint.strokeWidth = 3F
                this.drawPaint.setColor(Color.LTGRAY)
                this.drawPaint.setAlpha(255)
                this.drawPaint.setStyle(Paint.Style.STROKE)
                drawCanvas!!.drawRect(rect, this.drawPaint)
            }
        }
        showSerialNumber()
        outlinesDrawn = true
    }

    /**
     * Fills every cell that contains the point and has not yet been filled, then outlines it in
     * white. The bounds are half-open, so a point on a border shared by two side cells fills only
     * the one to its right or below. Diagonal cells are spaced more closely than their width, so
     * one point can fill several of them.
     */
    private fun paintAllRectsAt(x: Float, y: Float) {
        for (iRdef in allRdefs.indices) {
            val r = allRdefs[iRdef]
            if (r.isDrawn) continue
            if (x>=r.left && x<r.right && y>=r.top && y<r.bottom) {
                // set fill
                r.isDrawn = true
                val rect = RectF(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.bottom.toFloat())
                drawPaint.color = Color.GREEN
                drawPaint.alpha = 255
                drawPaint.style = Paint.Style.FILL
                this.drawCanvas!!.drawRect(rect, this.drawPaint)
                // set outline
                this.drawPaint.strokeWidth = 3F
                this.drawPaint.color = Color.WHITE
                this.drawPaint.alpha = 255
                this.drawPaint.style = Paint.Style.STROKE
                drawCanvas!!.drawRect(rect, this.drawPaint)
            }
        } // for allRdefs
    } // paintAllRectsAt

    /**
     * Builds the cells from blockX, blockY and nBlocksY. For 1080x2160 these are 154, 144 and 15,
     * so ndiag is 13 and xinc is 154*4/2/11 = 28. The loop adds twelve steps of four cells each,
     * forming an X. Its top arms run from x 77 and 1001 at y 144 inward to y 1008, and its bottom
     * arms run from y 2016 up to y 1152.
     */
    fun defineRects()  {
        allRdefs.clear()
        var ndiag = nBlocksY - 2
        val xinc = blockX * (nBlocksX - 3) / 2 / (ndiag - 2)
        val yinc = blockY / 2
        for (i in 0..ndiag - 2) {
            val x0 = blockX * 0.5 + i * xinc
            val y0 = blockY + i * yinc
            val xend: Double = blockX * (nBlocksX - 0.5) - i * xinc
            val yend: Double = blockY * (nBlocksY - 1) - i * yinc
            allRdefs.add(Rd(x0, y0, x0 + blockX, y0 + yinc))
            allRdefs.add(Rd(xend - blockX, y0, xend, y0 + yinc))
            allRdefs.add(Rd(x0, yend - yinc, x0 + blockX, yend))
            allRdefs.add(Rd(xend - blockX, yend - yinc, xend, yend))
        }
        // The centre cell fills the gap where the diagonals meet. In the example it runs from x
        // 435 to 645 and from y 7*144 = 1008 to 1152, because nBlocksY/2 is integer division.
        var xc: Double = (width - blockX - xinc * 2) / 2
        var yc: Double = nBlocksY / 2 * blockY
        allRdefs.add(Rd(xc, yc, xc + blockX + 2 * xinc, yc + blockY))
        // Four corners
        allRdefs.add(Rd(0.0, 0.0, blockX, blockY))
        // The right column and bottom row stretch to the view's edge, which takes up the pixels
        // left over by the integer division of the cell sizes.
        allRdefs.add(Rd(blockX*(nBlocksX-1), 0.0, width.toDouble(), blockY))
        allRdefs.add(Rd(0.0, blockY*(nBlocksY-1), blockX, height.toDouble()))
        allRdefs.add(Rd(blockX*(nBlocksX-1), blockY*(nBlocksY-1), width.toDouble(), height.toDouble()))
        // And upper, lower and side lines last
        for (i in 1..nBlocksX - 2) {
            allRdefs.add(Rd(i * blockX, 0.0, i * blockX + blockX / 2, blockY))
            allRdefs.add(Rd(i * blockX + blockX / 2, 0.0, (i + 1) * blockX, blockY))
            allRdefs.add(Rd(i * blockX, blockY * (nBlocksY - 1),
                i * blockX + blockX/2, height.toDouble()))
            allRdefs.add(Rd(i * blockX + blockX/2, blockY * (nBlocksY - 1),
                (i+1) * blockX, height.toDouble()))
        }
        for (i in 1..nBlocksY-2) {
            allRdefs.add(Rd(0.0, i*blockY, blockX, i*blockY+blockY/2 ))
            allRdefs.add(Rd(0.0, i*blockY+blockY/2 , blockX, (i+1)*blockY ))
            allRdefs.add(Rd(blockX*(nBlocksX-1), blockY*i , width.toDouble(), i*blockY+blockY/2 ))
            allRdefs.add(Rd(blockX*(nBlocksX-1), i*blockY+blockY/2 , width.toDouble(), (i+1)*blockY ))
        }
    } // defineRects

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // For a width of 1080, w/nBlocksX is 1080/7 = 154 by integer division. For a height of
        // 2160, nBlocksY is floor(7*2160/1080) = 14, rounded down to even and plus one, which
        // gives 15, so blockY is 144.
        blockX = (w/nBlocksX).toDouble()
        // odd number of block rows
        nBlocksY = Math.floor(nBlocksX*h*1.0/w).toInt() /2*2+1
        blockY = (h/nBlocksY).toDouble()
        drawPaint.strokeWidth = maxOf(blockX,blockY).toFloat()
        // A new bitmap replaces any old one, so earlier drawing is lost on every size change.
        // setupDrawing then repaints for the current mode.
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        canvasBitmap?.eraseColor(Color.WHITE)
        drawCanvas = canvasBitmap?.let { Canvas(it) }
        defineRects()
        setupDrawing(isShowingPattern) // with recreated drawCanvas
    } // onSizeChanged

    /**
     * Reads the whole file as the serial text and draws it onto the current page. If reading
     * fails, the error is only logged and the previous serial is kept.
     */
    fun newSerNo(path: String, flags: Int) {
        try {
            val serialfile = File(path)
            serialNumber = serialfile.readText()
            showSerialNumber()
            invalidate()
        }
        catch (e: Exception) {
            Log.d("Serno", "newSerNo caught ${e.message} on attempt to read ${path}")
        }
    }

    /**
     * Draws the serial centred twice: with its baseline one text height below the top row, and 10
     * px above the bottom row. With blockY 144 the text size is 144/3.25, about 44 px.
     */
    private fun showSerialNumber() {
        serialNumber?.let {
            this.drawCanvas?.apply {
                val textPaint = Paint()
                textPaint.color = Color.BLACK
                textPaint.textSize = (blockY / 3.25).toFloat()
                textPaint.textAlign = Paint.Align.CENTER
                this.drawText(it, (this@DrawingView.width / 2.0).toFloat(), (blockY + textPaint.textSize).toFloat(), textPaint)
                this.drawText(
                    it, (this@DrawingView.width / 2.0).toFloat(), ((nBlocksY - 1) * blockY - 10).toFloat(),
                    textPaint
                )
            }
        }
    }

    private fun onDoubleSwipe() {
        Log.d("Finger","Double swipe action")
        isShowingPattern = !isShowingPattern
        setupDrawing(isShowingPattern)
    }

    private fun onDoubleTap() {
        Log.d("Finger","Double tap action")
        // Resets only while the pattern is shown
        if (isShowingPattern) setupDrawing(isShowingPattern)
    }

    /**
     * Only copies the off-screen bitmap; all actual drawing happens in the touch handlers.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvasBitmap?.apply {
            canvas.drawBitmap(this, 0F, 0F, canvasPaint)
        }
    } // onDraw fun

    /**
     * Last point of the current one-finger stroke, used to measure each new segment.
     */
    private var thumbLastPos: Pair<Float,Float>? = null

    private fun drawThumb(x: Float, y: Float) {
        paintAllOutlines()
        paintAllRectsAt(x, y)
        drawPath.moveTo(x, y)
        thumbLastPos = Pair(x,y)
    }

    /**
     * Each segment is drawn on its own and the path is reset, so drawPath never holds more than
     * one line. A jump longer than blockX, for example more than 154 px in the example, only moves
     * the pen, so fast or misread samples leave no long stray lines.
     */
    private fun drawMovedThumb(x: Float, y: Float) {
        if (thumbLastPos == null) {
            drawPath.moveTo(x, y)
            thumbLastPos = Pair(x,y)
        }
        paintAllRectsAt(x, y)
        var dx = x-thumbLastPos!!.first
        var dy = y-thumbLastPos!!.second
        val dist = Math.sqrt( (dx*dx + dy*dy).toDouble() ).toFloat()
        if (dist > blockX) {
            // Path fragment too long - skip, just move the pen
            drawPath.moveTo(x, y)
        } else {
            // Normal case - short line from the last position to (x, y)
            drawPath.lineTo(x, y)
            drawCanvas!!.drawPath(drawPath, pathPaint)
            drawPath.reset()
            drawPath.moveTo(x, y)
        }
        thumbLastPos = Pair(x,y)
    } // drawMovedThumb()

    /**
     * Converts the vector from start to end into polar form: its length, and its angle in degrees
     * between -180 and 180.
     */
    private fun computeRandTheta(start: Pair<Float,Float>, end: Pair<Float,Float>) : Pair<Float,Float> {
        val dx = end.first - start.first
        val dy = end.second - start.second
        val r = sqrt((dx*dx+dy*dy).toDouble()).toFloat()
        val theta = (atan2(dy.toDouble(), dx.toDouble()).toFloat() * 180 / PI).toFloat()
        return Pair(r,theta)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        when (event.actionMasked) {

            MotionEvent.ACTION_DOWN -> { // first finger
                var thisPointerIndex = event.actionIndex
                var thisPointerId = event.getPointerId(thisPointerIndex)
                var currentX = event.getX(thisPointerIndex)
                var currentY = event.getY(thisPointerIndex)
                // Taps more than 300 ms apart count as separate single taps, so the count
                // restarts.
                if (touchDownTime != 0L && (event.eventTime - touchDownTime) > THRESHOLD_TIME * 3) tapCount = 0
                touchDownTime = event.eventTime
                Log.d("Finger", "Finger ${thisPointerIndex} id ${thisPointerId} DOWN at $currentX, $currentY at time $touchDownTime")
                // A new gesture starts here, so start points left from the last gesture are
                // dropped.
                touchOrigin.clear()
                touchOrigin[thisPointerId] = Pair(currentX, currentY)
                if (isShowingPattern) drawThumb(currentX, currentY)
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // Once a second finger is down, the later ACTION_UP is no longer tested as a tap.
                touchDownTime = 0 // чтобы как бы не тапался пальчик после свайпа
                var thisPointerIndex = event.actionIndex
                var thisPointerId = event.getPointerId(thisPointerIndex)
                var currentX = event.getX(thisPointerIndex)
                var currentY = event.getY(thisPointerIndex)
                Log.d("Finger", "Finger action pointer ${thisPointerIndex} id ${thisPointerId} DOWN at $currentX, $currentY")
                touchOrigin[thisPointerId] = Pair(currentX, currentY)
            }

            MotionEvent.ACTION_MOVE -> {

                when (touchOrigin.size) {
                    1 -> {
                        if (isShowingPattern) {
                            // A MOVE event can batch several earlier samples. Replaying them in
                            // order keeps the traced line and the cell hits as dense as the
                            // hardware reports them.
                            var npoints = event.historySize
                            var point = MotionEvent.PointerCoords()
                            for (i in 0..npoints-1) {
                                event.getHistoricalPointerCoords(0,i,point)
                                drawMovedThumb(point.x, point.y)
                            }
                            drawMovedThumb(event.x, event.y)
                        } // user moves a finger during shown pattern
                    }  // 1 finger
                    2 -> {
                        // Each finger's movement is measured from where it landed, not from the
                        // previous MOVE.
                        var chId = touchOrigin.keys.elementAt(0)
                        var chM = Pair(event.getX(event.findPointerIndex(chId)),event.getY(event.findPointerIndex(chId)))
                        Log.d("Finger","moved id ${chId} to ${chM.first}, ${chM.second}")
                        var org = touchOrigin[chId]
                        var rtM1 = computeRandTheta(org!!, chM)
                        val r1 = rtM1.first
                        val theta1 = rtM1.second

                        chId = touchOrigin.keys.elementAt(1)
                        chM = Pair( event.getX(event.findPointerIndex(chId)), event.getY(event.findPointerIndex(chId)) )
                        Log.d("Finger","moved id ${chId} to ${chM.first}, ${chM.second}")
                        org = touchOrigin[chId]
                        rtM1 = computeRandTheta(org!!, chM)
                        val r2 = rtM1.first
                        val theta2 = rtM1.second

                        // The absolute difference is between 0 and 360; above 180 the angle between
                        // the directions is 360 minus it.
                        var dtheta = Math.abs(theta1-theta2)
                        // This folds the difference into 0..180. For example, 170 and -175 give
                        // 345, which becomes 15, so the two directions count as parallel.
                        if (dtheta > 180F) dtheta = 360F - dtheta
                        while (dtheta >= 360F) dtheta -= 360F
                        while (dtheta < 0) dtheta += 360F

                        Log.d("Finger","two touches: r1 ${r1}, theta1 ${theta1}, r2 ${r2}, theta2 ${theta2}; dtheta ${dtheta}")

                        // Both fingers must move in nearly the same direction and each at least a
                        // quarter of the width, which is 270 px when the width is 1080. Clearing
                        // touchOrigin afterwards makes later moves fall to the else branch, so one
                        // swipe toggles only once, and tracing stops until the next ACTION_DOWN.
                        if (dtheta < 20 && Math.min(r1,r2) >= width/4) { // two fingers parallel swipe
                            Log.d("Finger", "Double swipe detected")
                            doubleSwipeDetected() // toggles the pattern
                            touchOrigin.clear()
                        }
                    } // 2 fingers
                    else -> {
                    }
                } // 1 or 2... fingers
            } // user moves

            MotionEvent.ACTION_POINTER_UP -> {
                var thisPointerIndex = event.actionIndex
                var thisPointerId = event.getPointerId(thisPointerIndex)
                Log.d("Finger", "Finger action pointer ${thisPointerIndex} id ${thisPointerId} UP")
                touchOrigin.remove(thisPointerId)
            } // released finger from pointer
            MotionEvent.ACTION_UP -> {
                var thisPointerIndex = event.actionIndex
                var thisPointerId = event.getPointerId(thisPointerIndex)
                Log.d("Finger", "Finger ${thisPointerIndex} id ${thisPointerId} UP")
                touchOrigin.clear()
                Log.d("Finger", "Finger UP, was down at $touchDownTime")
                if (touchDownTime != 0L) {
                    Log.d("Finger", "Testing for tap")
                    val touchUpTime = event.eventTime
                    val delta = touchUpTime - touchDownTime
                    // The second quick tap in a row triggers the double tap, and then the count
                    // restarts from zero.
                    if (delta < THRESHOLD_TIME) {
                        tapCount++
                        Log.d("Finger", "Tap $tapCount detected")
                        if (tapCount==2) {
                            Log.d("Finger", "Double tap detected")
                            doubleTapDetected()
                            tapCount = 0
                        } // enough taps, do action
                    }
                }
            } // released last finger from pointer
            else -> {
                // Other actions, such as cancel, are left unconsumed and do not redraw.
                return false
            }
        } // end when event
        invalidate()
        return true
    } // onTouchEvent fun

}
