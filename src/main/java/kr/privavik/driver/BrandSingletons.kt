/*
 * Holds fixed pieces of UI as composable lambdas: text labels, glyph icons and one glyph-and-label
 * row. Each is built once, when the object is first used, and the same instance is handed to every
 * caller on every recomposition. Each lambda wraps its block with composableLambdaInstance under a
 * fixed key, and is then cast back to its composable type.
 * RowScope lambdas fit slots whose content runs in a Row; the others fit slots whose content takes
 * no receiver.
 */
package kr.privavik.driver

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas for Brand.kt, each created once and reused by key.
@Suppress("UNCHECKED_CAST")
// Named apart from the class the Compose compiler generates for Brand.kt.
internal object BrandSingletons {
    /**
     * Each key must stay unique within this object, because Compose tells the lambdas apart by
     * key. tracked = false fits these blocks, which read only constant arguments.
     */
    internal val statusLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1648893338,
        tracked = false,
        block = @Composable fun RowScope.() {
            // Bold label; the RowScope receiver lets it be used as row-style slot content.
            Text(
                text = "수거 현황",
                fontWeight = FontWeight.Bold
            )
        }
    ) as @Composable RowScope.() -> Unit

    internal val resumeLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -860104787,
        tracked = false,
        block = @Composable fun RowScope.() { Text("재개") }
    ) as @Composable RowScope.() -> Unit

    /**
     * Has the same text as the IconText lambda below, but plain and with no receiver.
     */
    internal val mapText: @Composable () -> Unit = composableLambdaInstance(
        key = -1024845362,
        tracked = false,
        block = @Composable fun() { Text("네이버 지도에서 보기") }
    ) as @Composable () -> Unit

    /**
     * Pin symbol with an explicit 20.dp size, unlike the Search symbol below, which passes only a
     * glyph and a colour.
     */
    internal val pinIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -664849071,
        tracked = false,
        block = @Composable fun() { Symbol(Glyph.Pin, teal, 20.dp) }
    ) as @Composable () -> Unit

    internal val holdText: @Composable () -> Unit = composableLambdaInstance(
        key = -889515003,
        tracked = false,
        block = @Composable fun() { Text("수거 보류") }
    ) as @Composable () -> Unit

    internal val cancelText: @Composable () -> Unit = composableLambdaInstance(
        key = -255215994,
        tracked = false,
        block = @Composable fun() { Text("수거 취소") }
    ) as @Composable () -> Unit

    /**
     * bold = true is passed to IconText together with the pin glyph and the teal tone.
     */
    internal val mapLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1467434690,
        tracked = false,
        block = @Composable fun RowScope.() {
            IconText(
                icon = Glyph.Pin,
                text = "네이버 지도에서 보기",
                color = teal,
                bold = true
            )
        }
    ) as @Composable RowScope.() -> Unit

    internal val backLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -334558033,
        tracked = false,
        block = @Composable fun RowScope.() { Text("돌아가기") }
    ) as @Composable RowScope.() -> Unit

    internal val searchIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 954347616,
        tracked = false,
        block = @Composable fun() { Symbol(Glyph.Search, slate) }
    ) as @Composable () -> Unit

    /**
     * A single character styled like an icon: slate colour, 23.sp.
     */
    internal val closeMark: @Composable () -> Unit = composableLambdaInstance(
        key = 1963859,
        tracked = false,
        block = @Composable fun() { Text("×", color = slate, fontSize = 23.sp) }
    ) as @Composable () -> Unit

    /**
     * Bold label with no RowScope receiver, unlike the bold label at the top of this object.
     */
    internal val remainingOnlyText: @Composable () -> Unit = composableLambdaInstance(
        key = 1075593478,
        tracked = false,
        block = @Composable fun() {
            Text(
                text = "남은 곳만",
                fontWeight = FontWeight.Bold
            )
        }
    ) as @Composable () -> Unit
}
