package ar.teldeto.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, and the Surface pads for them and for the
        // keyboard.
        enableEdgeToEdge()
        // Runs on every onCreate, including recreation, while vm survives configuration changes.
        vm.start()
        setContent {
            TeldeToTheme {
                Surface(
                    modifier = Modifier.fillMaxSize().imePadding().systemBarsPadding(),
                    color = bg,
                ) { Root(vm) }
            }
        }
    }
}
