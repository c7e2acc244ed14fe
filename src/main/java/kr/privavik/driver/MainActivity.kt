/*
 * Hosts the driver UI and tells the view model when the screen enters or leaves the foreground;
 * onStart reports visible and starts a background update check.
 */
package kr.privavik.driver

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels, so the same instance survives configuration changes.
     */
    private val model: FieldModel by viewModels()

    override fun onStart() {
        super.onStart()
        model.visible(true)
        // Look for a newer build without blocking the main thread.
        lifecycleScope.launch { with(model.updates) { check() } }
    }

    override fun onStop() {
        model.visible(false)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { DriverApp(model) }
    }
}
