/*
 * Renders a full-screen touchpad over the remote view. Taps move an on-screen pointer dot straight
 * to the touch point. Drags are summed into an offset that a timer loop turns into cursor
 * positions, sent through RemoteSession as fractions from 0 to 1. The pointer position vx/vy is
 * shared state: the gesture handler writes it, the 33 ms flush loop writes it, and the dot is
 * drawn from it. A draggable toolbar holds a keyboard toggle, a Windows-key button and a control
 * toggle. KeyboardPanel maps key labels to key codes through symMap and vkFor and sends each key
 * as a down/up pair, wrapped in any sticky modifiers.
 */
package com.zenrelix.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * Key codes for the modifiers that sendVk wraps around a key; its list presses them in the order
 * Ctrl, Alt, Shift.
 */
private const val VK_SHIFT = 0x10 // 16
private const val VK_CTRL = 0x11   // 17
private const val VK_ALT = 0x12    // 18

// shifted symbol -> (base vk, needs shift)
private val symMap = mapOf(
    "!" to (0x31 to true), "@" to (0x32 to true), "#" to (0x33 to true),
    "$" to (0x34 to true), "%" to (0x35 to true), "&" to (0x37 to true),
    "(" to (0x39 to true), ")" to (0x30 to true),
    "+" to (0xBB to true), ":" to (0xBA to true), "\"" to (0xDE to true),
    "?" to (0xBF to true),
    "/" to (0xBF to false), "-" to (0xBD to false), ";" to (0xBA to false),
    "'" to (0xDE to false), "," to (0xBC to false),
)

/**
 * Touch-pointer overlay: an on-screen pointer drives the host cursor.
 * Top toolbar holds keyboard, Windows key and control toggles;
 * the keyboard has sticky Ctrl/Alt/Shift and a symbol page.
 */
@Composable
fun TouchpadOverlay(
    session: RemoteSession,
    modifier: Modifier,
    dockKeyboard: Boolean = false,
) {
    // Pointer position as fractions of the overlay size, starting at the centre; taps set it
    // directly, the flush loop adds to it, and the dot's offset reads it.
    var vx by remember { mutableFloatStateOf(0.5f) }
    var vy by remember { mutableFloatStateOf(0.5f) }
    // Overlay size in pixels, kept at least 1 by onSizeChanged so the divisions in the flush loop
    // and the tap handler never divide by zero.
    var ovW by remember { mutableIntStateOf(1) }
    var ovH by remember { mutableIntStateOf(1) }
    // Pending drag movement in pixels (x, y), already scaled by sens; the drag loop adds to it and
    // the flush loop drains it. It is a plain array, not state, so adding to it does not
    // recompose.
    val acc = remember { floatArrayOf(0f, 0f) }
    var kbVisible by remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current

    // Drag gain: a finger move of 20 px adds 30 px to acc.
    val sens = 1.5f

    // Toolbar offset from its top-center position and its measured size.
    var barX by remember { mutableFloatStateOf(0f) }
    var barY by remember { mutableFloatStateOf(0f) }
    var barW by remember { mutableIntStateOf(0) }
    var barH by remember { mutableIntStateOf(0) }

    // Flushes accumulated pointer movement to the host about every 33 ms.
    LaunchedEffect(Unit) {
        // Launched once for this composition and cancelled with it, since delay is a cancellable
        // suspension point.
        while (true) {
            delay(33)
            if (acc[0] != 0f || acc[1] != 0f) {
                // Example: acc[0] = 54 with ovW = 1080 moves vx by 0.05. The clamp holds the
                // pointer at the edge, so movement past the edge is dropped.
                vx = (vx + (acc[0] / ovW)).coerceIn(0f, 1f)
                vy = (vy + (acc[1] / ovH)).coerceIn(0f, 1f)
                acc[0] = 0f; acc[1] = 0f
                // Sends only when something was accumulated, so an idle pointer produces no
                // traffic.
                session.sendMouseMove(vx, vy)
            }
        }
    }

    // The outer box's measured size defines the 0..1 coordinate space used by every position sent
    // to the host.
    Box(
        modifier
            .fillMaxSize()
            .onSizeChanged { ovW = it.width.coerceAtLeast(1); ovH = it.height.coerceAtLeast(1) },
    ) {
        // Touch surface steering the pointer.
        Box(
            Modifier.fillMaxSize().pointerInput(Unit) {
                // Lives across gestures within this pointerInput block; it holds the last tap's
                // down time, and 0 means no recent tap.
                var lastTapUpMs = 0L
                awaitEachGesture {
                    // requireUnconsumed = false lets a gesture start even when another handler
                    // already consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val now = System.currentTimeMillis()
                    // A down within 260 ms of the previous tap's down time counts as the second
                    // touch of a double tap.
                    val dragLock = (now - lastTapUpMs) < 260
                    // Cleared here, so only a gesture that ends as a tap arms the next double tap;
                    // a drag or hold leaves it at 0.
                    lastTapUpMs = 0
                    // Waits at most 200 ms for the finger to move or lift. t is null on timeout or
                    // when the pointer vanished, and both cases are handled as a hold.
                    val t = withTimeoutOrNull(200) { awaitDragOrUp(down.id) }
                    // A hold, like a double-tap-drag, keeps the left button down for the drag that
                    // follows, until the finger lifts.
                    val held = dragLock || t == null
                    // A lift without movement is a tap. Anything else is a drag, which presses the
                    // left button first when it is a hold or follows a recent tap.
                    when {
                        t != null && !t.pressed -> { // tap: move to point then click
                            val w = ovW.toFloat(); val h = ovH.toFloat()
                            // The second tap of a double tap clicks where the first put the pointer.
                            if (dragLock) session.sendLeftClick() else {
                                // Maps the touch point to fractions, so a tap jumps the pointer to
                                // an absolute spot, while drags move it relatively through acc.
                                vx = (down.position.x / w).coerceIn(0f, 1f); vy = (down.position.y / h).coerceIn(0f, 1f)
                                session.sendMouseMove(vx, vy)
                                session.sendLeftClick()
                            }
                            // Records this tap's down time (now), not its lift time, as the start
                            // of the next double-tap window.
                            lastTapUpMs = now
                        }
                        else -> { // drag, or hold -> drag
                            // Left down goes out before any movement, so the host sees a press
                            // followed by the moves of the drag.
                            if (held) session.sendLeftDown()
                            // Hold: the device gives a long-press buzz as the left button goes down.
                            if (t == null) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            // Tracking starts from the position that ended the wait, so the first
                            // move from down to t is not added; after a hold it starts from the down.
                            var prev = t?.position ?: down.position
                            while (true) {
                                val ev = awaitPointerEvent()
                                // Ends tracking when the finger is missing from the event, as well
                                // as when it lifts.
                                val c = ev.changes.firstOrNull { it.id == down.id } ?: break
                                if (!c.pressed) break
                                // Deltas go to acc rather than straight to the host; the flush
                                // loop sends them at its own pace.
                                acc[0] += (c.position.x - prev.x) * sens
                                acc[1] += (c.position.y - prev.y) * sens
                                // Consuming marks this change as handled for other pointer
                                // handlers.
                                c.consume(); prev = c.position
                            }
                            // Pairs with the sendLeftDown above, so the button is released
                            // whenever this gesture pressed it.
                            if (held) session.sendLeftUp()
                        }
                    }
                }
            },
        )

        // On-screen pointer.
        Box(
            Modifier
                .offset {
                    // Subtracts 11 dp, half the 22 dp dot, so the dot's centre sits on the pointer
                    // position. Example: vx = 0.5, ovW = 1080 and 11 dp = 33 px put its left edge
                    // at 507.
                    IntOffset(
                        (vx * ovW - with(density) { 11.dp.toPx() }).roundToInt(),
                        (vy * ovH - with(density) { 11.dp.toPx() }).roundToInt(),
                    )
                }
                .size(22.dp).clip(RoundedCornerShape(11.dp))
                .background(Color(0x5566E0FF)),
        )

        // Top toolbar: keyboard / Windows key / control.
        Row(
            Modifier
                .align(Alignment.TopCenter)
                .offset { IntOffset(barX.roundToInt(), barY.roundToInt()) }
                .padding(top = 6.dp)
                .onSizeChanged { barW = it.width; barH = it.height }
                .clip(RoundedCornerShape(22.dp))
                .background(Color(0xCC1C1C1E))
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Drag handle: moves the toolbar, clamped on-screen.
            Box(
                Modifier
                    .padding(3.dp)
                    .size(40.dp).clip(RoundedCornerShape(20.dp))
                    .pointerInput(Unit) {
                        // Example: ovW = 1080 and barW = 400 give maxX = 340, so barX stays within
                        // -340..340. Consuming each change keeps the drag from reaching other
                        // handlers.
                        detectDragGestures { change, drag ->
                            change.consume()
                            // The floor of 1 keeps the range valid when the bar is larger than the
                            // overlay, because coerceIn throws when max is below min. barX is measured
                            // from the centred position, so it may go half the free width either way.
                            val maxX = ((ovW - barW) / 2f).coerceAtLeast(1f)
                            // barY is measured down from the top edge, so the bar can move until
                            // its bottom, including the 6 dp top padding inside barH, meets the
                            // overlay's bottom.
                            val maxY = (ovH - barH).toFloat().coerceAtLeast(1f)
                            barX = (barX + drag.x).coerceIn(-maxX, maxX)
                            barY = (barY + drag.y).coerceIn(0f, maxY)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { Text("⠿", color = Color(0xFFBBBBBB), fontSize = 18.sp) }
            // Keyboard toggle hidden when a dedicated on-screen keyboard is docked.
            if (!dockKeyboard) Tool("⌨", kbVisible) { kbVisible = !kbVisible }
            // Sends key 0x5B as an immediate down and up; it bypasses KeyboardPanel, so no sticky
            // modifiers are added.
            Tool("⊞", false) {
                session.sendKey(0x5B, true); session.sendKey(0x5B, false)
            }
            // The control toggle appears only when session.controlKnown is set. Its icon and
            // highlight follow hasControl, and a tap releases or requests control accordingly.
            if (session.controlKnown) {
                Tool(if (session.hasControl) "🎮" else "✋", session.hasControl) {
                    if (session.hasControl) session.releaseControl() else session.requestControl()
                }
            }
        }

        // Docked mode hides the toggle and skips this panel entirely.
        if (!dockKeyboard && kbVisible) {
            KeyboardPanel(session, Modifier.align(Alignment.BottomCenter).fillMaxWidth())
        }
    }
}

// Waits until the pointer moves or is released; null if it is gone.
private suspend fun AwaitPointerEventScope.awaitDragOrUp(id: PointerId): PointerInputChange? {
    // Keeps waiting through events that do not matter here, such as another finger moving while
    // this one stays still.
    while (true) {
        // Returns null when the event no longer includes this pointer.
        val c = awaitPointerEvent().changes.firstOrNull { it.id == id } ?: return null
        // Returns the first change that lifts or moves. A still press keeps waiting, which lets
        // the caller's timeout detect a hold.
        if (!c.pressed || c.positionChanged()) return c
    }
}

/**
 * Soft keyboard with a letter page and a symbol page. Every key tap goes through tapChar to
 * sendVk, and Shift, Ctrl and Alt are toggles that apply only to the next key sent.
 */
@Composable
fun KeyboardPanel(session: RemoteSession, modifier: Modifier = Modifier) {
    // State is remembered only while the panel is composed, so hiding and reopening it returns to
    // letters with no modifiers on.
    var symPage by remember { mutableStateOf(false) }
    var ctrlOn by remember { mutableStateOf(false) }
    var altOn by remember { mutableStateOf(false) }
    var shiftOn by remember { mutableStateOf(false) }

    // Presses the sticky modifiers around vk, then clears them.
    fun sendVk(vk: Int, withShift: Boolean) {
        // An unknown label maps to 0 and returns here, before the reset, so any sticky modifiers
        // stay on.
        if (vk == 0) return
        val mods = mutableListOf<Int>()
        if (ctrlOn) mods += VK_CTRL
        if (altOn) mods += VK_ALT
        // Shift is added only once, even when both the toggle and the symbol call for it.
        if (shiftOn || withShift) mods += VK_SHIFT
        // Example: with Ctrl on, tapping "c" sends Ctrl down, 0x43 down and up, then Ctrl up.
        for (m in mods) session.sendKey(m, true)
        session.sendKey(vk, true); session.sendKey(vk, false)
        // Releases modifiers in the reverse of their press order.
        for (m in mods.asReversed()) session.sendKey(m, false)
        // Clears all toggles after any key that was sent, which makes them one-shot.
        if (ctrlOn || altOn || shiftOn) { ctrlOn = false; altOn = false; shiftOn = false }
    }

    fun tapChar(lbl: String) {
        // symMap is checked first, so a symbol like "/" sends its mapped code instead of going
        // through vkFor.
        val sym = symMap[lbl]
        if (sym != null) {
            // shifted symbol
            sendVk(sym.first, sym.second)
        } else {
            // letters / digits / named
            sendVk(vkFor(lbl), false)
        }
    }

    Column(
        modifier
            .background(Color(0xE61E1E20))
            .padding(horizontal = 3.dp, vertical = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Row lengths differ, and each key's weight of 1 spreads every row across the full width.
        val rows = if (symPage)
            listOf(
                listOf("1","2","3","4","5","6","7","8","9","0"),
                listOf("@","#","$","%","&","-","+","(",")","/"),
                listOf(":",";","'","\"","!","?",","),
            )
        else listOf(
            listOf("q","w","e","r","t","y","u","i","o","p"),
            listOf("a","s","d","f","g","h","j","k","l"),
            listOf("z","x","c","v","b","n","m"),
        )
        for (row in rows) {
            Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
                for (ch in row) {
                    // With Shift on, letter caps show capitals, but tapChar still gets the
                    // lowercase label; the capital comes from the Shift press in sendVk.
                    val lbl = if (!symPage && shiftOn) ch.uppercase() else ch
                    Cap(lbl, Modifier.weight(1f)) { tapChar(ch) }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
            // Switches pages locally without sending anything to the host.
            Cap(if (symPage) "ABC" else "&123", Modifier.weight(1.6f), bg = Color(0xFF3A3A3C)) { symPage = !symPage }
            // The sticky toggles turn blue while on and clear after the next key is sent.
            Cap("⇧", Modifier.weight(1f), if (shiftOn) Color(0xFF2D6CDF) else Color(0xFF3A3A3C)) { shiftOn = !shiftOn }
            Cap("Ctrl", Modifier.weight(1.2f), if (ctrlOn) Color(0xFF2D6CDF) else Color(0xFF3A3A3C)) { ctrlOn = !ctrlOn }
            Cap("Alt", Modifier.weight(1.2f), if (altOn) Color(0xFF2D6CDF) else Color(0xFF3A3A3C)) { altOn = !altOn }
            // Space, backspace and enter pass the names that vkFor matches.
            Cap("空格", Modifier.weight(2.6f), bg = Color(0xFF454547)) { tapChar("space") }
            Cap("⌫", Modifier.weight(1.2f), bg = Color(0xFF3A3A3C)) { tapChar("backspace") }
            Cap("回车", Modifier.weight(1.6f), bg = Color(0xFF2D6CDF)) { tapChar("enter") }
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
            for (lbl in listOf("Esc", "Tab")) {
                // Lowercased to "esc" and "tab", the names that vkFor matches.
                Cap(lbl, Modifier.weight(1f), bg = Color(0xFF3A3A3C)) { tapChar(lbl.lowercase()) }
            }
            for (a in listOf("←", "↑", "↓", "→")) {
                // The !! lookup cannot fail, since a always comes from the same four arrows used
                // as keys.
                Cap(a, Modifier.weight(1f)) { tapChar(mapOf("←" to "left", "↑" to "up", "↓" to "down", "→" to "right")[a]!!) }
            }
        }
    }
}

/**
 * Round 40 dp toolbar button, filled blue when active and transparent otherwise.
 */
@Composable
private fun Tool(label: String, active: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .padding(3.dp)
            .size(40.dp).clip(RoundedCornerShape(20.dp))
            .background(if (active) Color(0xFF2D6CDF) else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = Color.White, fontSize = 18.sp) }
}

/**
 * Key cap with a fixed 34 dp height; its width comes from the weight in the caller's modifier.
 */
@Composable
private fun Cap(label: String, modifier: Modifier = Modifier, bg: Color = Color(0xFF2E2E30), onClick: () -> Unit) {
    Box(
        modifier
            .padding(1.5.dp)
            .height(34.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = Color.White, fontSize = 13.sp) }
}

/**
 * Turns a key label into a key code, or 0 when the label is unknown, which sendVk skips.
 */
private fun vkFor(lbl: String): Int {
    if (lbl.length == 1) {
        val c = lbl[0].lowercaseChar()
        // Lowercasing first means "Q" and "q" both land here; 'q' is 113, and minus 32 gives 81,
        // the code of 'Q'.
        if (c in 'a'..'z') return c.code - 32
        // A digit's code is its character code, so '7' gives 55.
        if (c in '0'..'9') return c.code
    }
    // Names used by the space, enter, backspace, Esc, Tab and arrow caps.
    return when (lbl) {
        "space" -> 0x20; "enter" -> 0x0D; "backspace" -> 0x08; "tab" -> 0x09; "esc" -> 0x1B
        "left" -> 0x25; "up" -> 0x26; "right" -> 0x27; "down" -> 0x28
        else -> 0
    }
}
