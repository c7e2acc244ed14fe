/*
 * Lets a lazy grid ask for an item's span by index, using a span function that works on items.
 */
package kr.privavik.driver

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class LazyGridItemSpanProvider(
  private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
  private val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

  /**
   * The scope is passed through unchanged, and an index outside items throws.
   */
  override fun invoke(scope: LazyGridItemSpanScope,
      index: Int): GridItemSpan = span(scope, items[index])
}
