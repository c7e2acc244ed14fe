/*
 * Starts MainActivity against the stand-in server: pairs with a code, registers the driver's
 * signature on the pad, and saves what the board shows to target/screen.png and target/screen.txt.
 */
package kr.privavik.driver

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipe
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FieldServer()).around(app)

    @Test
    fun pairsSignsUpAndShowsTheDaysStops() {
        // The server radio's test tag is its URL, so this selects the local stub.
        app.onNodeWithTag(LOCAL).performClick()
        app.onNodeWithTag("code").performTextInput("123456")
        app.onNodeWithTag("connect").performClick()
        // A new pairing has no driver signature yet, so the pad is the first screen.
        app.await("driverSignature")
        app.onNodeWithTag("driverSignature").performTouchInput { swipe(Offset(40f, 40f), Offset(300f, 140f)) }
        app.onNodeWithTag("registerSignature").performClick()
        // The history button appears only on the route page, which shows once the signature is
        // saved.
        app.await("history")
        // Dumps the full semantics tree, unmerged to any depth, as text.
        File("target/screen.txt").writeText(app.onRoot().printToString(Int.MAX_VALUE))
        val view = app.activity.window.decorView
        // Draws the activity's decor view into a bitmap of the same size.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Passes only if the dumped tree names a stop from the stub's board.
        assert(File("target/screen.txt").readText().contains("한빛아파트"))
    }
}
