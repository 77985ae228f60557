/*
 * Builds the Compose screens of a remote desktop client: a home screen for typing a peer target
 * and password, sending a verification code and reconnecting from recent entries, and a session
 * screen that shows the remote picture with overlays. Each screen reads fields from
 * RemoteController or RemoteSession and calls back into the controller to act, such as
 * connectToPeer, requestSmsCode, removeRecent and endSession. SessionScreen draws nothing until
 * the controller holds a session. VideoArea layers a TextureView, fed through
 * VideoAreaSurfaceListener, under a Canvas that scales tiles from remote pixels to view size and
 * draws a remote cursor arrow.
 */
package com.zenrelix.remote

import android.content.res.Configuration
import android.view.TextureView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

// ===== Home =====
@Composable
fun HomeScreen(c: RemoteController) {
    // peer and pw are local state kept across recompositions. Tapping a recent row overwrites both
    // before connecting.
    var peer by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("禾光 ZenreLix", color = Color(0xFF8FB6FF), fontSize = 30.sp)
        Text("远程桌面 · 手机控电脑", color = Color.Gray)
        Spacer(Modifier.height(22.dp))

        Text("我的 ID", color = Color.Gray)
        Text(c.deviceId.ifEmpty { "—" }, color = Color.White, fontSize = 26.sp)
        Spacer(Modifier.height(28.dp))

        Text("连接到电脑", color = Color.Gray)
        Spacer(Modifier.height(8.dp))
        // Only digits and ':' survive the filter, and the result is cut to 14 characters. For
        // example, typing "12a3:45" leaves "123:45".
        OutlinedTextField(value = peer, onValueChange = { peer = it.filter { ch -> ch.isDigit() || ch == ':' }.take(14) }, modifier = Modifier.fillMaxWidth(), label = { Text("对方 ID / 手机号") })
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(value = pw, onValueChange = { pw = it }, modifier = Modifier.fillMaxWidth(), label = { Text("密码 / 验证码") })
        if (isPhoneTarget(peer)) {
            Spacer(Modifier.height(8.dp))
            // The button is enabled only when smsCooldown is 0. Otherwise its label shows the
            // seconds left.
            Button(onClick = { c.requestSmsCode(peer) }, modifier = Modifier.fillMaxWidth(), enabled = c.smsCooldown == 0) {
                Text(if (c.smsCooldown == 0) "发送验证码" else "重发验证码（${c.smsCooldown}s）")
            }
        }
        Spacer(Modifier.height(16.dp))
        // Connect stays disabled until isValidTarget accepts the filtered peer text. The password
        // is passed exactly as typed.
        Button(onClick = { c.connectToPeer(peer, pw) }, modifier = Modifier.fillMaxWidth(), enabled = isValidTarget(peer)) { Text("连接") }

        if (c.recents.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            Text("最近连接", color = Color.Gray)
            // The formatter is remembered so it is not rebuilt on every recomposition. It uses the
            // device's default locale.
            val fmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }
            // Tapping a row fills both fields with the stored target and password, then connects
            // at once.
            c.recents.forEach { r ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { peer = r.target; pw = r.pw; c.connectToPeer(r.target, r.pw) }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(r.target, color = Color.White, fontSize = 17.sp)
                        val sub = buildString {
                            // The ID prefix is shown only when realId is non-empty and differs
                            // from target. Otherwise the subtitle is just the time.
                            if (r.realId.isNotEmpty() && r.realId != r.target) append("ID ").append(r.realId).append(" · ")
                            append(fmt.format(Date(r.lastAt)))
                        }
                        Text(sub, color = Color.Gray, fontSize = 12.sp)
                    }
                    // The ✕ removes the entry by its target. It has its own clickable inside the
                    // row's clickable.
                    Text("✕", color = Color.Gray, fontSize = 16.sp, modifier = Modifier.clickable { c.removeRecent(r.target) }.padding(horizontal = 8.dp, vertical = 4.dp))
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        Text(c.status, color = Color.Gray)
    }
}

// ===== Session（横/竖切换）=====
@Composable
fun SessionScreen(c: RemoteController) {
    // With no active session this composable emits nothing.
    val s = c.session ?: return
    // The orientation is read from LocalConfiguration, so rotating the device recomposes and
    // switches the layout.
    val portrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
    // 视频宽高比取远端分辨率，未知时用 16:9
    val aspect = if (s.remoteW > 0 && s.remoteH > 0) s.remoteW.toFloat() / s.remoteH else 16f / 9f
    // The outer Box lets the disconnect button float at the top-start corner over the video and
    // panels.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(Modifier.fillMaxSize()) {
            // 竖屏：视频按比例贴顶；横屏：视频占满
            Box(
                modifier = if (portrait) Modifier.fillMaxWidth().aspectRatio(aspect)
                else Modifier.fillMaxWidth().weight(1f),
            ) {
                VideoArea(s, Modifier.fillMaxSize())
                // The overlay is placed after the video, so it draws on top and gets touches
                // first.
                TouchpadOverlay(s, Modifier.fillMaxSize(), portrait)
            }
            if (portrait) {
                // 竖屏：键盘面板放在视频下方剩余区域的底部
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.BottomCenter) {
                    KeyboardPanel(s, Modifier.fillMaxWidth())
                }
            }
        }
        Button(onClick = { c.endSession() }, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) { Text("断开") }
    }
}

@Composable
private fun VideoArea(s: RemoteSession, modifier: Modifier) {
    Box(modifier) {
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).apply { surfaceTextureListener = VideoAreaSurfaceListener(s) }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // 分块图层与远端光标箭头叠在视频之上
        Canvas(Modifier.fillMaxSize()) {
            val rw = s.remoteW
            val rh = s.remoteH
            // Tiles are skipped while the remote size is unknown, because the scale factors would
            // divide by zero.
            if (rw > 0 && rh > 0) {
                // Example: a 1920x1080 remote shown in a 960x540 view gives sx = sy = 0.5. A 64x64
                // tile at (200,100) then lands at (100,50) with size 32x32.
                val sx = size.width / rw; val sy = size.height / rh
                for (t in s.tiles) {
                    drawImage(
                        image = t.bmp.asImageBitmap(), dstOffset = IntOffset((t.x * sx).roundToInt(), (t.y * sy).roundToInt()),
                        dstSize = IntSize((t.w * sx).roundToInt(), (t.h * sy).roundToInt()),
                    )
                }
            }
            // 远端光标箭头：仅在已知没有本地控制权且远端光标未隐藏时绘制
            val rc = s.remoteCursor
            if (s.controlKnown && !s.hasControl && rc != null && !rc.hidden) {
                // The cursor position is normalized to 0..1 and clamped, so the arrow tip never
                // leaves the canvas.
                val cx = rc.xn.coerceIn(0f, 1f) * size.width
                val cy = rc.yn.coerceIn(0f, 1f) * size.height
                // L is the arrow length in pixels. Every vertex is a fraction of L offset from the
                // tip at (cx, cy).
                val L = 16.dp.toPx()
                val arrow = Path().apply {
                    moveTo(cx, cy); lineTo(cx, cy + L); lineTo(cx + L * .24f, cy + L * .76f)
                    lineTo(cx + L * .42f, cy + L * 1.08f); lineTo(cx + L * .56f, cy + L)
                    lineTo(cx + L * .38f, cy + L * .68f); lineTo(cx + L * .72f, cy + L * .68f); close()
                }
                // The white fill is followed by a 1.5px black outline, so the arrow stays visible
                // on both light and dark content.
                drawPath(arrow, Color.White)
                drawPath(arrow, Color.Black, style = Stroke(width = 1.5f))
            }
        }
    }
}
