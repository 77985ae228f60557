/*
 * Hosts the Compose UI and ties one RemoteController to the activity's lifecycle. The controller
 * is created and started in onCreate, told of foreground and background in onStart and onStop, and
 * its session is ended in onDestroy.
 */
package com.zenrelix.remote

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    lateinit var controller: RemoteController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built from the application context rather than the activity itself.
        controller = RemoteController(applicationContext)
        controller.start()
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // A non-null session shows the session screen; otherwise the home screen.
                    if (controller.session != null) SessionScreen(controller) else HomeScreen(controller)
                }
            }
        }
    }

    override fun onStart() { super.onStart(); controller.onForeground() }
    override fun onStop() { super.onStop(); controller.onBackground() }
    override fun onDestroy() { super.onDestroy(); controller.endSession() }
}
