/*
 * Builds a callback that takes only an item id and forwards it to choose, together with the other
 * arguments fixed here.
 */
package kr.privavik.driver

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/**
 * The values of stop and sent are captured when chooseAt runs. Later calls to the callback reuse
 * them.
 */
fun chooseAt(
  m: FieldModel,
  site: Int,
  stop: Stop,
  focus: FocusManager,
  query: MutableState<String>,
  search: MutableState<Boolean>,
  sent: Boolean,
  category: MutableState<String>
): (Int) -> Unit =
  { id ->
    choose(
      m, site, stop, focus, query, search, sent, category, id
    )
  }
