/*
 * Shows one product from a lazy grid as a tile and decides what a tap does. The count comes from
 * tally by product id. A tap either records the product as the site's last item or changes its
 * quantity by one.
 */
package kr.privavik.driver

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback

@Composable
fun ProductGridItem(
  scope: LazyGridItemScope,
  index: Int,
  items: List<Product>,
  tally: Map<String, Int>,
  editable: Boolean,
  m: FieldModel,
  target: List<Line>,
  picked: Line?,
  filter: String,
  site: Int,
  focus: FocusManager,
  haptic: HapticFeedback,
  quantityUndo: MutableState<QuantityUndo?>
) {
  val product = items[index]
  // A product missing from tally counts as zero.
  val count = tally[product.id] ?: 0
  // For example, with 500 lines in target, a product with count 0 gets no action, but one with
  // count 3 still does.
  val withAction = editable && !m.busy && (count > 0 || target.size < 500)
  ProductTile(
    product,
    count,
    withAction,
    picked?.item == product,
    click = remember(filter, count, m, site, product, focus, editable, haptic, quantityUndo) {
      {
        // "선택" 필터이거나 수량이 상한이면 수량 대신 마지막 품목만 기억한다.
        if (filter == "선택" || count >= 9999) {
          // The product is recorded only for the form's current site, and only if it already has a
          // count.
          if (m.form.site == site && count > 0) {
            m.update(
                m.form.copy(lastItems = m.form.lastItems + (site to product.id)))
          }
          focus.clearFocus()
        } else {
          // All other taps pass a step of 1 to change.
          change(editable, m, site, focus, haptic, quantityUndo, product,
              1)
        }
      }
    }
  )
}
