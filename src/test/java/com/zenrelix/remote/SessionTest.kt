package com.zenrelix.remote

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.advanceEventTime
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import stubs.Desktop

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionTest {
    @get:Rule(order = 0) val stand = StandInsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val c get() = rule.activity.controller

    /**
     * Defaults to the rule's desktop. The P2P test passes a second desktop that registered with
     * its own phone number.
     */
    private fun session(to: Desktop = stand.desktop): RemoteSession {
        rule.until { c.deviceId.isNotEmpty() }
        c.connectToPeer(to.id, to.password)
        rule.until { c.session != null }
        return c.session!!
    }

    /** The input the computer got, as kind and values. */
    private fun got() = stand.desktop.inputs.map { o ->
        when (o.getString("kind")) {
            "key" -> "key ${o.getInt("vk")} ${o.getBoolean("down")}"
            "mouse_btn" -> "btn ${o.getString("btn")} ${o.getBoolean("down")}"
            else -> o.getString("kind")
        }
    }

    @Test fun theComputersScreenAndSoundArrive() {
        val pcm = ArrayList<Int>()
        ShadowAudioTrack.addAudioDataListener { _, data, format -> synchronized(pcm) { pcm += data.size; pcm += format.sampleRate } }
        val s = session()
        rule.until { s.tiles.isNotEmpty() && s.remoteW > 0 && synchronized(pcm) { pcm.isNotEmpty() } }
        assertEquals(640 to 360, s.remoteW to s.remoteH)
        assertEquals(640, s.tiles.last().bmp.width)
        assertEquals(listOf(6400, 16000), synchronized(pcm) { pcm.toList() })
    }

    @Test fun tapMovesThereAndClicks() {
        val s = session()
        // The desktop sends control_state right after it accepts, and the test waits until the
        // session has taken it in before touching.
        rule.until { s.controlKnown }
        // below the toolbar, right of centre, inside the 16:9 video area
        rule.onRoot().performTouchInput { click(Offset(width * 0.75f, width * 0.5f * 9 / 16)) }
        rule.until { got().size >= 3 }
        // One tap gives a move to the point, then a press and a release of the left button.
        assertEquals(listOf("mouse_move", "btn left true", "btn left false"), got())
        val move = stand.desktop.inputs[0]
        // The tap was at 0.75 of the width, and at half of width·9/16, the height of a 16:9
        // picture at full width. So both coordinates should come out near 0.75 and 0.5, within
        // 0.02.
        assertEquals(0.75, move.getDouble("x"), 0.02)
        assertEquals(0.5, move.getDouble("y"), 0.02)

        // past the double-tap time, a drag moves relatively from where the tap put the pointer, not from
        // the centre (0.5 + 0.15 at most), and presses no button
        Thread.sleep(300)
        // A drag of a tenth of the width to the right, starting from the tap's 0.75, must pass
        // 0.8. Starting from the centre, it could reach 0.65 at most. Being horizontal, it keeps y
        // at 0.5.
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.3f, width * 0.4f * 9 / 16), Offset(width * 0.4f, width * 0.4f * 9 / 16), 300) }
        // optDouble gives NaN for a message with no x, and NaN > 0.8 is false, so the wait goes
        // on.
        rule.until { stand.desktop.inputs.last().optDouble("x") > 0.8 }
        // The first three messages belong to the tap.
        assertTrue(got().drop(3).all { it == "mouse_move" })
        assertEquals(0.5, stand.desktop.inputs.last().getDouble("y"), 0.02)
    }

    @Test fun doubleTapAndHoldLetTheButtonGo() {
        val s = session()
        rule.until { s.controlKnown }
        // The point lies at half the root's width across and 0.3 of its width down, since both
        // parts are scaled by the width.
        val p = Offset(0.5f, 0.3f) * rule.onRoot().fetchSemanticsNode().size.width.toFloat()
        rule.onRoot().performTouchInput { click(p); click(p) }
        rule.until { got().size >= 5 }
        // Two clicks in one input block fall within the double-tap time. The pointer moves only
        // once, and then two press-release pairs follow.
        assertEquals(listOf("mouse_move", "btn left true", "btn left false", "btn left true", "btn left false"), got())

        // a hold presses the button, drags with it held and lets it go on lift
        Thread.sleep(300)
        // Clearing the list makes got() hold only what the hold produced.
        stand.desktop.inputs.clear()
        // Resting 300 ms without moving makes the touch a hold that presses the button. The 100 px
        // move then drags with the button held, and the lift releases it.
        rule.onRoot().performTouchInput { down(p); advanceEventTime(300); moveBy(Offset(100f, 0f)); advanceEventTime(100); up() }
        rule.until { got().lastOrNull() == "btn left false" }
        assertEquals(listOf("btn left true", "mouse_move", "btn left false"), got())
        // The dragged move must land right of the 0.5 where the pointer stood.
        assertTrue(stand.desktop.inputs[1].getDouble("x") > 0.55)
    }

    @Test fun keyboardPanelSendsKeysWithStickyModifiers() {
        session()
        rule.onNodeWithText("a").performClick()
        rule.onNodeWithText("Ctrl").performClick()
        rule.onNodeWithText("c").performClick()
        rule.onNodeWithText("&123").performClick()
        rule.onNodeWithText("@").performClick()
        rule.until { got().size >= 10 }
        // Ctrl stays down until the next key has gone down and up, then it is released. In the
        // &123 layout, "@" is sent as key 50 wrapped in Shift (16).
        assertEquals(listOf("key 65 true", "key 65 false", "key 17 true", "key 67 true", "key 67 false", "key 17 false",
            "key 16 true", "key 50 true", "key 50 false", "key 16 false"), got())
    }

    @Test fun toolbarWindowsKeyControlAndDrag() {
        val s = session()
        rule.until { s.controlKnown }
        rule.onNodeWithText("⊞").performClick()
        rule.until { got().size >= 2 }
        assertEquals(listOf("key 91 true", "key 91 false"), got())

        rule.onNodeWithText("🎮").performClick()
        rule.until { !s.hasControl && s.remoteCursor != null }
        rule.onNodeWithText("✋").assertExists()
        // Sent while the computer holds control, this key must not reach it: the count below stays
        // at the two messages from ⊞.
        s.sendKey(0x41, true)
        rule.onNodeWithText("✋").performClick()
        rule.until { s.hasControl }
        assertEquals(2, stand.desktop.inputs.size)

        // the bar starts centred and its handle drags it either way, within the screen
        val left = rule.onNodeWithText("⊞").fetchSemanticsNode().boundsInRoot.left
        // Drags the handle 500 px to the left of its centre.
        rule.onNodeWithText("⠿").performTouchInput { swipe(center, center - Offset(500f, 0f)) }
        assertTrue(rule.onNodeWithText("⊞").fetchSemanticsNode().boundsInRoot.left < left)
        // Even after that long drag, the handle stays at or right of the screen's left edge.
        assertTrue(rule.onNodeWithText("⠿").fetchSemanticsNode().boundsInRoot.left >= 0f)
    }

    @Test fun p2pDirectAndThroughTheRelayHandsFramesToHandleBody() {
        val relayOnly = Desktop("ws://127.0.0.1:${stand.port}/", direct = false, phone = "13900000000").apply { connectBlocking() }
        try {
            for (d in listOf(stand.desktop, relayOnly)) {
                // connectBlocking returns once the socket is open, but the ID comes later in the
                // register reply.
                while (d.id.isEmpty()) Thread.sleep(20)
                val s = session(d)
                rule.until { s.p2pConnected }
                // Only the tile that answers the key below counts. runOnIdle touches tiles on the
                // main thread.
                rule.runOnIdle { s.tiles.clear() }
                s.sendKey(0x41, true)   // the computer answers with a tile over the P2P path
                rule.until { s.tiles.isNotEmpty() }
                // The session ends on the main thread before the next desktop is called.
                rule.runOnIdle { c.endSession() }
            }
        } finally { relayOnly.closeBlocking() }
    }
}
