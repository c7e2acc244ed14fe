/*
 * Collects signature strokes inside an inset rounded rectangle, draws them over an optional
 * restored bitmap, and after each long enough stroke renders the view to PNG and passes the bytes
 * to done. Touch events feed trace, which extends line only for points inside the boundary and
 * adds their length to distance. ACTION_DOWN saves the line and distance, and ACTION_CANCEL
 * restores them. Strokes are ignored until onSizeChanged sets radius, because radius starts at 0.
 */
package kr.privavik.driver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream
import kotlin.math.hypot

/**
 * 영수증에 첨부할 서명 획을 받는 뷰다. 획이 끝나면 PNG bytes를 콜백으로 넘기며,
 * 초기 서명이 없으면 곧바로 null을 넘긴다.
 */
class Signature(ctx: Context, initial: ByteArray? = null, val done: (ByteArray?) -> Unit) : View(ctx) {
    /**
     * This is null when there is no initial image or its bytes do not decode.
     */
    private val restored = initial?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /**
     * The callback runs during construction when there is no initial image, before the caller can
     * set onDrawing.
     */
    init {
        if (initial == null) done(null)
    }

    private val line = Path()
    private val saved = Path()
    /**
     * One density-independent pixel in pixels; it is used as the border inset and as the unit for
     * thresholds.
     */
    private val inset = resources.displayMetrics.density
    private var radius = 0f
    private var distance = 0f
    private var savedDistance = 0f
    private var inStroke = false
    private var lastX = 0f
    private var lastY = 0f
    private val boundary = Path()
    /** 획을 그리는 중인지 알린다. */
    var onDrawing: ((Boolean) -> Unit)? = null
    private val pen =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 4f * resources.displayMetrics.density
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // For example, a 300x40 view at density 2 gives min(32, 150, 20) = 20, and the boundary is
        // inset by 2 px with corner radius 18.
        radius = minOf(16f * inset, w / 2f, h / 2f)
        boundary.reset()
        if (radius > inset) boundary.addRoundRect(inset, inset, w - inset, h - inset, radius - inset, radius - inset, Path.Direction.CW)
    }

    private fun trace(x: Float, y: Float) {
        // The distance from the point to the rectangle shrunk by radius tells whether it lies
        // beyond the rounded corner or edge.
        val cx = x.coerceIn(radius, width - radius)
        val cy = y.coerceIn(radius, height - radius)
        // 둥근 테두리 밖으로 나간 점은 획을 끊는다.
        if (radius <= inset || hypot(x - cx, y - cy) > radius - inset) {
            inStroke = false
            return
        }
        // Re-entering after leaving the boundary starts a new subpath with moveTo, so the gap is
        // neither drawn nor counted in distance.
        if (inStroke) {
            distance += hypot(x - lastX, y - lastY)
            line.lineTo(x, y)
        } else {
            line.moveTo(x, y)
            inStroke = true
        }
        lastX = x
        lastY = y
    }

    private fun drawInk(canvas: Canvas) {
        val clip = canvas.save()
        canvas.clipPath(boundary)
        restored?.let {
            // Fits the restored image inside the view without changing its aspect ratio, then
            // centres it.
            val scale = minOf(width / it.width.toFloat(), height / it.height.toFloat())
            val x = (width - it.width * scale) / 2f
            val y = (height - it.height * scale) / 2f
            canvas.drawBitmap(it, null, RectF(x, y, width - x, height - y), null)
        }
        canvas.drawPath(line, pen)
        canvas.restoreToCount(clip)
    }

    override fun onDraw(canvas: Canvas) = drawInk(canvas)

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                onDrawing?.invoke(true)
                // 상위 뷰가 펜 획을 가로채지 못하게 한다.
                parent?.requestDisallowInterceptTouchEvent(true)
                // 취소되면 되돌릴 수 있게 현재 선과 거리를 보관한 뒤 새 획을 시작한다.
                saved.set(line)
                savedDistance = distance
                inStroke = false
                trace(e.x, e.y)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Historical samples are replayed first so fast strokes keep all their batched
                // points.
                for (i in 0 until e.historySize) trace(e.getHistoricalX(i), e.getHistoricalY(i))
                trace(e.x, e.y)
                if (e.actionMasked == MotionEvent.ACTION_UP) {
                    onDrawing?.invoke(false)
                    parent?.requestDisallowInterceptTouchEvent(false)
                    // 짧은 점선은 서명으로 넘기지 않는다.
                    if (distance > 10f * inset && distance > savedDistance)
                        ByteArrayOutputStream().also {
                            // The PNG holds the restored image plus all strokes, clipped to the
                            // boundary like on screen.
                            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            drawInk(Canvas(bitmap))
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                            bitmap.recycle()
                        }.toByteArray().let(done)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // 취소된 획은 폐기하고 이전 선과 거리로 되돌린다.
                onDrawing?.invoke(false)
                parent?.requestDisallowInterceptTouchEvent(false)
                line.set(saved)
                distance = savedDistance
            }
        }
        invalidate()
        return true
    }
}
