/*
 * Jobs driven through MainActivity's screens against the stand-in server: a whole visit from the
 * stop card to the sent receipt, history by day with the round report, receipt detail and print, a
 * previous handover's signature reused, the site contact, the update notice and the product order
 * settings.
 */
package kr.privavik.driver

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest {
    private val app = createAndroidComposeRule<MainActivity>()

    /**
     * The server is the outer rule, so it is running before MainActivity launches and stops only
     * after the activity is torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FieldServer()).around(app)

    /**
     * Uses the activity's own FieldModel, the instance the screens render, not a separate one.
     * After pairing it waits for the signature pad, registers ink, then waits for the history
     * button, which appears only on the route page.
     */
    private fun board(): FieldModel = ViewModelProvider(app.activity)[FieldModel::class.java].apply {
        server = LOCAL
        connect("123456")
        app.await("driverSignature")
        registerSignature(ink()) {}
        app.await("history")
        settle()
    }

    /**
     * Several nodes can share a label, so the first is taken and scrolled into view before the
     * click.
     */
    private fun click(text: String) = app.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    @Test
    fun visitFromTheStopCardToTheSentReceipt() {
        val m = board()
        // Opens the first stop card's visit, which the final assertion checks as stop 101.
        click("작업 사진")
        app.onNodeWithTag("items").performClick()
        app.onNodeWithTag("category-전체").performClick()
        app.onNodeWithContentDescription("정수기 한 대 더하기").performClick()
        app.onNodeWithContentDescription("정수기 한 대 더하기").performClick()
        // Finishing the items asks for confirmation; saving it returns to the handover page, hence
        // the wait for its name field.
        app.onNodeWithTag("finish").performClick()
        app.onNodeWithText("예, 저장하겠습니다").performClick()
        app.await("handover")
        app.onNodeWithTag("handover").performTextInput("관리인")
        // A swipe on the native pad draws the handover signature.
        app.onNodeWithTag("signature").performScrollTo().performTouchInput { swipe(Offset(40f, 40f), Offset(300f, 140f)) }
        app.onNodeWithTag("submit").performScrollTo().performClick()
        m.settle()
        assertEquals("전송 완료", m.message)
        // The two plus taps on 정수기 give two units.
        assertEquals(2, m.board!!.stops.first { it.id == 101L }.units)
    }

    @Test
    fun historyByDayOpensTheRoundReportAndReceipt() {
        val m = board()
        val yesterday = LocalDate.now().minusDays(1)
        app.onNodeWithTag("history").performClick()
        // Today starts empty in the stub's history.
        app.onNodeWithText("이날 전송한 수거 내역이 없습니다.").assertExists()
        // Yesterday may fall in the previous month, which must be shown before its day button
        // exists.
        if (yesterday.month != LocalDate.now().month) app.onNodeWithContentDescription("이전 달").performClick()
        app.onNodeWithTag("day-$yesterday").performClick()
        // Round 5 and receipt 90 are the stub's seeded data for yesterday.
        app.onNodeWithTag("round-5").performClick()
        app.onNodeWithText("‹  내 수거 이력").assertExists()
        app.onNodeWithTag("receipt-90").performScrollTo().performClick()
        app.await("line")
        app.onNodeWithText("1번 정수기 2대").assertExists()
        // The seeded receipt's print copy carries the handover's ink, so its form is built.
        app.onNodeWithText("확인증 출력").performScrollTo().performClick()
        m.settle()
        // An empty message after printing means no print error was raised.
        assertEquals("", m.message)
    }

    @Test
    fun previousHandoverIsReusedAndPrinted() {
        val m = board()
        m.open(m.board!!.stops.first { it.id == 102L })
        m.setQuantity(m.board!!.products.first(), 1, 1)
        // No ink is drawn. The reuse button sends the stop with the previous handover's signature.
        app.onNodeWithText("허락 확인 후 사용").performScrollTo().performClick()
        m.settle()
        assertEquals("전송 완료", m.message)
        var form: ReceiptForm? = null
        m.printReceipt(m.board!!.stops.first { it.id == 102L }) { form = it }; m.settle()
        // The printed form records the reused handover's date, seven days back in the stub's data.
        assertEquals(LocalDate.now().minusDays(7).toString(), form!!.reusedFrom)
    }

    @Test
    fun contactDialsTheSite() {
        board()
        app.onNodeWithContentDescription("한빛아파트 담당자 연락처").performClick()
        app.onNodeWithText("전화걸기").performClick()
        val dial = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The contact's number is handed to the dialler through a tel: URI.
        assertEquals("tel:0432000000", dial.data.toString())
    }

    @Test
    fun placeIsShownOnTheMapAndSwitchedOnTheVisit() {
        val m = board()
        app.onAllNodesWithText("⋮").onFirst().performClick()
        app.onNodeWithText("위치 보기").performClick()
        val map = shadowOf(app.activity).nextStartedActivity
        // The place opens in the map app's package with the stop's address as the query.
        assertEquals("com.nhn.android.nmap", map.`package`)
        assertEquals("중앙로 12", map.data?.getQueryParameter("query"))
        click("작업 사진")
        app.onNodeWithContentDescription("수거처 선택").performClick()
        app.onNodeWithText("새봄빌라").performClick()
        // Picking another place on the open visit switches the active stop to 102.
        assertEquals(102L, m.active?.id)
    }

    @Test
    fun updateNoticeShowsANewerBuildUntilPutOff() {
        val m = ViewModelProvider(app.activity)[FieldModel::class.java]
        // The test expects no notice for a build older than the installed one, and none for this
        // page that lists two builds.
        assertNull(newerApk("""<a href="/manage/download/LKRC-Driver-0.1.9.apk">""", "0.1.53"))
        assertNull(newerApk("""href="/manage/download/LKRC-Driver-0.2.0.apk" href="/manage/download/LKRC-Driver-0.2.1.apk"""", "0.1.53"))
        // A page naming the newer build shows the notice. "미루기" (put off) then hides it.
        m.updates.accept("""<a href="/manage/download/LKRC-Driver-0.2.0.apk">""")
        app.onNodeWithText("새 버전이 있어요  ·  0.2.0").assertExists()
        app.onNodeWithText("미루기").performClick()
        app.onNodeWithText("새 버전이 있어요  ·  0.2.0").assertDoesNotExist()
    }

    @Test
    fun productOrderIsEditedFromTheDriversPage() {
        val m = board()
        app.onNodeWithTag("profile").performClick()
        app.onNodeWithTag("order").performClick()
        app.onNodeWithTag("orderGroup").performClick()
        app.onNodeWithTag("orderGroup-전체").performClick()
        // Tap-to-move, through the tiles' click actions (the grid also reads long presses).
        app.onNodeWithText("의류건조기").performSemanticsAction(SemanticsActions.OnClick)
        app.onNodeWithText("정수기").performSemanticsAction(SemanticsActions.OnClick)
        app.onNodeWithTag("orderSave", useUnmergedTree = true).performClick()
        // After the tap-to-move and save, the stored order for the "전체" group starts with D14.
        assertEquals(listOf("D14", "A3", "A4"), ProductOrder(m.getApplication(), m.layoutOwner).load("전체", m.board!!.products).map { it.id })
    }
}
