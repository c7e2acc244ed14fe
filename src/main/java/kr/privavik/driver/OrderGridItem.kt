/*
 * Draws one product cell of an ordering grid as a rounded, clickable Surface for index i of items.
 * The selected id, drag index and drop destination are shared mutable states read during
 * composition, so changes to them recompose the cell and update its highlight. Clicks go to an
 * OrderGridSelectAction that is remembered, and the cell body is drawn by OrderGridContent.
 */
package kr.privavik.driver

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Suppress("LongParameterList")
internal class OrderGridItem(
                             private val items: List<Product>,
                             private val selected: Int,
                             private val selectedId: MutableState<String?>,
                             private val onChange: (MutableList<String>) -> Unit,
                             private val allItems: List<Product?>,
                             private val height: Dp,
                             private val dragging: MutableIntState,
                             private val destination: MutableIntState
) {
    @Composable
    operator fun invoke(gridItemScope: LazyGridItemScope, i: Int) {
        // The index comes straight from the lazy grid, so items must hold at least i + 1 entries
        // or this throws.
        val product = items[i]
        // The cell is highlighted while it is the drop target of a drag or the selected product
        val isDragTarget = dragging.intValue >= 0 && i == destination.intValue
        val isSelected = product.id == selectedId.value
        // selectedId is a MutableState key compared by identity, not by its current value, so a
        // new selection reuses the same action object.
        val action = remember(selected, selectedId, product, i, onChange, allItems) {
            OrderGridSelectAction(selected, product, i, onChange, allItems, selectedId)
        }
        // The semantics block is rebuilt only when the selection flag or the index changes.
        val semanticsAction = remember(isSelected, i) { OrderGridSemanticsAction(isSelected, i) }
        val selectionModifier =
            Modifier
                .height(height)
                .testTag("order-${product.id}")
                .semantics(properties = semanticsAction)
        Surface(
            onClick = action,
            shape = RoundedCornerShape(12.dp),
            color = if (isDragTarget || isSelected) Ice else Color.White,
            border = BorderStroke(if (isDragTarget || isSelected) 2.dp else 1.dp, if (isDragTarget || isSelected) OrderBlue else border),
            modifier = selectionModifier
        ) {
            OrderGridContent(isDragTarget, product, isSelected)
        }
    }
}

/**
 * Tap-to-move: the first tap picks a product, a tap on the picked one drops the pick, and a tap on
 * another cell moves the picked product to that place and hands on the new order of ids.
 */
internal class OrderGridSelectAction(
    private val selected: Int,
    private val product: Product,
    private val i: Int,
    private val onChange: (MutableList<String>) -> Unit,
    private val allItems: List<Product?>,
    private val selectedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        when {
            selected < 0 -> selectedId.value = product.id
            selected == i -> selectedId.value = null
            else -> {
                onChange(allItems.mapNotNull { it?.id }.toMutableList().apply { add(i, removeAt(selected)) })
                selectedId.value = null
            }
        }
    }
}

/** Marks the picked cell and announces the cell's place. */
internal class OrderGridSemanticsAction(private val isSelected: Boolean, private val i: Int) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.selected = isSelected
        receiver.stateDescription = "${i + 1}번째"
    }
}

@Composable
internal fun OrderGridContent(isDragTarget: Boolean, product: Product, isSelected: Boolean) {
    val color = if (isDragTarget || isSelected) OrderBlue else dark
    Column(Modifier.padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        ProductIcon(product, color, Modifier.size(24.dp))
        Text(product.tileName, color = color, fontWeight = FontWeight.Bold, maxLines = 2)
    }
}
