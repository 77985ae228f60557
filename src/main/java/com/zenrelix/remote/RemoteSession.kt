/*
 * Holds one remote control session on the controlling side. Screen data arrives either as
 * WebSocket binary frames via handleBinary or through the P2P transport, and both paths reach
 * handleBody. handleBody dispatches by subtype to JPEG tiles, the video decoder or audio playback.
 * Incoming signals are split between control and cursor state kept here and everything else passed
 * to P2PTransport. Input events and control requests go out over signaling, and input is dropped
 * once the peer reports that someone else holds control.
 */
package com.zenrelix.remote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

/**
 * 一次远程控制会话（主控端）：消费被控端推来的屏幕帧/信令，向被控端回写鼠标/键盘/控制权/关闭。
 */
class RemoteSession(
    private val sig: Signaling,
    val callId: String,
    val peerId: String,
    private val myId: String = "",
    relayHost: String = "",
    relayPort: Int = 0,
    relayToken: String = "",
) {
    /** 屏幕画面瓦片（整屏 JPEG 或增量瓦片），供界面绘制 */
    val tiles = mutableStateListOf<ScreenTile>()

    // 被控端真实屏幕分辨率（用于把触屏坐标换算成被控端绝对像素）
    @Volatile var remoteW = 0
    @Volatile var remoteH = 0

    // P2P 直连：信令(kind/payload)经 WS 转发，收到的正文经 handleBody 分发
    private val p2p: P2PTransport = P2PTransport(
        { kind, payload -> sig.send(Msg.Signal, JSONObject().put("to", peerId).put("call_id", callId).put("kind", kind).put("payload", payload)) },
        { b -> handleBody(b, 0, b.size) },
    )
    val p2pConnected: Boolean get() = p2p.connected

    // H.264 视频解码器（sub=2），由 TextureView 监听器创建/释放
    var video: VideoDecoder? = null
    // 音频播放器（sub=16），首个音频包到来时创建
    private var audio: AudioOut? = null

    // 控制权状态（默认 true；收到被控端 control_state 后更新）
    var hasControl by mutableStateOf(true); private set
    /**
     * Stays false until the first control_state arrives; until then sendInput sends regardless of
     * hasControl.
     */
    var controlKnown by mutableStateOf(false); private set
    // 被控端远程光标位置（归一化 0..1，hidden=被控端请求隐藏了本地光标）
    var remoteCursor by mutableStateOf<RemoteCursor?>(null); private set

    /**
     * When the call response supplied a relay host, it is configured before the transport is
     * started.
     */
    init { if (relayHost.isNotEmpty()) p2p.setRelay(relayHost, relayPort, relayToken); p2p.start() }

    /** 处理 peer 信号（signal 帧的 kind/payload）。
     * control_state / cursor_pos 留在这处理；其余 P2P 信令转交 P2PTransport。 */
    fun ingestSignal(kind: String, payload: JSONObject?) {
        if (kind == "control_state") {
            val holder = payload?.optString("holder") ?: return
            // Control counts as ours only when the reported holder equals myId.
            hasControl = (holder == myId)
            controlKnown = true
        } else if (kind == "cursor_pos") {
            // Missing coordinates default to 0, the top-left corner in normalized terms.
            val p = payload ?: return
            remoteCursor = RemoteCursor(
                xn = p.optDouble("xn", 0.0).toFloat(),
                yn = p.optDouble("yn", 0.0).toFloat(),
                hidden = p.optBoolean("hidden", false),
            )
        } else {
            // Every other kind, including unknown ones, is handed to the P2P transport.
            p2p.ingestSignal(kind, payload)
        }
    }

    fun requestControl() = sendControlSignal("req_control")
    fun releaseControl() = sendControlSignal("release_control")
    /**
     * Control requests carry no payload and do not pass through sendInput's hasControl check, so a
     * read-only viewer can still ask for control.
     */
    private fun sendControlSignal(kind: String) {
        sig.send(Msg.Signal, JSONObject().put("to", peerId).put("call_id", callId).put("kind", kind))
    }

    /** WebSocket 二进制帧：仅处理首字节 0xFE 的数据帧，跳过 10 字节头后交给 handleBody。 */
    fun handleBinary(bytes: ByteArray) {
        // At least 11 bytes are required so the body after the header is non-empty. handleBody
        // then needs 9 of them, so a 20-byte frame gives a 10-byte body with a 1-byte payload.
        if (bytes.size >= 11 && (bytes[0].toInt() and 0xFF) == 0xFE) handleBody(bytes, 10, bytes.size - 10)   // 跳过 10 字节帧头进正文
    }

    /** 正文分发（WS 二进制帧 与 P2P 数据帧共用）：范围 = b[off..off+len)，首字节子类 sub、后 8 字节子类头，其后为载荷 */
    fun handleBody(b: ByteArray, off: Int, len: Int) {
        // A body is 1 subtype byte plus 8 header bytes, so anything under 9 bytes has no complete
        // header.
        if (len < 9) return
        val sub = b[off].toInt() and 0xFF
        val pOff = off + 9; val pLen = len - 9
        // 音频包 sub=16 不在此早返回，由其分支自行检查载荷长度
        if (pLen <= 0 && sub != 0x10) return
        when (sub) {
            1 -> {                                   // 整屏 JPEG
                val bmp = decodeJpeg(b, pOff, pLen) ?: return
                // A full frame sets the remote resolution used for coordinate conversion and
                // replaces all existing tiles.
                remoteW = bmp.width; remoteH = bmp.height
                tiles.clear(); tiles.add(ScreenTile(bmp, 0, 0, bmp.width, bmp.height))
            }
            2 -> {                                   // 视频分辨率头 + H.264 数据
                // Width and height are little-endian, e.g. bytes 80 07 00 00 give 1920. Zero or
                // negative values keep the last known size.
                val w = le32(b, off + 1); val h = le32(b, off + 5)
                if (w > 0 && h > 0) { remoteW = w; remoteH = h }
                if (tiles.isNotEmpty()) tiles.clear()    // 切到视频：清除静态瓦片
                // Data arriving before the surface has created a decoder is dropped.
                video?.decode(b, pOff, pLen, w, h)
            }
            3 -> {                                   // 增量瓦片（子类头含瓦片坐标）
                // Tile coordinates are big-endian, e.g. bytes 01 40 give 320.
                val tx = be16(b, off + 1); val ty = be16(b, off + 3)
                val bmp = decodeJpeg(b, pOff, pLen) ?: return
                // When more than 200 tiles are held the oldest is removed before adding, so the
                // list tops out at 201.
                if (tiles.size > 200) tiles.removeAt(0)      // 限制瓦片数量
                tiles.add(ScreenTile(bmp, tx, ty, bmp.width, bmp.height))
            }
            0x10 -> {                                // PCM16 音频包：按需创建播放器并播放
                // 子类头 [rate/100 u16 LE][声道数]
                val rate = ((b[off + 1].toInt() and 0xFF) or ((b[off + 2].toInt() and 0xFF) shl 8)) * 100
                // A channel count of 0 is treated as 1.
                val ch = (b[off + 3].toInt() and 0xFF).coerceAtLeast(1)
                // Packets with a zero rate are ignored, as are packets with fewer than 2 payload
                // bytes, which is less than one 16-bit sample.
                if (rate <= 0 || pLen < 2) return
                (audio ?: AudioOut().also { audio = it }).playPcm16(b, pOff, pLen, rate, ch)
            }
        }
    }

    /**
     * Coordinates are clamped to 0..1, so a drag past the view edge sends 1.0 instead of 1.2.
     */
    fun sendMouseMove(xn: Float, yn: Float) =
        sendInput(JSONObject().put("kind", "mouse_move").put("x", xn.coerceIn(0f, 1f)).put("y", yn.coerceIn(0f, 1f)))
    fun sendMouseBtn(btn: String, down: Boolean) =
        sendInput(JSONObject().put("kind", "mouse_btn").put("btn", btn).put("down", down))
    fun sendLeftDown() = sendMouseBtn("left", true)
    fun sendLeftUp() = sendMouseBtn("left", false)
    /**
     * A click is a down immediately followed by an up, sent as two separate input messages.
     */
    fun sendLeftClick() { sendLeftDown(); sendLeftUp() }
    fun sendWheel(dx: Int, dy: Int) =
        sendInput(JSONObject().put("kind", "wheel").put("dx", dx).put("dy", dy))
    fun sendKey(vk: Int, down: Boolean, ext: Boolean = false) =
        sendInput(JSONObject().put("kind", "key").put("vk", vk).put("down", down).put("ext", ext))

    private fun sendInput(o: JSONObject) {
        if (controlKnown && !hasControl) return   // 只读：未持有被控端控制权，丢弃输入（不发往被控端）
        // 经信令通道发送
        sig.send(Msg.Input, o.put("to", peerId).put("call_id", callId))
    }

    fun close() {
        // The transport, decoder and player are released first, then the peer is told with a
        // user_close Bye.
        p2p.stop()
        video?.release(); video = null
        audio?.release(); audio = null
        sig.send(Msg.Bye, JSONObject().put("to", peerId).put("call_id", callId).put("reason", "user_close"))
    }

    private fun decodeJpeg(b: ByteArray, off: Int, len: Int): Bitmap? =
        try { BitmapFactory.decodeByteArray(b, off, len) } catch (_: Exception) { null }

    private fun le32(b: ByteArray, i: Int): Int =
        (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8) or
            ((b[i + 2].toInt() and 0xFF) shl 16) or ((b[i + 3].toInt() and 0xFF) shl 24)
    private fun be16(b: ByteArray, i: Int): Int =
        ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
}
