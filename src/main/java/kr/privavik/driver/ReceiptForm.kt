/*
 * Renders a two-copy paper receipt for a collection stop onto an Android Canvas, built from a JSON
 * record. The companion read checks the record against a Stop, keeps only amounts whose keys
 * appear in receiptLabels, and turns base64 signature images into cropped ink-only bitmaps. draw
 * then lays out the header, a grid of labels and counts, and the signature stamps. One fill Paint
 * and one stroke Paint are shared by every drawing step, so drawText sets its own typeface, size
 * and scale on each call, and draw restores colour, underline and path effect after changing them.
 */
package kr.privavik.driver

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Base64
import java.time.LocalDate
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * handover is always stamped. When signer is null, the receiver's stamp area shows only the seal
 * mark. When reusedFrom is set, a note is added to the header line.
 */
class ReceiptForm(
    val date: LocalDate,
    val region: String,
    val name: String,
    val bins: String,
    val driver: String,
    val vehicle: String,
    val units: Int,
    val amounts: Map<String, Int>,
    val handover: Bitmap,
    val signer: Bitmap?,
    val reusedFrom: String? = null,
) {
    /**
     * Each pass draws one copy in a translated coordinate space, so every coordinate below is
     * relative to that copy's top-left corner.
     */
    fun draw(canvas: Canvas) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val line = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 1.15f; color = Color.BLACK }
        // 열 경계 x좌표: 첫 열 폭 60, 품목 열 폭 80.5, 마지막 경계는 표 오른쪽 끝입니다.
        val itemRight = 862f
        // x[10] is 60 + 9 * 80.5 = 784.5, so the total column runs from 784.5 to 862.
        val x = FloatArray(12) { index ->
            when (index) {
                0 -> 0f
                11 -> itemRight
                else -> 60f + (index - 1) * 80.5f
            }
        }
        // Rows are 30 tall and start at y 109, and text is centred on the middle of the spanned
        // rows. A single-column text longer than five characters starts at size 12.6, and drawText
        // may squeeze it further.
        fun cell(row: Int, col: Int, text: String, span: Int = 1, rows: Int = 1, bold: Boolean = false) {
            val left = x[col]
            val top = 109f + row * 30
            val right = x[col + span]
            val bottom = top + rows * 30
            canvas.drawRect(left, top, right, bottom, line)
            drawText(paint, canvas, text, left, top + rows * 15f, right - left,
                if (span == 1 && text.length > 5) 12.6f else 15.5f, bold)
        }
        repeat(2) { copy ->
            canvas.save()
            // The second copy starts 659 below the first, which leaves a 25-unit gap after the
            // 634-tall frame.
            canvas.translate(64f, 57f + copy * 659f)
            canvas.drawRect(0f, 0f, 862f, 634f, line)
            paint.isUnderlineText = true
            drawText(paint, canvas, "($region) 방문수거 폐가전 수거(운반) 확인증".trim(), 10f, 26f, 842f,
                24.5f, true)
            paint.isUnderlineText = false
            drawText(paint, canvas, if (copy == 0) "【①인계자 보관용】" else "【②운반자 보관용】", 0f, 62f, 862f, 17f, true)
            reusedFrom?.let { drawText(paint, canvas, "인계자 이전 서명 사용 · $it", 570f, 62f, 285f, 14f) }
            drawText(paint, canvas, "주민센터/APT명: $name", 6f, 92f, 345f)
            drawText(paint, canvas, "수거함번호: $bins", 356f, 92f, 199f)
            drawText(paint, canvas, "인계자:", 555f, 92f, 64f)
            drawImage(canvas, paint, handover, 677f, 92f, 110f)
            paint.color = Color.GRAY
            drawText(paint, canvas, "(인)", 785f, 92f, 38f)
            paint.color = Color.BLACK
            drawImage(canvas, paint, handover, 804f, 92f, 94f)

            var row = 0
            var code = 0
            // Only the first three groups get a product-family header row. Every group then takes
            // a label row and a quantity row.
            receiptLabelRows.forEachIndexed { group, values ->
                if (group < 3) {
                    cell(row, 0, "제품군", 1, 1, true)
                    if (group == 0) {
                        cell(row, 1, "특정제품(가)", 3, 1, true)
                        cell(row, 4, "특정제품(나)", 2, 1, true)
                        cell(row, 6, "일반(가)디스플레이", 4, 1, true)
                        cell(row, 10, "합 계", 1, 2, true)
                    } else {
                        cell(row, 1, if (group == 1) "일반(다)통신사무기기" else "일반(라)그밖의제품",
                            9, 1, true)
                    }
                    row += 1
                }
                cell(row, 0, "제품명"); cell(row + 1, 0, "수 량")
                values.forEachIndexed { index, label ->
                    cell(row, index + 1, label)
                    // code advances only on non-empty labels, so receiptCodes is read in the order
                    // of non-empty labels across all groups. A code with no amount leaves its cell
                    // blank.
                    val amount = if (label.isEmpty()) "" else
                        amounts[receiptCodes[code++]]?.toString().orEmpty()
                    cell(row + 1, index + 1, amount)
                }
                row += 2
            }
            // The total spans 13 rows in the last column, from y 169 to 559, just above the date
            // line at 575.
            cell(2, 10, units.toString(), 1, 13)
            // LocalDate.toString gives the ISO year-month-day form, so month and day keep their
            // leading zeros.
            val (y, m, d) = date.toString().split("-")
            drawText(paint, canvas, "${y}년\u3000${m}월\u3000${d}일", 0f, 575f, 862f, 17f)
            drawText(paint, canvas, "업체명:예시환경㈜", 6f, 612f, 215f)
            drawText(paint, canvas, "차량번호: $vehicle", 226f, 612f, 255f)
            drawText(paint, canvas, "인수자 : $driver", 490f, 612f, 260f)
            // The seal mark turns grey only when a receiver signature is drawn over it.
            paint.color = if (signer == null) Color.BLACK else Color.GRAY
            drawText(paint, canvas, "(인)", 785f, 612f, 38f)
            paint.color = Color.BLACK
            drawImage(canvas, paint, signer, 804f, 612f, 94f)
            // The dashed line at y 646 falls in the gap below the first copy. pathEffect is
            // cleared because the same stroke Paint outlines every cell of the next copy.
            if (copy == 0) {
                line.pathEffect = DashPathEffect(floatArrayOf(6f, 5f), 0f)
                canvas.drawLine(0f, 646f, 862f, 646f, line)
                line.pathEffect = null
            }
            canvas.restore()
        }
    }

    /**
     * Centres text on x + width / 2 and on y. Empty text draws nothing, so blank quantity cells
     * stay bare rectangles.
     */
    private fun drawText(
        paint: Paint, canvas: Canvas, text: String, x: Float, y: Float, width: Float,
        size: Float = 15.5f, bold: Boolean = false,
    ) {
        if (text.isEmpty()) return
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        paint.textSize = size; paint.textAlign = Paint.Align.CENTER; paint.textScaleX = 1f
        // textScaleX is reset to 1 first so measureText reports the natural width. The text is
        // then squeezed to fit width minus 4 and never stretched: in a 64-wide box, text measuring
        // 80 gets a scale of 60 / 80 = 0.75.
        paint.textScaleX = min(1f, (width - 4f) / max(paint.measureText(text), 1f))
        canvas.drawText(text, x + width / 2f, y - (paint.ascent() + paint.descent()) / 2f, paint)
    }

    /**
     * Centres the bitmap on x,y, scaled with its aspect ratio kept to fit size wide and 31 tall.
     * For example, a 300 by 100 image with size 94 scales by min(0.313, 0.31) = 0.31 and is drawn
     * at 93 by 31.
     */
    private fun drawImage(canvas: Canvas, paint: Paint, bitmap: Bitmap?, x: Float, y: Float, size: Float) {
        bitmap ?: return
        val scale = min(size / bitmap.width, 31f / bitmap.height)
        canvas.drawBitmap(
            bitmap, null,
            RectF(x - bitmap.width * scale / 2f, y - bitmap.height * scale / 2f,
                x + bitmap.width * scale / 2f, y + bitmap.height * scale / 2f), paint,
        )
    }

    companion object {
        /**
         * Each require throws IllegalArgumentException, so a record for another stop, round or day
         * yields no form.
         */
        fun read(json: JSONObject, stop: Stop): ReceiptForm {
            require(json.getLong("stop") == stop.id && json.getLong("round") == stop.round &&
                json.getString("day") == stop.day)
            val amounts = LinkedHashMap<String, Int>()
            json.getJSONObject("amounts").let { values -> values.keys().asSequence().forEach { amounts[it] = values.getInt(it) } }
            val units = json.getInt("units")
            // Every amount must be positive, and their sum must equal both the JSON units and
            // stop.units. An empty amounts object passes only when units is 0.
            require(units == stop.units && amounts.values.sum() == units && amounts.values.all { it > 0 })
            require(amounts.keys.all(appliances::containsKey))
            // Only receipt keys are printed, so the form's units is the filtered sum and can be
            // lower than the validated units.
            val receiptAmounts = amounts.filterKeys(receiptLabels::containsKey)
            // The name drops everything up to the first "] " and is kept whole when that marker is
            // absent.
            return ReceiptForm(
                LocalDate.parse(stop.day), json.getString("region"),
                json.getString("name").substringAfter("] "), json.getString("bins"),
                json.getString("driver"), json.getString("vehicle"), receiptAmounts.values.sum(),
                receiptAmounts, ink(json.getString("signature")),
                if (json.isNull("driverSignature")) null else ink(json.getString("driverSignature")),
                if (json.isNull("reusedFrom")) null else json.getString("reusedFrom"),
            )
        }

        private fun ink(value: String): Bitmap {
            val bytes = Base64.decode(value, Base64.DEFAULT)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true; inSampleSize = 1 }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // The bounds-only decode reads the size without decoding the pixels. If the bytes
            // can't be decoded, outWidth and outHeight stay at -1 and this check fails.
            require(bounds.outWidth in 1..4096 && bounds.outHeight in 1..4096)
            val load = BitmapFactory.Options().apply { inSampleSize = 1 }
            // Doubles the sample size until the longer side is at most 1536: a 4096-wide image
            // goes through 1, 2 and 4 and loads at 1024.
            while (max(bounds.outWidth, bounds.outHeight) / load.inSampleSize > 1536) load.inSampleSize *= 2
            val raw = requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, load))
            val width = raw.width; val height = raw.height
            val pixels = IntArray(width * height)
            raw.getPixels(pixels, 0, width, 0, 0, width, height); raw.recycle()
            var left = width; var top = height; var right = -1; var bottom = -1
            pixels.indices.forEach { index ->
                val p = pixels[index]
                // Ink is darkness weighted by alpha, on a 0 to 255 scale. Opaque black gives 255,
                // while white or transparent gives 0. Opaque grey 240 gives 255 * 45 / 765 = 15.
                val ink = Color.alpha(p) * (765 - Color.red(p) - Color.green(p) - Color.blue(p)) / 765
                // Pixels below 12 become transparent, and the rest become black with alpha tripled
                // and capped at 255. The grey-240 pixel above therefore gets alpha 45.
                pixels[index] = if (ink < 12) 0 else ((ink * 3).coerceAtMost(255) shl 24)
                if (ink >= 12) {
                    val px = index % width; val py = index / width
                    left = min(left, px); right = max(right, px)
                    top = min(top, py); bottom = max(bottom, py)
                }
            }
            // An image with no ink pixel fails here.
            require(right >= left && bottom >= top)
            // The offset of the first inked row and column, with the full row stride, crops the
            // array to the ink bounds.
            return Bitmap.createBitmap(pixels, left + top * width, width,
                right - left + 1, bottom - top + 1, Bitmap.Config.ARGB_8888)
        }
    }
}
