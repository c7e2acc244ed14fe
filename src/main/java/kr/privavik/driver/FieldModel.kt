/*
 * These extensions on FieldModel cover four jobs: reading the stored sign-in value, deciding a
 * startup notice, loading a stop's collection detail, and running actions with shared failure
 * handling. Control for an action goes through `work`. On an ordinary exception, `work` calls
 * `handleFailure` and then `settle`. On cancellation or any other throwable, it calls `settle` and
 * rethrows. All of these steps read and write the model's shared `message`, `notice`, `busy`,
 * `pending` and retry state.
 */
package kr.privavik.driver

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteException
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// auto 저장소에 저장된 값을 읽습니다.
internal fun FieldModel.savedValue(): String? = auto.read()

// 확인되지 않은 전송이나 "pending|" 항목이 남아 있으면 재연결 안내를 돌려줍니다.
internal fun FieldModel.startupNotice(): DeliveryNotice? {
    // Unconfirmed outbox sends are checked first. Leftover `pending|` preference keys also trigger
    // the reconnect notice.
    if (outbox.hasUnconfirmed()) return DeliveryNotice.RECONNECT
    if (prefs.all.keys.any { it.startsWith("pending|") }) return DeliveryNotice.RECONNECT
    return null
}

// 현재 보고 있는 회차의 수거 내역을 불러옵니다.
internal suspend fun FieldModel.viewReceiptRemote(stop: Stop) {
    // The detail loads only when the stop has a receipt and its round equals `viewedRound`. A null
    // `viewedRound` also skips the load.
    if (stop.receipt.isEmpty()) return
    val round = stop.round
    val viewed = viewedRound
    if (viewed == null || round != viewed) return
    // Clearing the message first stops an earlier error from staying on screen.
    message = ""
    // In demo mode, the detail is built from the stop's own `collected` data without calling the
    // API.
    if (demo) {
        detail = VisitDetail(stop, stop.collected, 0, 0, false)
        return
    }
    try {
        detail = withContext(Dispatchers.IO) { api.receipt(stop) }
    } catch (error: Exception) {
        // Cancellation and unauthorized responses propagate to the caller.
        if (error is CancellationException) throw error
        if (error is Invalid && error.status == 401) throw error
        // For other failures, `detail` keeps its previous value.
        message = "수거 내역을 불러오지 못했습니다. 연결과 최신 배정을 확인하세요."
    }
}

// 작업을 실행하고 실패를 안내 문구로 바꾼 뒤 상태를 정리합니다.
internal suspend fun FieldModel.runWork(action: suspend () -> Unit) {
    // An ordinary exception is swallowed after `handleFailure` runs. The `finally` block still
    // settles the state if `handleFailure` itself throws.
    try {
        action()
    } catch (error: CancellationException) {
        settle()
        throw error
    } catch (error: Exception) {
        try {
            handleFailure(error)
        } finally {
            settle()
        }
        return
    } catch (error: Throwable) {
        settle()
        throw error
    }
    settle()
}

// 수거 내역을 품목별 합계로 묶습니다.
internal fun List<Line>.totals(): List<Tally> =
    groupBy { line -> line.item.id }.map { (id, group) -> Tally(id, group.first().item.name, group.sumOf { line -> line.qty }) }

private fun FieldModel.settle() {
    // The waiting notice is hidden only once nothing is pending. `busy` is cleared and a retry is
    // scheduled on every path.
    if (!pending && notice == DeliveryNotice.WAITING) hideNotice()
    busy = false
    scheduleRetry()
}

private fun FieldModel.handleFailure(error: Exception) {
    // For errors other than `Invalid`, `status` is null, so only the storage, pending and fallback
    // messages can apply.
    val status = (error as? Invalid)?.status
    // An unauthorized response while connected drops the saved sign-in and identity.
    if (status == 401 && connected) {
        auto.clear()
        changing = false
        // `pending` is read before `clearIdentity`, so the reconnect notice reflects the state as
        // it was before clearing.
        val wasPending = pending
        clearIdentity()
        if (wasPending) notice = DeliveryNotice.RECONNECT
    }
    message = when {
        error is SQLiteException -> "기기 저장 오류 · 저장 공간을 확인하고 새로고침하세요."
        status == 0 -> "HTTPS 서버 주소를 확인하세요."
        status == 401 -> if (usingAccount) "아이디와 비밀번호 또는 계정 상태를 확인하세요." else "연결 번호를 다시 확인하세요."
        status == 429 -> "연결 요청이 많습니다. 잠시 후 다시 시도하세요."
        (status == 400 || status == 409) && changing -> "이전 비밀번호와 다른 비밀번호를 4자 이상 입력하세요."
        (status == 400 || status == 409) -> "등록 보류 · 사무실에서 배정과 등록 내역을 확인하세요."
        // The first matching branch wins. For example, if `waits[retries]` is 5_000, the message
        // shows 5초.
        pending && retryable && retries < waits.size ->
            "전송 대기 · ${waits[retries] / 1_000}초 후 자동 재시도합니다."
        pending -> "전송 대기 · 연결 후 같은 내역으로 다시 보내세요."
        else -> "서버에 연결할 수 없습니다. 주소와 연결 상태를 확인하세요."
    }
    // A storage error always sets the STORAGE notice. Otherwise the waiting notice appears only
    // when no notice is set.
    if (error is SQLiteException) notice = DeliveryNotice.STORAGE
    else if (notice == null && pending) showWaiting(false)
}

/*
 * Holds the screen state for a driver's field session, whether signed in or in demo, and moves
 * finished visits from the stop form to the server. Signing in with login, connect or a restored
 * session runs begin, which loads the board through load and merges it with the persisted outbox
 * queue. Opening a stop with open restores its draft and any saved signature, and update keeps the
 * draft stored. submit checks the form, puts a payload in the outbox and hands off to sendQueue,
 * which sends eligible items one at a time. Failed sends retry on a backoff timer while the list
 * is in the foreground. Actions pass through work, which refuses to start while busy is set, and
 * demo mode keeps everything in memory through recordSample.
 */
/**
 * Most properties are Compose state read by the UI and changed on viewModelScope's main
 * dispatcher; network and storage calls are moved to Dispatchers.IO with withContext.
 */
class FieldModel(app: Application) : AndroidViewModel(app) {
    internal val prefs = app.getSharedPreferences("lkrc", Context.MODE_PRIVATE)
    var practice by mutableStateOf(false)
        private set
    var changing by mutableStateOf(false)
        internal set
    /**
     * A missing stored server, or one equal to the single excluded host, falls back to the default
     * host.
     */
    var server by mutableStateOf(
        prefs.getString("server", "https://api.driver.example")?.takeIf { it != "https://staging.driver.example" }
            ?: "https://api.driver.example",
    )
    /**
     * Replaced with a fresh instance by choosePractice and disconnect, so code that must reach the
     * previous session, such as the logout in disconnect, captures it first.
     */
    internal var api = FieldApi()
    internal val auto = AutoLogin(app)
    internal val updates = AppUpdate(app)
    internal var usingAccount = false
    var board by mutableStateOf<Board?>(null)
    var active by mutableStateOf<Stop?>(null)
    var viewedRound by mutableStateOf<Long?>(null)
        private set
    var detail by mutableStateOf<VisitDetail?>(null)
        internal set
    var profile by mutableStateOf(false)
    var historyDay by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var message by mutableStateOf("")
    internal val outbox = ReceiptQueue(app)
    var queue by mutableStateOf<List<QueuedVisit>>(emptyList())
        private set
    private var drafts: VisitDrafts? = null
    var sending by mutableStateOf<String?>(null)
        private set
    var notice by mutableStateOf<DeliveryNotice?>(null)
        internal set
    var rejectedVisits by mutableStateOf<List<String>>(emptyList())
        private set
    /**
     * Keys of queued items the waiting notice has already announced. A mismatched item gets a
     * ":changed" suffix, so an item whose assignment changes is announced again.
     */
    private val notified = mutableSetOf<String>()
    /**
     * Ensures the session restore or startup check runs only on the first visible(true) call.
     */
    private var checkedAtStart = false
    private var foreground = false
    var connected by mutableStateOf(false)
    internal var enrollmentInk by mutableStateOf<ByteArray?>(null)
    var demo by mutableStateOf(false)
        private set
    /**
     * In-memory drafts for demo stops, keyed by stop id and cleared when a demo starts.
     */
    private val demoDrafts = mutableMapOf<Long, VisitDraft>()
    var form by mutableStateOf(VisitDraft())
        private set
    /**
     * Scopes signature-recovery ids, so demo stops never share ids with a real account.
     */
    internal val layoutOwner: String get() = if (demo) "demo" else api.layoutOwner
    private val recovery = SignatureRecovery(app, viewModelScope)
    /**
     * Recovery id of the active stop's signature. It is empty when no stop is open or when a
     * received stop is opened through openCollected.
     */
    private var inkKey = ""
    var selectedHandover by mutableStateOf<PreviousHandover?>(null)
    var ink by mutableStateOf<ByteArray?>(null)
    var inItems by mutableStateOf(false)
    var pendingProduct by mutableStateOf<String?>(null)
    var handoverName by mutableStateOf("")
    /**
     * editId and editBody let a retried saveEdit with unchanged lines send the same request id.
     */
    internal var editId = ""
    private var editBody: List<Line>? = null
    var savedVisitId by mutableStateOf<Long?>(null)
        private set
    val lines: List<Line> get() = form.lines
    val zero: Boolean get() = form.zero
    /**
     * Backoff delays indexed by retries: 0 waits 4s, 1 waits 12s, 2 waits 30s, and at 3 willRetry
     * turns false, so automatic retrying stops.
     */
    internal val waits = longArrayOf(4000L, 12000L, 30000L)
    internal var retries by mutableIntStateOf(0)
    /**
     * True only when the last failure was temporary or the queue still holds eligible items;
     * scheduleRetry needs it.
     */
    internal var retryable by mutableStateOf(false)
    private var retryJob: Job? = null
    val willRetry: Boolean
        get() = pending && retryable && retries < waits.size
    val pending: Boolean
        get() = queue.isNotEmpty()
    val pendingMismatch: Boolean
        get() = queue.any(::mismatch)
    /**
     * A connected real session whose board has no driver signature id blocks opening stops,
     * submitting and retrying until registerSignature succeeds.
     */
    val needsDriverSignature: Boolean
        get() = connected && !demo && board?.driverSignatureId.isNullOrBlank()

    /**
     * Ignored while connected, busy or changing. It also drops the current FieldApi for a new one.
     */
    fun choosePractice(value: Boolean) {
        if (connected || busy || changing) return
        practice = value
        api = FieldApi()
        message = ""
    }

    fun cancelChange() {
        changing = false
        message = ""
    }

    /**
     * Skipped for demo, for stops without a receipt and for stops under correction. Cancellation
     * and 401 escape the work action; any other failure becomes a message chosen by status, with
     * 409 meaning a correction is awaiting approval and 404 meaning the receipt was not found.
     */
    internal fun printReceipt(stop: Stop, start: (ReceiptForm) -> Unit) = work {
        if (demo || stop.receipt.isBlank() || stop.correcting) return@work
        message = ""
        try {
            val form = withContext(Dispatchers.IO) { PrintReceiptForm(this@FieldModel, stop)(this) }
            start(form)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (error is Invalid && error.status == 401) throw error
            message = when ((error as? Invalid)?.status) {
                409 -> "정정 대기 중인 확인증은 승인 후 출력할 수 있어요."
                404 -> "출력할 확인증을 찾지 못했습니다. 방문 목록을 새로고침하세요."
                else -> "확인증을 준비하지 못했습니다. 연결을 확인하고 목록을 새로고침하세요."
            }
        }
    }

    /**
     * Ignored while busy or while a stop is open, so the round view cannot change under an open
     * form.
     */
    fun viewRound(round: Long?) {
        if (busy || active != null) return
        detail = null
        viewedRound = round
        message = ""
    }

    fun viewReceipt(stop: Stop) = work { viewReceiptRemote(stop) }

    fun hideNotice() {
        notice = null
        rejectedVisits = emptyList()
    }

    /**
     * With force false, the notice shows only when some current key is new. Example: notified
     * holds {a}, and item a becomes mismatched; its key "a:changed" is new, so WAITING is shown
     * again.
     */
    fun showWaiting(force: Boolean = true) {
        if (!connected || demo || needsDriverSignature || active != null || !pending) return
        val keys = queue.map { item -> item.id + if (mismatch(item)) ":changed" else "" }
        if (force || keys.any { key -> key !in notified }) {
            notified += keys
            notice = DeliveryNotice.WAITING
        }
    }

    /**
     * Resets everything tied to the signed-in identity. open(null) runs last, after connected is
     * false, so the retry it tries to schedule returns at once.
     */
    internal fun clearIdentity() {
        resetRetry()
        recovery.reset()
        drafts = null
        queue = emptyList()
        notified.clear()
        hideNotice()
        detail = null
        viewedRound = null
        historyDay = null
        profile = false
        enrollmentInk = null
        connected = false
        board = null
        open(null)
    }

    /**
     * Builds two practice stops for today in rounds 1 and 2, plus products taken from appliances.
     * Nothing is sent to the server in this mode.
     */
    fun startDemo() {
        if (busy || connected) return
        val day = LocalDate.now().toString()
        val first = Stop(
            1, 1, day, "가상 한빛단지", 1, 2, "연습로 12",
            "관리동 옆 수거함 2개", "", 0, "", 0L, "",
            area = "연습 1호", vehicle = "연습차",
        )
        demoDrafts.clear()
        val secondRound = first.copy(2, 1, day, "가상 새봄단지", 2, 1, "연습로 30", "후문 옆")
        board = Board(
            name = "연습 기사", stops = listOf(first, secondRound),
            products = appliances.map { (id, item) -> Product(id, item.name) },
        )
        demo = true
        connected = true
        open(null)
    }

    val hasSavedInk: Boolean
        get() = active != null && recovery.get(inkKey) != null

    /**
     * Needs an open stop with no ink yet, no busy action and a complete form. The saved name must
     * be blank, the typed name must be blank, or the two must match after trimming.
     */
    val canRecoverInk: Boolean
        get() {
            val current = active ?: return false
            val saved = recovery.get(inkKey) ?: return false
            return ink == null && !busy && missing(current) == null &&
                (saved.name.isBlank() || handoverName.isBlank() || saved.name == handoverName.trim())
        }

    /**
     * Copies the saved name only when it is not blank, so a typed name survives recovery of
     * unnamed ink.
     */
    fun recoverInk(): Boolean {
        if (active == null || !canRecoverInk) return false
        val saved = recovery.get(inkKey) ?: return false
        if (saved.name.isNotBlank()) handoverName = saved.name
        ink = saved.png
        message = ""
        return true
    }

    /**
     * Ignored while busy, on the item screen, when the form is incomplete or when png is null. The
     * save callback reports a failure only if the same stop is still active.
     */
    fun sign(png: ByteArray?) {
        val stop = active ?: return
        if (busy || inItems || missing(stop) != null) return
        val signature = png ?: return
        ink = signature
        recovery.save(inkKey, SignedInk(handoverName.trim(), signature), demo) {
            if (active == stop) {
                message = "이 휴대전화에서는 앱을 닫으면 서명을 복구할 수 없습니다."
            }
        }
    }

    fun changeVisit(s: Stop, state: String) = work { ChangeVisitBody(s, this, state)() }

    /**
     * Reopens an already received stop for editing. This skips canOpen, which rejects stops with a
     * receipt, and requires the collected quantities to add up to units. The form starts at the
     * lowest site among the lines, or 1 when there are none.
     */
    fun openCollected(s: Stop) {
        if (busy || s.receipt.isEmpty() || s.collected.sumOf { item -> item.qty } != s.units) return
        cancelTimer()
        message = ""
        ink = null
        selectedHandover = null
        inkKey = ""
        editBody = null
        form = VisitDraft(
            lines = s.collected,
            zero = s.units == 0,
            site = s.collected.minOfOrNull { line -> line.site } ?: 1,
        )
        active = s
        inItems = true
    }

    /**
     * Replaces the changed stop by id, then rebuilds that round's totals from the collected lines
     * of every stop in the round. Used only in demo mode.
     */
    private fun recordSample(current: Board, changed: Stop): Board {
        val refreshed = current.stops.map { item -> if (item.id == changed.id) changed else item }
        val round = refreshed.filter { item -> item.round == changed.round }
            .flatMap { item -> item.collected }
        return current.copy(
            stops = refreshed,
            roundItems = current.roundItems + (changed.round to round.totals()),
        )
    }

    /**
     * Needs a received, writable stop with lines, or with the zero flag set.
     */
    fun saveEdit() = work {
        val current = active ?: return@work
        if (current.receipt.isEmpty() || current.readOnly || lines.isEmpty() && !zero) return@work
        // A new request id only when the edited lines changed since the last attempt
        if (editBody != lines) {
            editId = UUID.randomUUID().toString()
            editBody = lines
        }
        // Demo edits are applied locally as approved. A real edit is pending review exactly when
        // the server answers "pending", and the board is then reloaded.
        val pendingReview = if (demo) {
            val latest = board ?: return@work
            board = recordSample(
                latest,
                current.copy(
                    units = lines.sumOf { line -> line.qty },
                    collected = lines,
                    editStatus = "approved",
                ),
            )
            false
        } else {
            withContext(Dispatchers.IO) { SaveEditPendingReview(this@FieldModel, current)(this) } == "pending"
        }
        if (!demo) load()
        open(null)
        message = if (pendingReview) "사무실에 수량 수정을 요청했습니다." else "수거 내역을 수정했습니다."
    }

    /**
     * For a received stop, meaning an edit of collected lines, the form changes only in memory.
     * Otherwise each change is persisted to the demo map or to drafts.
     */
    fun update(value: VisitDraft) {
        if (active?.receipt?.isNotEmpty() == true) {
            form = value
            return
        }
        form = value
        active?.let { current ->
            if (demo) demoDrafts[current.id] = value else drafts?.save(current, value)
        }
    }

    /**
     * Editing lines clears the zero confirmation.
     */
    fun edit(updated: List<Line>) = update(form.copy(lines = updated, zero = false))
    fun hasDraft(stop: Stop): Boolean =
        if (demo) demoDrafts[stop.id]?.hasInput == true else drafts?.exists(stop) == true

    /**
     * Returns null when there is no draft, when the draft has neither lines nor the zero flag, or
     * when reading fails. A zero-only draft yields 0.
     */
    fun savedUnits(stop: Stop): Int? {
        val store = if (demo) {
            demoDrafts[stop.id]
        } else {
            runCatching { drafts?.read(stop, board?.products.orEmpty()) }.getOrNull()
        }
        val valid = store?.takeIf { draft -> draft.zero || draft.lines.isNotEmpty() }
            ?: return null
        return valid.lines.sumOf { line -> line.qty }
    }

    /**
     * Closes a stop that has input. If the stop can still be opened and a draft exists,
     * savedVisitId points the list at it, and a view of a different round is cleared first so the
     * stop is visible.
     */
    fun returnFromDraft() {
        val current = active ?: return
        if (busy || !form.hasInput) return
        open(null)
        if (canOpen(current) && hasDraft(current)) {
            if (viewedRound != null && viewedRound != current.round) {
                viewedRound = null
                historyDay = null
            }
            savedVisitId = current.id
        }
    }

    /**
     * Clears only a matching id, so a newer saved visit is not lost.
     */
    fun showedSavedVisit(id: Long) {
        if (savedVisitId == id) savedVisitId = null
    }
    /**
     * Also requires the stop to be on the current board with the same round, so a Stop object kept
     * from an older board is refused. A queued stop (entry not null) cannot be reopened.
     */
    fun canOpen(s: Stop): Boolean =
        !needsDriverSignature && s.included && !s.measured && !s.filed &&
            s.receipt.isEmpty() && !s.closed && entry(s) == null &&
            board?.stops?.any { item -> item.id == s.id && item.round == s.round } == true

    /**
     * open resets inItems, so the flag is carried over to stay on the same sub-screen.
     */
    fun switchStop(stop: Stop) {
        if (busy || active?.id == stop.id || !canOpen(stop)) return
        val keepItems = inItems
        open(stop)
        inItems = keepItems
    }

    /**
     * Checks run in order and the first failure is returned. A selected item or typed quantity
     * means a line has been started but not yet added.
     */
    fun missing(s: Stop): String? {
        if (!canOpen(s)) return "방문 상태를 확인하세요."
        val current = board
        if (current?.name.isNullOrBlank() || s.name.isBlank()) return "사무실에 배정 정보를 확인하세요."
        if (s.vehicle.isBlank()) return "차량번호 미등록 · 사무실 등록 후 방문 목록을 새로고침하세요."
        if (form.selected != null || form.qty.isNotEmpty()) return "작성 중인 수량을 확인하세요."
        if (lines.isEmpty() && !zero) {
            return "품목을 등록하거나 수거 0대를 확인하세요."
        }
        return null
    }

    /**
     * Clears all per-stop state before loading the new one. A previous handover is preselected
     * only when it is automatic, and that choice is dropped when recovery already holds a draft
     * under the new key.
     */
    fun open(stop: Stop?) {
        if (stop != null && (busy || !canOpen(stop))) return
        if (stop != null) cancelTimer()
        savedVisitId = null
        ink = null
        inItems = false
        message = ""
        handoverName = ""
        selectedHandover = stop?.previousHandover?.takeIf(PreviousHandover::automatic)
        inkKey = stop?.let { recovery.id(layoutOwner, it) }.orEmpty()
        if (stop != null && recovery.hasDraft(inkKey)) selectedHandover = null
        form = VisitDraft()
        active = stop
        // Closing a stop returns to the list, which is where automatic retries may run.
        if (stop == null) {
            scheduleRetry()
            return
        }
        if (demo) {
            form = demoDrafts[stop.id] ?: VisitDraft()
            return
        }
        try {
            // checkNotNull throws when no board is loaded. That lands in the catch below and shows
            // the draft-load message.
            drafts?.read(stop, checkNotNull(board).products)?.let { pending ->
                form = pending
                message = "임시 저장한 내역입니다. 수량을 확인하세요."
            }
            // The failure callback shows a message only if the same stop is still open.
            recovery.load(inkKey) {
                if (active == stop) message = "서명을 불러오지 못했습니다. 다시 서명해 주세요."
            }
        } catch (_: Exception) {
            message = "임시 내역을 불러오지 못했습니다. 품목과 수량을 다시 확인하세요."
        }
    }

    /**
     * Removes the stop's signature, demo draft and stored draft before closing.
     */
    fun discard() {
        active?.let { current ->
            recovery.forget(inkKey)
            demoDrafts.remove(current.id)
            drafts?.remove(current)
        }
        open(null)
    }

    /**
     * On the first visible call, a saved session is restored inside work. If the restore fails,
     * auto-login is cleared and a message is shown. Without a saved session, a startup check runs,
     * and a storage failure becomes the STORAGE notice.
     */
    fun visible(value: Boolean) {
        foreground = value
        if (value && !checkedAtStart) {
            checkedAtStart = true
            if (auto.hasSession()) {
                work {
                    val saved = withContext(Dispatchers.IO) { savedValue() }
                    val restored = saved?.let { session -> runCatching { api.restore(session) }.getOrNull() }
                    if (restored == null) {
                        auto.clear()
                        message = "다시 로그인하세요."
                        return@work
                    }
                    server = restored
                    usingAccount = true
                    begin()
                }
                return
            }
            viewModelScope.launch {
                val startup = try {
                    withContext(Dispatchers.IO) { startupNotice() }
                } catch (_: SQLiteException) {
                    DeliveryNotice.STORAGE
                }
                // The startup notice is shown only if nothing has connected, started or posted a
                // notice meanwhile.
                if (!connected && !busy && notice == null) notice = startup
            }
        }
        // An immediate refresh happens only when visible, connected, real, on the list, with items
        // pending and automatic retry no longer planned. Otherwise visibility only starts or stops
        // the retry timer.
        if (!value || !connected || busy || demo || active != null || !pending || willRetry) {
            if (value) scheduleRetry() else cancelTimer()
            return
        }
        refresh()
    }

    private fun cancelTimer() {
        retryJob?.cancel()
        retryJob = null
    }

    private fun resetRetry() {
        cancelTimer()
        retries = 0
        retryable = false
    }

    /**
     * At most one timer runs at a time. Because willRetry requires retries < waits.size,
     * waits[retries] stays in bounds.
     */
    internal fun scheduleRetry() {
        if (active != null || !foreground || !connected || needsDriverSignature || busy ||
            !willRetry || retryJob != null
        ) return
        retryJob = viewModelScope.launch {
            delay(waits[retries])
            // Cleared before submitting so the next failure can schedule again. State is checked
            // again because the screen may have changed during the delay.
            retryJob = null
            if (active == null && foreground && connected && !busy && pending && retryable) {
                retries++
                submit(automatic = true)
            }
        }
    }

    /**
     * Refused while busy. Auto-login is cleared and logout is sent only for real sessions, using
     * the captured api.
     */
    fun disconnect() {
        if (busy) return
        val old = api
        if (!demo) {
            auto.clear()
            viewModelScope.launch(Dispatchers.IO) { DisconnectLogout(old)(this) }
        }
        clearIdentity()
        api = FieldApi()
        demo = false
        practice = false
        usingAccount = false
        changing = false
    }

    /**
     * busy is set before launching, so a second action requested while one is in flight returns at
     * once.
     */
    private fun work(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        viewModelScope.launch { runWork(action) }
    }

    /**
     * A false login result keeps the model in the changing state instead of starting the session.
     * A failed credential store is reported only after the session has begun.
     */
    fun login(name: String, password: String, next: String?, remember: Boolean) = work {
        usingAccount = true
        message = ""
        // Any server value other than the one allowed local value is reset to the default host.
        if (server != LOCAL) server = "https://api.driver.example"
        if (!withContext(Dispatchers.IO) { LoginSignIn(this@FieldModel, name, password, next)(this) }) {
            changing = true
            return@work
        }
        changing = false
        val stored = withContext(Dispatchers.IO) { LoginStore(this@FieldModel, remember)(this) }
        begin()
        if (!stored) message = "자동 로그인 저장 실패 · 다음에 다시 로그인하세요."
    }

    /**
     * A code-based connection never keeps an auto-login session.
     */
    fun connect(code: String) = work {
        usingAccount = false
        changing = false
        withContext(Dispatchers.IO) { ConnectPairing(this@FieldModel, code)(this) }
        auto.clear()
        begin()
    }

    /**
     * Order matters. drafts must exist before load, which requires it, and the queue must be read
     * from the outbox before load, which passes it to the server and compares against it. When
     * load fails, retrying is allowed only if items are pending and the error is temporary.
     */
    private suspend fun begin() {
        prefs.edit().putString("server", server).apply()
        resetRetry()
        notified.clear()
        hideNotice()
        drafts = VisitDrafts(prefs, api.key)
        connected = true
        queue = withContext(Dispatchers.IO) { outbox.list(api.key) }
        try {
            load()
        } catch (error: IOException) {
            retryable = pending && temporary(error)
            throw error
        }
        retryable = queue.any(::eligible)
        showWaiting(force = false)
    }

    /**
     * Merges the server board with the outbox. Example: the stored queue is [a, b] and the server
     * shows receipt a on a stop. Then a is removed and counted as delivered, and b remains.
     */
    internal suspend fun load() {
        val key = api.key
        val before = queue
        val loaded = withContext(Dispatchers.IO) { api.board(before) }
        val store = checkNotNull(drafts)
        val (remaining, delivered) = withContext(Dispatchers.IO) {
            outbox.migrate(key, prefs, loaded, store)
            val stored = outbox.list(key)
            val receipts = (loaded.stops + loaded.history)
                .associate { stop -> stop.id to stop.receipt }
            // Queued visits whose receipt the server already shows were delivered
            val accepted = stored.filter { item -> receipts[item.stop] == item.id }
            accepted.forEach { item -> outbox.remove(key, item.id) }
            // An item is purged only when its stop is in the purged list and it was already queued
            // before this load.
            val purged = stored.filter { item -> item.stop in loaded.purgedStops && item in before }
            purged.forEach { item ->
                store.removeQueued(item.identity)
                outbox.remove(key, item.id)
            }
            Pair(stored - accepted.toSet() - purged.toSet(), accepted.size)
        }
        board = loaded
        // A viewed round that no longer has visits is closed.
        viewedRound?.let { round ->
            if (loaded.visits(round).isEmpty()) {
                detail = null
                viewedRound = null
            }
        }
        val owner = layoutOwner
        // Recovery is given the stops still waiting for entry: included, writable, unmeasured,
        // without a receipt and not queued.
        recovery.prune(owner, loaded.stops.filter { stop -> stop.included && !stop.readOnly && !stop.measured &&
            stop.receipt.isEmpty() && remaining.none { item -> item.stop == stop.id } })
        store.removeCompleted(loaded)
        queue = remaining
        if (!pending) {
            resetRetry()
            if (notice == DeliveryNotice.WAITING) hideNotice()
        }
        // A mismatch message takes priority; "sent" appears only when something was delivered and
        // nothing is left.
        message = when {
            pendingMismatch -> "배정이나 전송 내역이 바뀌었습니다. 사무실에 확인하세요."
            pending || delivered <= 0 -> ""
            else -> "전송 완료"
        }
        // Acknowledgement is held until the driver's signature is registered; registerSignature
        // sends it then.
        if (needsDriverSignature) return
        acknowledge(loaded)
    }

    /**
     * A 401 is rethrown. Any other IO failure only sets a message, so a finished load is kept.
     */
    private suspend fun acknowledge(latest: Board) {
        try {
            withContext(Dispatchers.IO) { api.acknowledge(latest) }
        } catch (error: IOException) {
            if (error is Invalid && error.status == 401) throw error
            message = "추가 배정 수신 확인을 보내지 못했습니다. 새로고침해 주세요."
        }
    }

    /**
     * Skipped in demo mode or while a stop is open. After the first load, retryable is computed
     * from the new board.
     */
    fun refresh() = work {
        if (demo || active != null) return@work
        val firstLoad = board == null
        load()
        if (firstLoad) retryable = queue.any(::eligible)
        showWaiting(force = false)
    }

    /**
     * Images outside 40 to 200,000 bytes are refused before any call. enrolling is captured first
     * because a successful call fills driverSignatureId. After enrollment, retry state, the
     * waiting notice and the acknowledgement held back by load are all processed.
     */
    fun registerSignature(png: ByteArray, finish: (String?) -> Unit) = work {
        val current = board ?: return@work
        if (!connected || demo || active != null) return@work
        if (png.size !in 40..200_000) {
            finish("서명을 지우고 조금 더 간단하게 작성하세요.")
            return@work
        }
        val enrolling = needsDriverSignature
        try {
            val id = withContext(Dispatchers.IO) { RegisterSignatureId(this@FieldModel, png, current, enrolling)(this) }
            if (id.isBlank()) {
                finish("서명 등록을 확인하지 못했어요. 다시 시도해 주세요.")
                return@work
            }
            val updated = current.copy(driverSignatureId = id)
            board = updated
            enrollmentInk = null
            message = ""
            finish(null)
            if (enrolling) {
                retryable = queue.any(::eligible)
                showWaiting(force = false)
                acknowledge(updated)
            }
        } catch (error: IOException) {
            val status = (error as? Invalid)?.status
            if (status == 401) throw error
            finish(
                when (status) {
                    // A 409 gets a different message depending on whether this is a first
                    // enrollment or a replacement.
                    409 -> if (enrolling) {
                        "등록 상태를 확인하지 못했어요. 다시 시도해 주세요."
                    } else {
                        "이미 서명이 변경됐습니다. 닫고 목록을 새로고침하세요."
                    }
                    400 -> "서명을 지우고 다시 작성하세요."
                    else -> "등록을 확인하지 못했습니다. 연결을 확인하고 다시 저장하세요."
                },
            )
        }
    }

    fun entry(stop: Stop): QueuedVisit? = queue.firstOrNull { item -> item.stop == stop.id }

    /**
     * An item matches only if its stop is on the board, included, writable and unmeasured, drafts
     * exist, and item.matches agrees. Every other case counts as a mismatch, including having no
     * board.
     */
    fun mismatch(item: QueuedVisit): Boolean {
        val stop = board?.stops?.firstOrNull { current -> current.id == item.stop }
        if (stop != null && stop.included && !stop.readOnly && !stop.measured) {
            val store = drafts ?: return true
            if (item.matches(stop, store)) return false
        }
        return true
    }

    /**
     * Queued stops are passed along so next can skip them.
     */
    fun next(round: Long): Stop? {
        val current = board ?: return null
        return current.next(round, queue.mapTo(HashSet()) { item -> item.stop })
    }

    /**
     * Besides matching, the stop must be open, in the queued round and within the plan size
     * recorded at queue time. Example: planSize 5 with the stop moved to position 6 gives false.
     */
    fun eligible(item: QueuedVisit): Boolean {
        if (needsDriverSignature) return false
        val stops = board?.stops ?: return false
        val stop = stops.firstOrNull { current -> current.id == item.stop }
        return stop != null && !stop.closed && stop.round == item.round &&
            stop.position <= item.planSize && !mismatch(item)
    }

    /**
     * Only a queued item that is currently mismatched can be dismissed.
     */
    fun dismissMismatch(item: QueuedVisit) = work {
        if (!connected || item !in queue || !mismatch(item)) return@work
        forget(item)
        message = "선택한 전송 대기 1건을 해제했습니다. 사무실에 도착했는지 확인하세요."
    }

    /**
     * Removes the item from persistent storage first, then from memory, and resets retry state
     * once the queue is empty.
     */
    private suspend fun forget(item: QueuedVisit) {
        val key = api.key
        withContext(Dispatchers.IO) { outbox.remove(key, item.id) }
        queue = queue.filter { current -> current.id != item.id }
        if (!pending) resetRetry()
    }

    /**
     * Marks the stop as received locally without a reload and merges its lines into the round
     * tallies by item id. Example: tallies [A:2] plus lines A 1 and B 3 give [A:3, B:3].
     */
    private fun received(item: QueuedVisit) {
        val current = board ?: return
        val stop = current.stops.firstOrNull { candidate -> candidate.id == item.stop } ?: return
        drafts?.remove(stop)
        val updated = stop.copy(
            receipt = item.id,
            units = item.units,
            detail = item.lines.joinToString { line -> "${line.site}번 ${line.item.name} ${line.qty}대" },
            collected = item.lines,
            receivedAt = Instant.now().epochSecond,
        )
        val tallies = (current.roundItems[stop.round].orEmpty() +
            item.lines.map { line -> Tally(line.item.id, line.item.name, line.qty) })
            .groupBy { tally -> tally.id }
            .values
            .map { group -> group.first().copy(units = group.sumOf { tally -> tally.units }) }
        board = current.copy(
            stops = current.stops.map { candidate -> if (candidate.id == item.stop) updated else candidate },
            roundItems = current.roundItems + (stop.round to tallies),
        )
    }

    /**
     * Automatic calls skip resetRetry so that retries keeps counting, and they do nothing while a
     * stop is open. hadPending is read before this visit is queued, so a first visit sent to an
     * empty queue skips the reload.
     */
    fun submit(automatic: Boolean = false, saveOnly: Boolean = false, reuse: PreviousHandover? = null) = work {
        if (!connected || needsDriverSignature || automatic && active != null) return@work
        if (!automatic) resetRetry()
        val hadPending = pending
        val current = active
        if (current != null) {
            val problem = missing(current)
            if (problem != null) {
                message = problem
                return@work
            }
            // Reusing a previous handover requires no fresh ink and must be exactly the stop's
            // recorded previous handover.
            if (reuse != null && (ink != null || reuse != current.previousHandover)) {
                message = "수거처와 이전 서명을 다시 확인하세요."
                return@work
            }
            if (ink == null && reuse == null) {
                message = "인계자 서명을 받아 주세요."
                return@work
            }
            // A non-blank reused name wins over the typed one.
            val name = reuse?.name?.takeIf { it.isNotBlank() } ?: handoverName.trim()
            if (name.isEmpty()) {
                message = "인계자 이름을 입력하세요."
                return@work
            }
            val latest = board ?: return@work
            val body = payload(
                current, lines, ink, latest.stops.count { stop -> stop.round == current.round },
                latest.driverSignatureId, reuse, name,
            )
            if (demo) {
                recovery.forget(inkKey)
                board = recordSample(
                    latest,
                    current.copy(
                        receipt = "sample",
                        units = lines.sumOf { line -> line.qty },
                        detail = "",
                        collected = lines,
                    ),
                )
                open(null)
                message = "연습 완료 · 서버에 전송하지 않았습니다."
                return@work
            }
            // The payload is persisted before the form closes, so a failed send leaves the visit
            // queued rather than lost.
            val identity = checkNotNull(drafts).key(current)
            val key = api.key
            val item = withContext(Dispatchers.IO) { SubmitItem(this@FieldModel, key, current, identity, body, latest)(this) }
            recovery.forget(inkKey)
            queue = queue + item
            open(null)
            // Save-only leaves the visit queued for a later send.
            if (saveOnly) {
                retryable = true
                message = ""
                return@work
            }
        }
        // Items already waiting are checked against a fresh board before sending.
        if (hadPending) {
            try {
                load()
            } catch (error: IOException) {
                retryable = temporary(error)
                throw error
            }
        }
        sendQueue()
    }

    /**
     * Network errors that are not Invalid, 408 and 5xx count as temporary. Example: 503 gives true
     * and 401 gives false.
     */
    private fun temporary(error: IOException): Boolean =
        error !is Invalid || error.status == 408 || error.status in 500..599

    /**
     * Sends the first eligible item on each pass and stops when none is eligible. sending names
     * the item in flight for the UI.
     */
    private suspend fun sendQueue() {
        retryable = false
        val rejected = mutableListOf<String>()
        var sent = 0
        while (pending) {
            val item = queue.firstOrNull(::eligible) ?: break
            val key = api.key
            sending = item.id
            try {
                try {
                    withContext(Dispatchers.IO) {
                        val body = outbox.body(key, item.id)
                            ?: throw IllegalStateException("대기 내역을 확인하세요.")
                        api.send(body)
                    }
                } catch (error: IOException) {
                    val status = (error as? Invalid)?.status
                    // Statuses other than 400 and 409 end the loop and set whether retrying is
                    // worthwhile.
                    if (status != 400 && status != 409) {
                        retryable = temporary(error)
                        throw error
                    }
                    try {
                        load()
                    } catch (reload: IOException) {
                        retryable = temporary(reload)
                        throw reload
                    }
                    // Still queued and unchanged after reloading: the server refused this visit
                    if (item in queue && !mismatch(item)) {
                        forget(item)
                        rejected += item.name
                        rejectedVisits = rejected.toList()
                        notice = DeliveryNotice.REJECTED
                        // In the background, sending stops after a rejection and resumes later.
                        if (!foreground && pending) {
                            retryable = true
                            sending = null
                            break
                        }
                    }
                    // Items the reload removed as delivered or marked as changed are not counted
                    // as rejected.
                    sending = null
                    continue
                }
            } catch (error: Throwable) {
                sending = null
                throw error
            }
            sending = null
            received(item)
            forget(item)
            sent++
            if (!foreground && pending) {
                retryable = true
                break
            }
        }
        // Items left over produce a reason: mismatch first, then background, then anything else.
        if (pending) {
            message = when {
                pendingMismatch -> "배정이 바뀐 대기 건을 확인하세요."
                !foreground -> "방문 목록으로 돌아오면 전송을 이어갑니다."
                else -> "전송 대기 내역의 배정 정보를 확인하세요."
            }
            showWaiting(force = false)
        } else if (sent > 0) {
            try {
                load()
                if (!pending) message = "전송 완료"
            } catch (error: IOException) {
                if (error is Invalid && error.status == 401) throw error
                message = "전송 완료 · 새로고침으로 목록을 확인하세요."
            }
        }
        // A rejection summary replaces any earlier message.
        if (rejected.isNotEmpty()) {
            notice = DeliveryNotice.REJECTED
            message = "등록 보류 ${rejected.size}건 · 전송 완료 ${sent}건"
        }
    }

    /**
     * The timer is cancelled before the outbox closes, so no scheduled submit runs after close.
     */
    override fun onCleared() {
        cancelTimer()
        outbox.close()
        super.onCleared()
    }
}
