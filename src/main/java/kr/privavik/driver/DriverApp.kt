/*
 * Root of the driver UI that MainActivity sets as content. It picks one screen from the model's
 * state: pairing and sign-in until connected, the open stop (items or handover and signature),
 * the driver report of a viewed round, the history by day, the driver's own page, or the board.
 */
package kr.privavik.driver

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.time.LocalDate

/**
 * Chooses exactly one screen, and the order of the `when` branches sets the priority. An unpaired
 * app always shows pairing. An open stop wins over everything else, so a set historyDay or profile
 * flag stays hidden until the stop is closed. A connected driver without a board sees only a
 * refresh button. A missing driver signature blocks the report, history, profile and route alike.
 */
@Composable
fun DriverApp(model: FieldModel) {
    MaterialTheme(colorScheme = AppColorScheme) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                // The update and delivery notices and the model's message sit above every branch,
                // so they show even on the pairing screen.
                UpdateNotice(model.updates, model.profile)
                Notice(model)
                // An empty message takes no space; any non-empty text appears in a teal line under
                // the notices.
                if (model.message.isNotEmpty()) Text(model.message, Modifier.padding(12.dp, 4.dp).testTag("message"), Teal)
                val stop = model.active
                val round = model.viewedRound
                when {
                    !model.connected -> Pairing(model)
                    // The callback clears inItems, so the next composition falls through to the
                    // Handover branch for the same stop.
                    stop != null && model.inItems -> CollectionScreen(model, stop) { model.inItems = false }
                    stop != null -> Handover(model, stop)
                    // Reached only once connected with no stop open. The button is disabled while
                    // the model is busy, so a refresh cannot be started twice.
                    model.board == null -> Button({ model.refresh() }, enabled = !model.busy, content = MainParts.refreshLabel)
                    // Checked after the board exists, so a freshly paired driver is held on the
                    // signature pad until registerSignature succeeds. The tests wait for the
                    // "driverSignature" tag for this reason.
                    model.needsDriverSignature -> Page { SignaturePad(model) }
                    // The round report is followed by that round's filed receipts, and each can be
                    // expanded for detail and printing.
                    round != null -> Page { DriverReport(model, round); Receipts(model, round) }
                    model.historyDay != null -> History(model)
                    model.profile -> Profile(model)
                    else -> Route(model)
                }
            }
        }
    }
}

/**
 * Wraps a screen in a scrolling, padded column with 8dp between children. The content lambda runs
 * in ColumnScope, so callers can use weight and other column modifiers.
 */
@Composable
private fun Page(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)

@Composable
private fun Notice(model: FieldModel) {
    // No notice means nothing at all is drawn, not even the mismatch buttons below.
    val notice = model.notice ?: return
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Text(
            when (notice) {
                // Shows the live queue size, so the count drops as queued receipts are sent.
                DeliveryNotice.WAITING -> "전송 대기 ${model.queue.size}건"
                DeliveryNotice.RECONNECT -> "다시 로그인하면 대기 중인 확인증을 보냅니다."
                // Lists the rejected visits with joinToString's default ", " separator.
                DeliveryNotice.REJECTED -> "전송 거절 · ${model.rejectedVisits.joinToString()}"
                DeliveryNotice.STORAGE -> "기기 저장 오류"
            },
            Modifier.weight(1f).testTag("notice"), Dark, fontWeight = FontWeight.Bold,
        )
        // A retry button appears only for the waiting notice and calls submit with no arguments,
        // the same call as the main send button.
        if (notice == DeliveryNotice.WAITING) TextButton({ model.submit() }, enabled = !model.busy) { Text("다시 전송") }
        TextButton(HideNoticeAction(model), content = MainParts.closeAndContinueLabel)
    }
    // Adds one release button for each queued item the model reports as a mismatch. With two such
    // items, two buttons appear, each releasing its own item.
    model.queue.filter(model::mismatch).forEach { item ->
        TextButton({ model.dismissMismatch(item) }, Modifier.padding(horizontal = 12.dp), enabled = !model.busy, content = MainParts.releaseItemLabel)
    }
}

/**
 * Pairing and sign-in form. The typed code, name and passwords live in remembered state, so they
 * are kept while this screen stays composed and cleared once it leaves composition, for example
 * after connecting.
 */
@Composable
private fun Pairing(model: FieldModel) = Page {
    val focus = LocalFocusManager.current
    // Kept as a MutableState object rather than a delegate, because the same object is handed to
    // PairingPracticeOptionsAction and closed by the menu items.
    val practiceMenu = remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    BrandName()
    // In practice mode a title and a button back to normal login replace the pairing part further
    // down.
    if (model.practice) {
        MainParts.practiceTitle()
        TextButton({ model.choosePractice(false) }, content = MainParts.backToLoginLabel)
    }
    MainParts.serverAddressText()
    // Each radio is checked when model.server equals its URL, and tapping it writes that URL back.
    // The test tag is the URL itself, which is how StartAppTest selects LOCAL.
    listOf("https://api.driver.example" to MainParts.workServerText, LOCAL to MainParts.usbServerText).forEach { (url, label) ->
        Row { RadioButton(model.server == url, { model.server = url }, Modifier.testTag(url)); label() }
    }
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().testTag("name"), label = { Text("아이디") }, singleLine = true)
    OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth().testTag("password"), label = { Text("비밀번호") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
    // The new-password field and its cancel button appear only while the model asks for a forced
    // password change.
    if (model.changing) {
        OutlinedTextField(next, { next = it }, Modifier.fillMaxWidth().testTag("next"), label = { Text("새 비밀번호") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        TextButton({ model.cancelChange() }, content = MainParts.releaseCancelLabel)
    }
    // The new password is passed only while changing and null otherwise, so leftover text in the
    // hidden field is never sent.
    Button({ model.login(name, password, next.takeIf { model.changing }, true) }, Modifier.fillMaxWidth().testTag("login"), enabled = !model.busy, content = MainParts.driverLoginLabel)
    // Code pairing and the practice menu are offered only outside practice mode.
    if (!model.practice) {
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth().testTag("code"), label = MainParts.pairingCodeText, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        OutlinedButton({ model.connect(code) }, Modifier.fillMaxWidth().testTag("connect"), enabled = !model.busy) { Text("연결") }
        OutlinedButton(PairingPracticeOptionsAction(model, focus, practiceMenu), Modifier.testTag("practice"), content = MainParts.practiceLabel)
        // Each menu item closes the menu before acting: one starts the demo, the other switches to
        // practice login.
        DropdownMenu(practiceMenu.value, { practiceMenu.value = false }) {
            DropdownMenuItem(MainParts.practiceTitle, { practiceMenu.value = false; model.startDemo() }, Modifier.testTag("demo"))
            DropdownMenuItem({ Text("업무 로그인", color = Color(0xFF385F88)) }, { practiceMenu.value = false; model.choosePractice(true) }, Modifier.testTag("practiceLogin"))
        }
    }
}

@Composable
private fun Route(model: FieldModel) = Page {
    // Draws nothing if the board is gone by the time this page composes.
    val board = model.board ?: return@Page
    // Today's date and the set of stops that have queued receipts go to forVisitList. The
    // resulting stops feed the pending count, the round buttons and the visit list below.
    val stops = board.forVisitList(LocalDate.now(), model.queue.map { it.stop }.toSet()).stops
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(driverTitle(board.name, model.demo), Modifier.weight(1f), Dark, fontWeight = FontWeight.Bold)
        // Refresh is disabled in demo mode as well as while busy.
        TextButton({ model.refresh() }, enabled = !model.busy && !model.demo, content = MainParts.refreshLabel)
        TextButton({ model.disconnect() }, Modifier.testTag("logout"), enabled = !model.busy, content = MainParts.logoutLabel)
    }
    Row {
        TextButton({ model.historyDay = LocalDate.now().toString() }, Modifier.testTag("history")) { MainParts.historyText() }
        TextButton({ model.profile = true }, Modifier.testTag("profile")) { MainParts.profileText() }
    }
    // Counts only included stops that have no receipt yet. With three included stops of which one
    // is filed, the overview gets 2.
    RouteOverview(board, model.demo, stops.count { it.included && it.receipt.isEmpty() })
    // One button per distinct round among the listed stops. Stops in rounds 1, 1 and 2 give two
    // buttons.
    stops.map { it.round }.distinct().forEach { round ->
        TextButton({ model.viewRound(round) }, Modifier.testTag("round-$round"), content = receiptDetailLabel)
    }
    // VisitFilter decides the list, region and search state, and each filtered result is rendered
    // by VisitProgress.
    VisitFilter(model, stops) { list, region, searching -> VisitProgress(model, list, region, searching) }
}

@Composable
private fun Handover(model: FieldModel, stop: Stop) = Page {
    // The system back key closes the stop directly through open(null). The on-screen back button
    // below instead goes through returnFromDraft whenever the form has input.
    BackHandler { model.open(null) }
    Row {
        TextButton({ if (model.form.hasInput) model.returnFromDraft() else model.open(null) }, content = MainParts.backToListLabel)
        TextButton({ model.discard() }, Modifier.testTag("discard"), content = MainParts.clearAndLeaveLabel)
    }
    Text(stop.name, color = Dark, fontWeight = FontWeight.Bold)
    AssignedPlace(model, stop)
    // Setting inItems makes DriverApp switch to the item collection screen for this stop.
    Button({ model.inItems = true }, Modifier.fillMaxWidth().testTag("items"), content = MainParts.registerItemsLabel)
    // One line per product total, with the units summed across sites.
    model.lines.totals().forEach { Text("${it.name} ${it.units}대") }
    OutlinedTextField(model.handoverName, { model.handoverName = it }, Modifier.fillMaxWidth().testTag("handover"), label = MainParts.handoverNameText, singleLine = true)
    // The key rebuilds the native pad when the stop changes or when ink switches between null and
    // set. AndroidView's factory runs only once per key, so without it a cleared or switched stop
    // would keep the old drawing.
    key(stop.id, model.ink == null) {
        // The pad reports a PNG after drawing. A null result is ignored, and a real one goes to
        // EntrySignAction.
        AndroidView({ Signature(it, model.ink) { png -> png?.let(EntrySignAction(model)) } }, Modifier.fillMaxWidth().height(180.dp).testTag("signature"))
    }
    // Offers recovery only when the model reports stored ink that can be restored.
    if (model.canRecoverInk) TextButton({ model.recoverInk() }, content = MainParts.recoverSignatureLabel)
    // Clearing ink flips the key above, so the pad is recreated blank.
    if (model.ink != null) TextButton({ model.ink = null }, content = MainParts.rewriteLabel)
    // With a previous handover on the stop, a second send path submits that handover for reuse
    // instead of new ink.
    stop.previousHandover?.let { previous ->
        MainParts.reuseQuestionText()
        OutlinedButton({ model.submit(reuse = previous) }, enabled = !model.busy, content = MainParts.reuseLabel)
    }
    Button({ model.submit() }, Modifier.fillMaxWidth().testTag("submit"), enabled = !model.busy) { Text("확인증 전송") }
    // Saves the visit with saveOnly set instead of sending it now.
    OutlinedButton({ model.submit(saveOnly = true) }, Modifier.fillMaxWidth(), enabled = !model.busy, content = MainParts.sendLaterLabel)
}

@Composable
private fun Receipts(model: FieldModel, round: Long) {
    // Takes the round's visits from the board, or none if there is no board, and keeps only those
    // that already have a receipt.
    model.board?.visits(round).orEmpty().filter { it.receipt.isNotEmpty() }.forEach { stop ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stop.name, Modifier.weight(1f), Dark)
            TextButton({ model.viewReceipt(stop) }, Modifier.testTag("receipt-${stop.id}"), enabled = !model.busy, content = receiptDetailLabel)
        }
        // Detail belongs to a single stop, so lines and the print button appear only under the
        // stop whose receipt was opened; every other stop shows just its row.
        val detail = model.detail?.takeIf { it.stop.id == stop.id } ?: return@forEach
        // For site 1 with two units of 정수기 this reads "1번 정수기 2대", the text ScreenTest looks for.
        detail.lines.forEach { Text("${it.site}번 ${it.item.name} ${it.qty}대", Modifier.testTag("line")) }
        PrintReceipt(model, stop, Modifier.fillMaxWidth())
    }
}

@Composable
private fun History(model: FieldModel) = Page {
    // Back leaves history by clearing historyDay, which returns DriverApp to the route.
    BackHandler { model.historyDay = null }
    val day = model.historyDay ?: return@Page
    // historyDay is an ISO date string. The month is its first day, and take(7) of "yyyy-MM-01"
    // leaves "yyyy-MM", which is used as a prefix to match days.
    val month = LocalDate.parse(day).withDayOfMonth(1)
    val monthText = month.toString().take(7)
    val history = model.board?.history.orEmpty()
    TextButton({ model.historyDay = null }, content = historyButtonLabel)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Month arrows set historyDay to the first of the neighbouring month, so the selected day
        // there may have no rounds and shows the empty text.
        TextButton({ model.historyDay = month.minusMonths(1).toString() }, content = { previousMonthText() })
        Text(monthText, color = Dark, fontWeight = FontWeight.Bold)
        TextButton({ model.historyDay = month.plusMonths(1).toString() }, content = { nextMonthText() })
    }
    // Counts history entries per day within the shown month and sorts the ISO day strings, which
    // orders them by date. Three entries on one day show as "· 3곳", and the selected day is bold.
    DriverHistoryGroupingBy(history.map { it.day }.filter { it.startsWith(monthText) }).eachCount().toSortedMap().forEach { (date, count) ->
        TextButton({ model.historyDay = date }, Modifier.testTag("day-$date")) { Text("$date · ${count}곳", fontWeight = if (date == day) FontWeight.Bold else null) }
    }
    // Each round sent on the selected day appears once, however many stops it has.
    val rounds = history.filter { it.day == day }.map { it.round }.distinct()
    if (rounds.isEmpty()) emptyHistoryText()
    rounds.forEach { round -> TextButton({ model.viewRound(round) }, Modifier.testTag("round-$round"), content = receiptDetailLabel) }
}

@Composable
private fun Profile(model: FieldModel) {
    BackHandler { model.profile = false }
    // Local flag that swaps the whole profile for the order settings. It is lost if Profile leaves
    // composition.
    var ordering by remember { mutableStateOf(false) }
    val board = model.board ?: return
    // The ProductOrder is remembered per layoutOwner, so practice and normal sign-ins get separate
    // orders. The callback clears the flag and brings the profile back.
    if (ordering) return OrderSettings(board.products, remember(model.layoutOwner) { ProductOrder(model.getApplication(), model.layoutOwner) }) { ordering = false }
    Page {
        TextButton({ model.profile = false }, content = MainParts.backToListLabel)
        Text(driverTitle(board.name, model.demo), color = Dark, fontWeight = FontWeight.Bold)
        Surface({ ordering = true }, Modifier.testTag("order"), content = MainParts.orderSettingsRow)
        // The signature pad is hidden in demo mode.
        if (!model.demo) SignaturePad(model)
        TextButton({ model.disconnect() }, enabled = !model.busy, content = MainParts.logoutLabel)
    }
}

@Composable
private fun SignaturePad(model: FieldModel) {
    var problem by remember { mutableStateOf<String?>(null) }
    // Counter used only as the pad's key, not a delivery round. Bumping it recreates the native
    // pad blank.
    var round by remember { mutableStateOf(0) }
    key(round) {
        // Every drawing replaces enrollmentInk with the pad's latest PNG, or with null.
        AndroidView({ Signature(it, model.enrollmentInk) { png -> model.enrollmentInk = png } }, Modifier.fillMaxWidth().height(180.dp).testTag("driverSignature"))
    }
    // Shows the error text handed back by registerSignature's callback; it stays until
    // SignaturePad leaves composition.
    problem?.let { Text(it, color = Color(0xFFB3261E)) }
    Row {
        TextButton({ model.enrollmentInk = null; round++ }, content = MainParts.clearSignatureLabel)
        // Disabled until something is drawn and while busy. Failures arrive through the callback
        // as problem text.
        Button({ model.enrollmentInk?.let { png -> model.registerSignature(png) { problem = it } } }, Modifier.testTag("registerSignature"), enabled = !model.busy && model.enrollmentInk != null, content = MainParts.saveSignatureLabel)
    }
}
