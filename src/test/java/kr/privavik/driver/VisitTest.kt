/*
 * The day's board and a visit from opening the stop to the server: items per site with undo,
 * drafts, signatures, the outbox with offline retry, mismatched and rejected sends and visit
 * states.
 */
package kr.privavik.driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Robolectric tests drive a driver-side model against a FieldServer rule, calling settle() after
 * each server-bound action before asserting on the model's board, message, notice, queue and
 * outbox. A second client from otherPhone changes server state behind the model's back, and only
 * refresh makes the model notice. Order within a test matters: sign, fill and queue steps must
 * come before the submit or refresh that exercises them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisitTest {
    /**
     * Each test gets its own server, which tests stop and start to simulate losing the connection.
     */
    @get:Rule val server = FieldServer()

    /** Another phone of the same driver, talking to the server directly. */
    private fun otherPhone() = FieldApi().apply { pair(LOCAL, "123456") }

    @Test
    fun boardWaitsForTheDriverSignatureThenMarksAddedStopsSeen() {
        // Until a driver signature is registered, opening a stop gives no active visit, and stop
        // 103 stays unseen until a refresh after signing.
        val m = model().apply { connect("123456"); settle() }
        assertTrue(m.needsDriverSignature)
        assertTrue(m.board!!.stops.first { it.id == 103L }.unseen)
        m.open(m.board!!.stops.first())
        assertNull(m.active)
        m.registerSignature(ink()) {}; m.settle()
        m.refresh(); m.settle()
        assertFalse(m.board!!.stops.first { it.id == 103L }.unseen)
        m.viewRound(1)
        assertEquals(3, m.board!!.visits(1).size)
    }

    @Test
    fun itemsPerSiteUndoDraftAndDiscard() {
        val m = driver()
        val (a3, a4) = m.board!!.products
        m.open(m.board!!.stops.first { it.id == 101L })
        // Arguments are product, site, quantity: two of a3 on site 1, then one of a4 on site 2
        // after the form switches site.
        m.setQuantity(a3, 1, 2)
        m.update(m.form.copy(site = 2))
        m.setQuantity(a4, 2, 1)
        // Lowering by one takes the site-2 line from 1 to nothing, as the next assertion shows;
        // the returned value restores it through undoQuantity.
        val undo = m.changeQuantity(0, a4, -1)
        assertEquals(listOf(1 to 2), m.lines.map { it.site to it.qty })
        m.undoQuantity(0, undo!!)
        assertEquals(listOf(1 to 2, 2 to 1), m.lines.map { it.site to it.qty })
        // Leaving keeps the draft; opening the stop again restores it.
        m.returnFromDraft()
        assertEquals(101L, m.savedVisitId)
        m.open(m.board!!.stops.first { it.id == 101L })
        // Both lines survive the draft, 2 + 1 = 3 units.
        assertEquals(3, m.lines.sumOf { it.qty })
        assertEquals("임시 저장한 내역입니다. 수량을 확인하세요.", m.message)
        m.discard()
        assertFalse(m.hasDraft(m.board!!.stops.first { it.id == 101L }))
    }

    @Test
    fun signatureNeedsAFormAndIsRecoveredAfterReopening() {
        val m = driver()
        val stop = m.board!!.stops.first { it.id == 101L }
        m.open(stop)
        // Ink given before the form is filled is not kept.
        m.sign(ink())
        assertNull(m.ink)
        m.fill(101)
        assertNotNull(m.ink)
        m.returnFromDraft()
        m.open(stop)
        // Reopening does not bring the ink back by itself; recoverInk restores both ink and
        // handover name.
        assertNull(m.ink)
        assertTrue(m.recoverInk())
        assertEquals("관리인", m.handoverName)
        assertNotNull(m.ink)
        var problem: String? = null
        m.open(null)
        // A ten-byte signature is refused, and the callback receives the reason.
        m.registerSignature(ByteArray(10)) { problem = it }; m.settle()
        assertEquals("서명을 지우고 조금 더 간단하게 작성하세요.", problem)
    }

    @Test
    fun submitChecksTheFormThenSendsThroughTheOutbox() {
        val m = driver()
        m.fill(101)
        // An empty handover name stops submit with a message before anything is sent.
        m.handoverName = ""
        m.submit(); m.settle()
        assertEquals("인계자 이름을 입력하세요.", m.message)
        m.handoverName = "관리인"
        m.submit(); m.settle()
        assertEquals("전송 완료", m.message)
        assertNull(m.active)
        // A successful send empties both the in-memory queue and the stored outbox for this key.
        assertTrue(m.queue.isEmpty() && m.outbox.list(m.api.key).isEmpty())
        assertEquals(2, m.board!!.stops.first { it.id == 101L }.units)
    }

    @Test
    fun offlineVisitWaitsInTheOutboxAndIsSentLater() {
        val m = driver()
        server.stop()
        m.fill(101)
        m.submit(); m.settle()
        assertEquals("전송 대기 · 4초 후 자동 재시도합니다.", m.message)
        assertEquals(1, m.outbox.list(m.api.key).size)
        server.start()
        m.submit(); m.settle()
        // The restarted server no longer knows the device: sign in again, the outbox stays.
        assertFalse(m.connected)
        assertEquals(DeliveryNotice.RECONNECT, m.notice)
        // The queued visit survives reconnecting, but a fresh driver signature is needed before
        // the retry succeeds.
        m.connect("123456"); m.settle()
        assertEquals(1, m.queue.size)
        m.registerSignature(ink()) {}; m.settle()
        m.submit(); m.settle()
        assertEquals("전송 완료", m.message)
        assertTrue(m.board!!.stops.first { it.id == 101L }.receipt.isNotEmpty())
    }

    @Test
    fun changedAssignmentIsShownAndRefusedVisitIsDropped() {
        val m = driver()
        // saveOnly queues both visits without sending them.
        m.fill(101); m.submit(saveOnly = true); m.settle()
        m.fill(102); m.submit(saveOnly = true); m.settle()
        val other = otherPhone()
        // Holding stop 101 and re-registering the driver signature from elsewhere makes the next
        // refresh report a mismatch.
        other.state(m.board!!.stops.first { it.id == 101L }, "held")
        other.registerSignature(ink(), m.board!!.driverSignatureId)
        m.refresh(); m.settle()
        assertEquals("배정이나 전송 내역이 바뀌었습니다. 사무실에 확인하세요.", m.message)
        m.dismissMismatch(m.queue.first { it.stop == 101L }); m.settle()
        assertEquals(listOf(102L), m.queue.map { it.stop })
        m.submit(); m.settle()
        // The remaining visit is rejected, yet it still leaves the queue, and the message counts
        // it as held.
        assertEquals(DeliveryNotice.REJECTED, m.notice)
        assertEquals(listOf("새봄빌라"), m.rejectedVisits)
        assertEquals("등록 보류 1건 · 전송 완료 0건", m.message)
        assertTrue(m.queue.isEmpty())
    }

    @Test
    fun visitIsHeldAndTakenBackIn() {
        val m = driver()
        // A held stop drops out of the tally until it is changed back to open.
        m.changeVisit(m.board!!.stops.first { it.id == 102L }, "held"); m.settle()
        assertEquals("수거 보류 · 이번 집계에서 제외", m.message)
        val held = m.board!!.stops.first { it.id == 102L }
        assertFalse(held.included)
        m.changeVisit(held, "open"); m.settle()
        assertEquals("방문 목록에 다시 포함했습니다.", m.message)
        assertTrue(m.board!!.stops.first { it.id == 102L }.included)
    }
}
