package com.zenrelix.remote

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import org.junit.rules.ExternalResource
import stubs.Desktop
import stubs.SignalServer
import stubs.startStandIns

/** The stand-ins of stubs/ on a free port, with the app's server setting pointed at them. */
class StandInsRule : ExternalResource() {
    lateinit var server: SignalServer
    lateinit var desktop: Desktop
    var port = 0

    override fun before() {
        port = ServerSocket(0).use { it.localPort }
        startStandIns(port).let { server = it.first; desktop = it.second }
        // commit writes synchronously, so the address is stored before the activity rule starts
        // the app.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("zenrelix", Context.MODE_PRIVATE)
            .edit().putString("server", "ws://127.0.0.1:$port/").commit()
    }

    override fun after() { desktop.closeBlocking(); server.shutdown() }
}

/** Lets the main looper and Compose run until [cond] holds. */
fun ComposeTestRule.until(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Idling first means each check sees the effects of the posted work. A condition that
        // holds at the deadline still passes, because it is checked before the time.
        waitForIdle()
        if (cond()) return
        // When the limit passes, check throws IllegalStateException with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** Types the target and password into the home screen and taps "连接". */
fun ComposeTestRule.connectTo(target: String, pw: String) {
    // The first text field is the target and the second is the password, by their order on the
    // home screen.
    onAllNodes(hasSetTextAction())[0].performTextReplacement(target)
    onAllNodes(hasSetTextAction())[1].performTextReplacement(pw)
    onNodeWithText("连接").performScrollTo().performClick()
}
