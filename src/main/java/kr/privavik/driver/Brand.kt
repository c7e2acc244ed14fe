/*
 * Supplies shared Compose helpers for the driver screens: a three-colour palette, a stroked glyph
 * renderer, a glyph-and-label row, the logo image, a narrow-screen check and a driver title
 * builder. Symbol turns a Glyph's path string into a Path and scales it from a 24-unit viewport to
 * the canvas size. IconText reuses Symbol at 17dp beside the text.
 */
package kr.privavik.driver

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

val Slate = Color(0xFF48675F)
val Border = Color(0xFFD9E6E0)
val Pale = Color(0xFFE1F3EC)

@Composable
fun Symbol(icon: Glyph, color: Color = LocalContentColor.current, size: Dp = 19.dp) {
    // Keyed on icon, so the path string is parsed again only when the glyph changes, not on every
    // recomposition.
    val path = remember(icon) { PathParser().parsePathString(icon.path).toPath() }
    Canvas(Modifier.size(size)) {
        // Glyph paths are laid out on a 24x24 viewport
        val scale = this.size.minDimension / 24f
        // Pivoting at the origin keeps the path anchored top-left, so a 48px canvas gives scale 2
        // and maps 24 units onto the full canvas.
        withTransform({ scale(scale, scale, pivot = Offset.Zero) }) {
            // The 1.8 stroke width sits inside the transform, so it grows with the glyph.
            drawPath(path, color, style = Stroke(width = 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

@Composable
fun IconText(icon: Glyph, text: String, color: Color = LocalContentColor.current, bold: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Symbol(icon, color, 17.dp)
        Text(text, color = color, fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium)
    }
}

@Composable
fun BrandName(width: Dp = 128.dp) {
    Image(
        painter = painterResource(R.drawable.lkrc_logo),
        contentDescription = "LKRC",
        modifier = Modifier.width(width).aspectRatio(4.311927f),
        contentScale = ContentScale.Fit
    )
}

@Composable
fun largePhoneText(): Boolean {
    val width = LocalConfiguration.current.screenWidthDp
    val fontScale = LocalDensity.current.fontScale
    // The threshold grows with font scale: 360dp at fontScale 1.3 is under 364, so this returns
    // true.
    return width < (280 * fontScale)
}

fun driverTitle(name: String, demo: Boolean): String {
    val trimmed = name.trim()
    return when {
        // Checked before the blank case, so a blank demo name returns an empty string, while a
        // blank non-demo name gets the suffix alone.
        demo || trimmed.endsWith("기사님") -> trimmed
        trimmed.isBlank() -> "기사님"
        else -> "$trimmed 기사님"
    }
}
