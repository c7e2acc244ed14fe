package kr.privavik.driver

import androidx.compose.ui.focus.FocusRequester

/** 입력칸에 포커스를 요청한다. */
internal suspend fun requestInputFocus(input: FocusRequester) = input.requestFocus()
