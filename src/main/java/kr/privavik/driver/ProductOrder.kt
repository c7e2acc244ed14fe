/*
 * Keeps a product id order for each owner and group in SharedPreferences, and reapplies it to a
 * product list; save writes every group in one batched edit, and an empty id list deletes that
 * group's entry.
 */
package kr.privavik.driver

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toOffset
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * 소유자·그룹별 제품 표시 순서를 로컬에 저장하고, 받은 목록 위에 그 순서를 얹는다.
 * 저장된 순서에 없는 제품은 원래 순서대로 뒤에 붙는다.
 */
class ProductOrder(context: Context, private val owner: String) {
    private val prefs = context.getSharedPreferences("product_order", Context.MODE_PRIVATE)
    private fun key(group: String) = "$owner|$group"

    fun load(group: String, products: List<Product>): List<Product> {
        val saved = prefs.getString(key(group), null) ?: return products
        val order = saved.split(',')
        val byId = products.associateBy { it.id }.toMutableMap()
        // Each id is matched at most once and unknown ids are skipped, so saved "b,x,a" over
        // [a,b,c] yields [b,a] plus the leftover [c].
        val sorted = order.mapNotNull { byId.remove(it) }
        return sorted + byId.values
    }

    fun save(changes: Map<String, List<String>>) {
        val editor = prefs.edit()
        changes.forEach { (group, ids) ->
            if (ids.isEmpty()) editor.remove(key(group)) else editor.putString(key(group), ids.joinToString(","))
        }
        editor.apply()
    }
}

/*
 * Shows a screen where the user reorders the products of one group at a time and saves the new
 * orders through a ProductOrder store. OrderSettings works out which groups have products, derives
 * each group's displayed order, and keeps every unsaved edit in one map from group key to product
 * ids. OrderGrid draws the chosen group as a grid. It reorders by tapping a tile and then a target
 * slot, or by long-press dragging, and it reports each finished reorder back as a whole new list.
 * Only the save button passes the collected edits to the store, and leaving with unsaved edits
 * asks for confirmation first.
 */
internal val OrderBlue = Color(0xFF225AA2)
internal val Ice = Color(0xFFE7F0FF)

/**
 * Map from group key to the label shown in the picker. Its iteration order also sets the order of
 * groups in the picker, and the "전체" key stands for all products.
 */
private val labels = mapOf(
    "전체" to "전체",
    "일반(라)" to "그 밖의 제품",
    "일반(가)" to "디스플레이",
    "일반(나)" to "휴대전화",
    "일반(다)" to "통신·사무",
    "특정(가)" to "온도교환",
    "특정(나)" to "세탁·안마",
    "태양광패널" to "태양광패널",
)

/**
 * Returns the products whose appliances entry has the given group, in their incoming order. The
 * "전체" key returns the list unchanged, and products with no entry appear only under that key.
 */
fun productGroup(products: List<Product>, group: String) =
    if (group == "전체") products else products.filter { appliances[it.id]?.group == group }

/**
 * Hosts the reordering for one group at a time while keeping unsaved edits for every group.
 * startGroup picks the first group shown, and close is called when leaving, whether or not
 * anything was saved.
 */
@Composable
fun OrderSettings(
    products: List<Product>,
    store: ProductOrder,
    startGroup: String? = null,
    close: () -> Unit,
) {
    // Keeps only groups that have at least one product, in the order of labels.
    val groups = remember(products) { labels.keys.filter { productGroup(products, it).isNotEmpty() } }
    // With no groups there is nothing to edit, so the screen only closes on back or on a tap of
    // the empty button.
    if (groups.isEmpty()) {
        BackHandler { close() }
        TextButton(onClick = close) {}
        return
    }
    // Starts at startGroup when it has products, otherwise at "일반(라)" if present, otherwise at the
    // first group.
    var current by rememberSaveable {
        mutableStateOf(startGroup?.takeIf(groups::contains) ?: groups.firstOrNull { it == "일반(라)" } ?: groups.first())
    }
    // The saved group may no longer exist after the product list changed.
    val active = current.takeIf(groups::contains) ?: groups.first()
    val base = remember(products, active) { productGroup(products, active) }
    // The stored order for this group, used whenever the group has no entry in changes.
    val server = remember(store, active, base) { store.load(active, base) }
    // Unsaved edits per group. A missing key means the stored order, an empty list means the plain
    // base order, and a non-empty list is the edited id order. The map is replaced on every edit
    // so the state sees a new value.
    var changes by rememberSaveable { mutableStateOf(HashMap<String, ArrayList<String>>()) }
    // For an edited group, base is sorted by each id's position in the list, and ids not in it go
    // last in base order. For example, base [a,b,c] with ids [c,a] gives [c,a,b].
    val list = remember(changes[active], server) {
        changes[active]?.let { ids ->
            if (ids.isEmpty()) base else base.sortedBy { ids.indexOf(it.id).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE }
        } ?: server
    }
    var menu by remember { mutableStateOf(false) }
    var confirmExit by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    // Unsaved edits in any group, not only the shown one, trigger the confirmation.
    fun exit() {
        if (changes.isEmpty()) close() else confirmExit = true
    }

    BackHandler { exit() }
    if (confirmExit) {
        // Confirming closes without saving, so every group's edits are dropped.
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = { TextButton(onClick = close) { Text("되돌리기", Modifier.testTag("orderLeave")) } },
            dismissButton = { TextButton(onClick = { confirmExit = false }) { Text("계속 수정") } },
            title = { Text("수정한 순서를 되돌릴까요?") },
        )
    }
    // Resetting records an empty list for this group only, which makes the list fall back to base
    // rather than to the stored order.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    changes = HashMap(changes).apply { put(active, arrayListOf()) }
                    confirmReset = false
                }) { Text("모두 제자리", Modifier.testTag("orderCleared")) }
            },
            dismissButton = { TextButton(onClick = { confirmReset = false }) { Text("취소") } },
            title = { Text("이 목록의 수정을 모두 취소할까요?") },
            text = { Text("${labels[active]} 목록만 바뀝니다. 다른 분류는 그대로 유지됩니다.") },
        )
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = ::exit,
                modifier = Modifier.semantics {
                    contentDescription = if (startGroup == null) "내 정보로 돌아가기" else "품목 등록으로 돌아가기"
                },
            ) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, null, tint = dark)
            }
            Text("품목 순서 편집", Modifier.weight(1f), color = dark, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            // Enabled only when the shown order differs from base, compared by list equality.
            TextButton(onClick = { confirmReset = true }, enabled = list != base) { Text("목록 비우기") }
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                OutlinedButton(
                    onClick = { menu = true },
                    modifier = Modifier.heightIn(min = 48.dp).testTag("orderGroup"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White),
                ) {
                    // Keys that contain "(" are shown together with their label, and other keys
                    // show only the label.
                    Text(
                        (if (active.contains("(")) "$active · " else "") + labels.getValue(active) + "  ▾",
                        fontWeight = FontWeight.Bold,
                    )
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    // A trailing dot marks groups that have an entry in changes, including ones
                    // reset to base.
                    groups.forEach { group ->
                        DropdownMenuItem(
                            text = { Text((if (group.contains("(")) "$group · " else "") + labels.getValue(group) + if (group in changes) "  •" else "") },
                            onClick = { current = group; menu = false },
                            modifier = Modifier.testTag("orderGroup-$group"),
                        )
                    }
                }
            }
            Text("${list.size}품목", color = slate, fontSize = 14.sp)
        }

        // Keying on the group throws away OrderGrid's selection and drag state when the group
        // changes.
        key(active) {
            OrderGrid(list, Modifier.weight(1f)) { next ->
                changes = HashMap(changes).apply {
                    // server is checked first, so returning to the stored order drops the entry
                    // even when server equals base. Matching base without matching server records
                    // an empty list.
                    when (next) {
                        server -> remove(active)
                        base -> put(active, arrayListOf())
                        else -> put(active, ArrayList(next.map(Product::id)))
                    }
                }
            }
        }

        Surface(color = Color.White, shadowElevation = 4.dp) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = ::exit, modifier = Modifier.weight(1f).heightIn(min = 50.dp)) { Text("이 화면 나가기") }
                // Passes every group's pending entries, including empty lists, and closes right
                // after.
                Button(
                    onClick = {
                        store.save(changes)
                        close()
                    },
                    enabled = changes.isNotEmpty(),
                    modifier = Modifier.weight(2f).heightIn(min = 50.dp),
                ) { Text("이 순서로 저장", Modifier.testTag("orderSave")) }
            }
        }
    }
}

/**
 * Removes the item at from, then inserts it at index to of the shortened list, so it ends up
 * exactly at to. For example, [a,b,c,d].move(0,2) gives [b,c,a,d].
 */
private fun List<Product>.move(from: Int, to: Int): List<Product> = toMutableList().apply { add(to, removeAt(from)) }

/**
 * Grid that supports two reorder modes. Tap mode uses id. Drag mode uses fromLive and toLive, with
 * -1 meaning no drag. Each completed move calls change with a new full list, and the parent then
 * supplies the new list.
 */
@Composable
private fun OrderGrid(list: List<Product>, modifier: Modifier, change: (List<Product>) -> Unit) {
    val grid = rememberLazyGridState()
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    // The pointerInput block is keyed only on grid, so it reads the latest list and callback
    // through these states rather than the ones it first captured.
    val listState by rememberUpdatedState(list)
    val changeState by rememberUpdatedState(change)
    // Tap selection is tied to the current list, so any new list clears it.
    var id by remember(list) { mutableStateOf<String?>(null) }
    var fromLive by remember { mutableIntStateOf(-1) }
    var toLive by remember { mutableIntStateOf(-1) }
    var drag by remember { mutableStateOf(Offset.Zero) }
    var origin by remember { mutableStateOf(Offset.Zero) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    val index = list.indexOfFirst { it.id == id }
    // While dragging, this is a preview with the dragged product already moved to toLive.
    // Otherwise it is the list itself.
    val shown = fromLive.takeIf { it in list.indices && toLive in list.indices }?.let { list.move(it, toLive) } ?: list

    // Visible tile under the given point in grid coordinates.
    fun hit(point: Offset) = grid.layoutInfo.visibleItemsInfo.firstOrNull {
        // Points in the spacing between tiles or in the padding match no tile and give null.
        point.x >= it.offset.x && point.x < it.offset.x + it.size.width &&
            point.y >= it.offset.y && point.y < it.offset.y + it.size.height
    }

    // Leaves toLive unchanged when the point is over a gap, so the preview does not jump back.
    fun target() {
        hit(drag)?.let { toLive = it.index }
    }

    // A move is committed only when a drag ended normally and the slot differs from the start.
    // Resetting to -1 also restarts the edge-scroll effect, which then exits at once.
    fun finish(commit: Boolean) {
        if (commit && fromLive in listState.indices && toLive in listState.indices && fromLive != toLive) {
            changeState(listState.move(fromLive, toLive))
        }
        fromLive = -1
        toLive = -1
    }

    // Scrolls the grid while a dragged tile is held near its top or bottom edge.
    LaunchedEffect(fromLive) {
        if (fromLive < 0) return@LaunchedEffect
        val limit = with(density) { 48.dp.toPx() }
        while (true) {
            val y = drag.y
            val h = grid.layoutInfo.viewportSize.height
            // The speed grows as the finger nears or passes an edge, capped at the limit. For
            // example, with a limit of 120 px and y at 30, by is -90, so each 16 ms tick scrolls
            // up about 20 px.
            val by = when {
                y < limit -> (y - limit).coerceAtLeast(-limit)
                y > h - limit -> (y - h + limit).coerceAtMost(limit)
                else -> 0f
            }
            // Scrolling moves tiles under a still finger, so the target is recomputed only when
            // the grid actually moved.
            if (by != 0f && grid.scrollBy(by * 0.22f) != 0f) target()
            delay(16)
        }
    }

    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp).heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                when {
                    // toLive is the preview index, so the shown position is one-based.
                    fromLive >= 0 -> "놓을 위치  ·  ${toLive + 1}번째"
                    index >= 0 -> "${list[index].tileName}  ·  옮길 자리를 누르세요"
                    else -> "길게 눌러 끌거나, 품목과 옮길 자리를 차례로 누르세요."
                },
                Modifier.weight(1f),
                color = if (index < 0 && fromLive < 0) slate else OrderBlue,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
            // Moving to the top also clears the selection. The button is disabled when the
            // selected product is already first.
            if (index >= 0) TextButton(onClick = { change(list.move(index, 0)); id = null }, enabled = index != 0) { Text("맨 위") }
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp)) {
            // Three columns need at least 340 dp of width and a font scale of at most 1.2.
            val columns = if (maxWidth >= 340.dp && density.fontScale <= 1.2f) 3 else 2
            // Part of the height is given in sp, so tiles grow with the font scale and keep room
            // for two-line names.
            val tile = 42.dp + with(density) { 40.sp.toDp() }
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("orderGrid")
                    .pointerInput(grid) {
                        // Consuming each drag event stops the grid from scrolling under the
                        // finger, and scrolling during a drag is handled by the edge-scroll effect
                        // instead.
                        detectDragGesturesAfterLongPress(
                            onDragStart = { start ->
                                hit(start)?.let { item ->
                                    id = null
                                    // Stores where the finger grabbed the tile, so the floating
                                    // copy keeps that same grab point under the finger.
                                    origin = start - item.offset.toOffset()
                                    size = item.size
                                    drag = start
                                    fromLive = item.index
                                    toLive = item.index
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                }
                            },
                            onDrag = { event, amount ->
                                event.consume()
                                drag += amount
                                target()
                            },
                            onDragEnd = { finish(true) },
                            onDragCancel = { finish(false) },
                        )
                    },
                state = grid,
                contentPadding = PaddingValues(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keys by product id, so tiles keep their identity while the preview reorders
                // them.
                itemsIndexed(shown, key = { _, p -> p.id }) { slot, product ->
                    val being = if (fromLive >= 0) slot == toLive else product.id == id
                    Surface(
                        onClick = {
                            if (fromLive < 0) {
                                // Taps do nothing during a drag. The first tap selects a product,
                                // a tap on the same slot deselects it, and a tap on another slot
                                // moves the selected product there. Slots match list indices
                                // because shown equals list when not dragging.
                                if (index < 0) {
                                    id = product.id
                                } else if (index == slot) {
                                    id = null
                                } else {
                                    change(list.move(index, slot))
                                    id = null
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(tile),
                        shape = RoundedCornerShape(12.dp),
                        color = if (being) OrderBlue else Ice,
                    ) { OrderIcon(product, if (being) Color.White else dark) }
                }
            }
            // Draws the dragged product above the grid at the finger position less the grab
            // offset. It uses the captured tile width and the shared tile height.
            if (fromLive in list.indices) {
                val floatOffset = drag - origin
                Surface(
                    Modifier.offset { IntOffset(floatOffset.x.roundToInt(), floatOffset.y.roundToInt()) }.size(with(density) { size.width.toDp() }, tile),
                    RoundedCornerShape(12.dp),
                    OrderBlue,
                    shadowElevation = 8.dp,
                ) { OrderIcon(list[fromLive], Color.White) }
            }
        }
    }
}

@Composable
private fun OrderIcon(product: Product, color: Color) {
    // Tile content is a 25 dp icon over the tile name, with the name limited to two centered lines
    // that are ellipsized when longer.
    Column(Modifier.fillMaxSize().padding(3.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        ProductIcon(product, color, Modifier.size(25.dp))
        Spacer(Modifier.height(5.dp))
        Text(product.tileName, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 18.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
    }
}
