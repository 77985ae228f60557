package com.zenrelix.remote

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val stand = StandInsRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startRegistersShowsTheIdAndKeepsItAcrossRestarts() {
        val c = rule.activity.controller
        rule.until { c.deviceId.isNotEmpty() }
        rule.onNodeWithText("我的 ID").assertExists()
        rule.onNodeWithText(c.deviceId).assertExists()
        rule.onNodeWithText("已连接服务器").assertExists()
        // A second controller on the same application context is started by hand and must come
        // back with the ID the first one got.
        val again = RemoteController(rule.activity.applicationContext).apply { start() }
        rule.until { again.deviceId.isNotEmpty() }
        assertEquals(c.deviceId, again.deviceId)
    }

    @Test fun connectStaysDisabledUntilTheTargetIsValid() {
        val field = rule.onAllNodes(hasSetTextAction())[0]
        rule.onNodeWithText("连接").assertIsNotEnabled()
        // Each bad target sits one digit off the 9- and 11-digit ones that pass below.
        for (bad in listOf("12345678", "1234567890", "1380000000")) {
            field.performTextReplacement(bad)
            rule.onNodeWithText("连接").assertIsNotEnabled()
        }
        for (good in listOf("123456789", "13800000000", "86:138")) {
            field.performTextReplacement(good)
            rule.onNodeWithText("连接").assertIsEnabled()
        }
    }

    @Test fun backgroundClosesSignalingWithoutSessionAndDestroyEndsTheSession() {
        val c = rule.activity.controller
        rule.until { stand.server.connections.size == 2 && c.deviceId.isNotEmpty() }
        // Moving to CREATED stops the activity. With no session running, the app's socket must
        // close, leaving only the desktop's connection.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.until { stand.server.connections.size == 1 }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.until { stand.server.connections.size == 2 && c.status == "已连接服务器" }

        c.connectToPeer(stand.desktop.id, stand.desktop.password)
        rule.until { c.session != null }
        // With a session running, going to the background must keep signaling open, which is
        // checked at once through the count of 2.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertNotNull(c.session)
        assertEquals(2, stand.server.connections.size)
        // Destroying the activity must end the session, and the desktop sees that as the bye that
        // clears its call.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        rule.until { !stand.desktop.inCall }
    }
}
