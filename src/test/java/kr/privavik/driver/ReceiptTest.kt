/*
 * A filed receipt: its detail, its print copy laid out as one A4 page, and an edit sent for review.
 */
package kr.privavik.driver

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.CancellationSignal
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReceiptTest {
    @get:Rule val server = FieldServer()

    private fun filed(): FieldModel = driver().apply { fill(101); submit(); settle() }

    @Test
    fun receiptIsViewedAndPrintedAsPdf() {
        val m = filed()
        val stop = m.board!!.stops.first { it.id == 101L }
        m.viewReceipt(stop); m.settle()
        assertNull(m.detail)
        m.viewRound(1)
        m.viewReceipt(stop); m.settle()
        assertEquals(listOf("정수기" to 2), m.detail!!.lines.map { it.item.name to it.qty })
        var form: ReceiptForm? = null
        m.printReceipt(stop) { form = it }; m.settle()
        assertNotNull(form)
        // The page is drawn as the PDF page is (PdfDocument itself has no Robolectric runtime).
        val page = Bitmap.createBitmap(1000, 1415, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val texts = mutableListOf<String>()
        form!!.draw(object : Canvas(page) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text; super.drawText(text, x, y, paint) }
        })
        // Each of the two copies names whose copy it is, and the two differ.
        assertEquals(2, texts.filter { it.endsWith("보관용】") }.toSet().size)
        val pixels = IntArray(page.width * page.height).also { page.getPixels(it, 0, page.width, 0, 0, page.width, page.height) }
        assertTrue(pixels.count { Color.red(it) < 100 } > 1000)
        var info: PrintDocumentInfo? = null
        ReceiptAdapter(form!!).onLayout(null, PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(), CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(result: PrintDocumentInfo, changed: Boolean) { info = result }
        }, null)
        assertEquals(1, info?.pageCount)
    }

    @Test
    fun editOfAFiledReceiptWaitsForReview() {
        val m = filed()
        val stop = m.board!!.stops.first { it.id == 101L }
        m.openCollected(stop)
        assertTrue(m.inItems)
        m.setQuantity(m.board!!.products.first(), 1, 3)
        m.requestCorrection(); m.settle()
        assertEquals("사무실에 수량 수정을 요청했습니다.", m.message)
        val pending = m.board!!.stops.first { it.id == 101L }
        assertTrue(pending.correcting)
        assertEquals(listOf(2 to 3), pending.requested.map { it.before to it.after })
        // A copy printed from the stale board is refused while the edit waits.
        m.printReceipt(stop) {}; m.settle()
        assertEquals("정정 대기 중인 확인증은 승인 후 출력할 수 있어요.", m.message)
    }
}
