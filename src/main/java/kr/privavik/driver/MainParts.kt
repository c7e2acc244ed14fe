/*
 * Holds fixed pieces of Compose UI (button captions, dialog texts, field labels, icons and one
 * tappable settings-style row) as ready-made composable lambdas kept in fields of a single object.
 * None of them reads a parameter or state, so each field is built once and the same instance is
 * handed to every caller, which lets Compose treat that slot content as unchanged between
 * recompositions. Fields typed RowScope.() -> Unit fit Row-based content slots such as a Material3
 * Button's content, while plain () -> Unit fields fit icon, label, title or text slots. Editing a
 * field changes it for every screen that uses that field.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Ready-made composable lambdas for the driver screens; none reads state or arguments. */
object MainParts {
    /**
     * Runs with the caller's RowScope as receiver, so whatever IconText emits lands directly in
     * the button's row.
     */
    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        IconText(Glyph.Refresh, "새로고침")
    }

    /**
     * Same 23.dp size as the Calendar and Account symbols below; changing only one makes the three
     * differ.
     */
    internal val truckIcon: @Composable () -> Unit = {
        Symbol(Glyph.Truck, size = 23.dp)
    }

    internal val visitListText: @Composable () -> Unit = {
        Text("방문 목록")
    }

    internal val calendarIcon: @Composable () -> Unit = {
        Symbol(Glyph.Calendar, size = 23.dp)
    }

    internal val historyText: @Composable () -> Unit = {
        Text(text = "내 수거 이력")
    }

    internal val accountIcon: @Composable () -> Unit = {
        Symbol(Glyph.Account, size = 23.dp)
    }

    internal val profileText: @Composable () -> Unit = {
        Text(text = "내 정보")
    }

    /**
     * spacedBy(12.dp) puts 12dp between the home symbol, the text column and the arrow, and
     * padding(16.dp) insets all three from the slot's edges.
     */
    internal val orderSettingsRow: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(16.dp)
        ) {
            Symbol(Glyph.Home, size = 22.dp, color = Teal)
            // weight(1f) comes from RowScope, so this Column must stay a direct child of the Row;
            // it takes all width the two symbols leave, pushing the arrow to the far end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "품목 순서 편집", fontWeight = FontWeight.Bold, color = Dark)
                Text(text = "이 휴대전화에 분류별로 저장", fontSize = 13.sp, color = Slate)
            }
            // No size is passed, so Symbol's own default applies here, unlike the explicit 22.dp
            // on the home symbol.
            Symbol(Glyph.Arrow, color = Slate)
        }
    }

    internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text("확인")
    }

    internal val confirmReleaseLabel: @Composable RowScope.() -> Unit = {
        Text("확인 후 해제")
    }

    /**
     * Same text as loginCancelLabel, reuseCancelLabel and signatureCancelLabel, yet a separate
     * object; each caller keeps its own field, so editing one leaves the others unchanged.
     */
    internal val releaseCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "취소")
    }

    /**
     * Unlike the button captions around it, this has no RowScope receiver, so it fits a dialog's
     * title or text slot rather than a button's content.
     */
    internal val releaseQuestionText: @Composable () -> Unit = {
        Text("이 확인증의 전송 대기를 해제할까요?")
    }

    internal val releaseItemLabel: @Composable RowScope.() -> Unit = {
        Text("이 건 대기 해제")
    }

    internal val closeAndContinueLabel: @Composable RowScope.() -> Unit = {
        Text(text = "닫고 계속하기")
    }

    internal val loginCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "취소")
    }

    internal val practiceTitle: @Composable () -> Unit = {
        Text(text = "수거 연습하기", fontWeight = FontWeight.Bold)
    }

    /**
     * The colour is a fixed ARGB literal rather than one of the named colours used elsewhere here,
     * so changing those names does not affect it.
     */
    internal val workLoginLabel: @Composable RowScope.() -> Unit = {
        Text(text = "업무 로그인", color = Color(0xFF385F88))
    }

    internal val backToLoginLabel: @Composable RowScope.() -> Unit = {
        Text(text = "로그인으로 돌아가기")
    }

    internal val driverLoginLabel: @Composable RowScope.() -> Unit = {
        Text(text = "기사 로그인")
    }

    internal val workServerText: @Composable () -> Unit = {
        Text(text = "ACME 업무 서버")
    }

    internal val usbServerText: @Composable () -> Unit = {
        Text(text = "USB 개발용")
    }

    internal val serverAddressText: @Composable () -> Unit = {
        Text(text = "서버 주소")
    }

    /**
     * Only shows the label; nothing in this lambda checks how many digits are entered.
     */
    internal val pairingCodeText: @Composable () -> Unit = {
        Text(text = "연결 번호 9자리")
    }

    internal val practiceLabel: @Composable RowScope.() -> Unit = {
        Text(text = "수거 연습하기")
    }

    internal val discardAndCloseLabel: @Composable RowScope.() -> Unit = {
        Text(text = "버리고 닫기")
    }

    internal val keepEditingLabel: @Composable RowScope.() -> Unit = {
        Text(text = "계속 수정")
    }

    internal val discardEditQuestionText: @Composable () -> Unit = {
        Text(text = "수정한 내용을 버릴까요?")
    }

    internal val saveAndLeaveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "저장하고 나가기")
    }

    /**
     * Identical to confirmClearLabel; both exist as separate instances.
     */
    internal val clearAndLeaveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "지우고 나가기")
    }

    internal val confirmClearLabel: @Composable RowScope.() -> Unit = {
        Text(text = "지우고 나가기")
    }

    internal val keepEnteringLabel: @Composable RowScope.() -> Unit = {
        Text(text = "계속 입력")
    }

    /**
     * The leading chevron and two spaces are part of the literal, so the visible spacing comes
     * from the string itself.
     */
    internal val backToListLabel: @Composable RowScope.() -> Unit = {
        Text(text = "‹  방문 목록", color = Mint)
    }

    /**
     * Bold at 16.sp, larger than the default caption style the other button texts keep.
     */
    internal val registerItemsLabel: @Composable RowScope.() -> Unit = {
        Text("품목 등록", fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }

    internal val reuseLabel: @Composable RowScope.() -> Unit = {
        Text(text = "허락 확인 후 사용")
    }

    internal val reuseCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "취소")
    }

    internal val reuseQuestionText: @Composable () -> Unit = {
        Text(text = "이전 서명을 사용할까요?")
    }

    internal val handoverNameText: @Composable () -> Unit = {
        Text(text = "인계자 이름")
    }

    internal val recoverSignatureLabel: @Composable RowScope.() -> Unit = {
        Text(text = "서명 복구", fontWeight = FontWeight.Bold)
    }

    internal val sendLaterLabel: @Composable RowScope.() -> Unit = {
        Text(text = "나중에 전송")
    }

    internal val logoutLabel: @Composable RowScope.() -> Unit = {
        IconText(Glyph.Exit, "로그아웃")
    }

    internal val rewriteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "다시 쓰기")
    }

    internal val saveSignatureLabel: @Composable RowScope.() -> Unit = {
        Text(text = "서명 저장")
    }

    internal val signatureCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "취소")
    }

    /**
     * Same text as rewriteLabel, kept as its own instance.
     */
    internal val clearSignatureLabel: @Composable RowScope.() -> Unit = {
        Text(text = "다시 쓰기")
    }
}
