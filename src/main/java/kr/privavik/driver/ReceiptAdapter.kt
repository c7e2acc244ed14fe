/*
 * Prints a ReceiptForm as a one-page PDF through the Android print framework. onLayout stores the
 * chosen attributes and reports a single page. onWrite uses those attributes to size the page,
 * fits the form's 1000 by 1414.3 drawing inside the margins, and writes the result to the
 * descriptor. Any exception becomes a write failure.
 */
package kr.privavik.driver

import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.FileOutputStream

/**
 * 확인증을 시스템 프린트 UI로 A4 1장에 출력한다.
 * Android 기본 PdfDocument를 사용한다.
 */
internal class ReceiptAdapter(
    private val form: ReceiptForm,
) : PrintDocumentAdapter() {
    /**
     * Stays A4 until onLayout supplies the user's choice.
     */
    private var attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()

    override fun onLayout(
        old: PrintAttributes?,
        next: PrintAttributes,
        cancel: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        if (cancel.isCanceled) return callback.onLayoutCancelled()
        attributes = next
        // The layout counts as changed only when the attributes differ from the previous call.
        callback.onLayoutFinished(
            PrintDocumentInfo.Builder("LKRC-${form.date}.pdf").setPageCount(1)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(),
            old != next,
        )
    }

    override fun onWrite(
        pages: Array<out PageRange>,
        output: ParcelFileDescriptor,
        cancel: CancellationSignal,
        callback: WriteResultCallback,
    ) {
        if (cancel.isCanceled) return callback.onWriteCancelled()
        // Only page 0 exists, so a request whose ranges all start elsewhere finishes without
        // pages.
        if (pages.none { it.start == 0 }) return callback.onWriteFinished(emptyArray())
        try {
            val media = attributes.mediaSize ?: PrintAttributes.MediaSize.ISO_A4
            val margins = attributes.minMargins ?: PrintAttributes.Margins.NO_MARGINS
            val width = media.widthMils.pt()
            val height = media.heightMils.pt()
            val area = Rect(margins.leftMils.pt(), margins.topMils.pt(), width - margins.rightMils.pt(), height - margins.bottomMils.pt())
            val document = PdfDocument()
            try {
                val page = document.startPage(PdfDocument.PageInfo.Builder(width, height, 1).create())
                try {
                    // A4 원본 좌표(1000 x 1414.3)를 유지한 채 인쇄 가능 영역 안에서 균일하게 축소해 가운데에 놓는다.
                    val scale = minOf(area.width() / 1_000f, area.height() / 1_414.3f)
                    // Example: a 500 by 800 area gives scale 0.5, so the 500 by 707 drawing is
                    // centered in it.
                    page.canvas.translate(area.exactCenterX() - 500f * scale, area.exactCenterY() - 707.15f * scale)
                    page.canvas.scale(scale, scale)
                    form.draw(page.canvas)
                } finally {
                    document.finishPage(page)
                }
                if (!cancel.isCanceled) FileOutputStream(output.fileDescriptor).use { document.writeTo(it) }
            } finally {
                document.close()
            }
            // Cancellation during writing is still reported as cancelled rather than finished.
            if (cancel.isCanceled) return callback.onWriteCancelled()
            callback.onWriteFinished(arrayOf(PageRange(0, 0)))
        } catch (e: Exception) {
            callback.onWriteFailed("확인증을 출력하지 못했습니다. 용지와 프린터를 확인하세요.")
        }
    }

    /**
     * Mils are 1/1000 inch and points 1/72 inch, so A4's 8268 by 11693 mils become 595 by 841
     * points.
     */
    private fun Int.pt() = (this * 0.072f).toInt()
}
