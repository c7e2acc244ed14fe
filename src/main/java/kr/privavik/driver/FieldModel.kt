/*
 * These extensions on FieldModel cover four jobs: reading the stored sign-in value, deciding a
 * startup notice, loading a stop's collection detail, and running actions with shared failure
 * handling. Control for an action goes through `work`. On an ordinary exception, `work` calls
 * `handleFailure` and then `settle`. On cancellation or any other throwable, it calls `settle` and
 * rethrows. All of these steps read and write the model's shared `message`, `notice`, `busy`,
 * `pending` and retry state.
 */
package kr.privavik.driver

import android.database.sqlite.SQLiteException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// auto 저장소에 저장된 값을 읽습니다.
internal fun FieldModel.savedValue(): String = auto.read()

// 확인되지 않은 전송이나 "pending|" 항목이 남아 있으면 재연결 안내를 돌려줍니다.
internal fun FieldModel.startupNotice(): DeliveryNotice? {
    // Unconfirmed outbox sends are checked first. Leftover `pending|` preference keys also trigger
    // the reconnect notice.
    if (outbox.hasUnconfirmed()) return DeliveryNotice.RECONNECT
    if (prefs.all.keys.any { it.startsWith("pending|") }) return DeliveryNotice.RECONNECT
    return null
}

// 현재 보고 있는 회차의 수거 내역을 불러옵니다.
internal suspend fun FieldModel.viewReceipt(stop: Stop) {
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
internal suspend fun FieldModel.work(action: suspend () -> Unit) {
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
