package com.zenrelix.remote

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule(order = 0) val stand = StandInsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so every use reads the controller of the activity that is running at that moment.
     */
    private val c get() = rule.activity.controller

    private fun registered() = rule.until { c.deviceId.isNotEmpty() }

    @Test fun connectByIdNeedsThePassword() {
        registered()
        rule.connectTo(stand.desktop.id, "wrong")
        rule.until { c.status == "连接失败：密码错误" }
        assertNull(c.session)
        rule.onNodeWithText("连接失败：密码错误").assertExists()

        rule.connectTo(stand.desktop.id, stand.desktop.password)
        rule.until { c.session != null }
        assertEquals(stand.desktop.id, c.session!!.peerId)
        rule.onNodeWithText("断开").assertExists()
        assertTrue(stand.desktop.inCall)
    }

    @Test fun connectByPhoneWithTheSmsCode() {
        registered()
        val phone = stand.desktop.phone
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(phone)
        rule.onNodeWithText("发送验证码").performClick()
        rule.until { c.smsCooldown == 60 }
        rule.onNodeWithText("重发验证码（60s）").assertExists()
        // Idling the main looper's clock by two seconds moves the countdown from 60 to 58 without
        // any real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.onNodeWithText("重发验证码（58s）").assertExists()

        // Chooses a code that is surely wrong: "000000", or "111111" when "000000" happens to be
        // the real code.
        rule.connectTo(phone, "000000".takeIf { it != stand.server.smsCodes[phone] } ?: "111111")
        rule.until { c.status == "连接失败：验证码错误" }
        rule.connectTo(phone, stand.server.smsCodes.getValue(phone))
        rule.until { c.session != null }
        assertEquals(stand.desktop.id, c.session!!.peerId)
    }

    @Test fun recentsAreKeptNewestFirstReconnectAndRemove() {
        registered()
        rule.connectTo(stand.desktop.id, stand.desktop.password)
        rule.until { c.session != null }
        rule.onNodeWithText("断开").performClick()
        rule.until { c.session == null }
        // A fresh controller still lists the entry, so the recents outlive the controller
        // instance. Each entry keeps the target together with its password.
        val saved = RemoteController(rule.activity.applicationContext).recents
        assertEquals(listOf(stand.desktop.id to stand.desktop.password), saved.map { it.target to it.pw })

        // Tapping the saved entry reconnects with its stored password, with no typing.
        rule.onNodeWithText(stand.desktop.id).performScrollTo().performClick()
        rule.until { c.session != null }
        c.endSession()
        // Back on the home screen, the entry's ✕ removes it, and the fresh controller below
        // confirms the removal outlasted the instance.
        rule.onNodeWithText("✕").performScrollTo().performClick()
        rule.until { c.recents.isEmpty() }
        assertTrue(RemoteController(rule.activity.applicationContext).recents.isEmpty())
    }

    @Test fun disconnectAndThePeersByeEndTheSession() {
        registered()
        rule.connectTo(stand.desktop.id, stand.desktop.password)
        rule.until { c.session != null }
        rule.onNodeWithText("断开").performClick()
        // Waits for both sides: the app's session and the desktop's call, which the desktop drops
        // when the bye reaches it.
        rule.until { c.session == null && !stand.desktop.inCall }
        rule.onNodeWithText("我的 ID").assertExists()

        rule.connectTo(stand.desktop.id, stand.desktop.password)
        rule.until { c.session != null }
        // The bye now comes from the desktop side, and the app must end its session and show that
        // the other side left.
        stand.desktop.hangUp()
        rule.until { c.session == null }
        rule.onNodeWithText("对方已断开").assertExists()
    }
}
