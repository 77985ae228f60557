// Stand-in for the controlled computer, another program that this project does not have: a plain desktop
// that registers with the signaling server (with its phone number), accepts a call only with its password
// (or when the server's SMS check let it through), then sends its screen (a JPEG frame, then tiles that show
// the input it got), a short PCM tone, control_state and cursor_pos; it offers a 127.0.0.1 candidate, answers
// P2P pings there or through the relay and sends its frames over that path once it has one. It prints every
// input message. It sends to nothing but 127.0.0.1 and the addresses that pings came from.
package stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.math.sin
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONArray
import org.json.JSONObject

class Desktop(
    server: String,
    private val direct: Boolean = System.getProperty("stub.direct", "true").toBoolean(),
    val password: String = System.getProperty("stub.password", "888888"),
    val phone: String = System.getProperty("stub.phone", "13800000000"),
) : WebSocketClient(URI(server)) {
    @Volatile var id = ""
    /** Every input message received, in order. */
    val inputs = CopyOnWriteArrayList<JSONObject>()
    @Volatile private var call: JSONObject? = null
    val inCall: Boolean get() = call != null
    private var holder = ""
    private var px = 0.5
    private var py = 0.5
    private var clicks = 0
    private val keys = StringBuilder()
    private val screen = BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB)
    private val udp = DatagramSocket(0, SignalServer.LOOPBACK)
    @Volatile private var path: SocketAddress? = null
    private var frameId = 1L

    init { thread(name = "desktop-p2p", isDaemon = true) { p2pLoop() } }

    override fun onOpen(handshake: ServerHandshake) = send("register", JSONObject().put("device", "desktop-$phone").put("phone", phone))
    override fun onClose(code: Int, reason: String, remote: Boolean) { udp.close() }
    override fun onError(ex: Exception) { println("desktop stand-in: $ex") }

    @Synchronized override fun onMessage(text: String) {
        val o = JSONObject(text)
        when (o.optString("type")) {
            "register" -> { id = o.optString("id"); println("desktop stand-in: ID $id, password $password, phone $phone") }
            "call" -> {
                val ok = o.optBoolean("sms_ok") || o.optString("pw") == password
                send("call_response", JSONObject().put("call_id", o.optString("call_id")).put("accepted", ok).put("reason", if (ok) "" else "密码错误"))
                if (!ok) return
                call = o; path = null; holder = o.optString("from")
                signal("control_state", JSONObject().put("holder", holder))
                if (direct) signal("ice", JSONObject().put("candidates", JSONArray().put(JSONObject().put("ip", "127.0.0.1").put("port", udp.localPort).put("type", "host"))))
                draw()
                frame(1, ByteArray(8), jpeg(screen))
                frame(0x10, byteArrayOf(160.toByte(), 0, 1, 0, 0, 0, 0, 0), tone())   // 16000 Hz mono
            }
            "input" -> {
                println("desktop stand-in: input $o")
                inputs.add(o)
                when (o.optString("kind")) {
                    "mouse_move" -> { px = o.optDouble("x"); py = o.optDouble("y") }
                    "mouse_btn" -> if (o.optBoolean("down")) clicks++
                    "key" -> if (o.optBoolean("down")) keys.append(o.optInt("vk")).append(' ')
                }
                draw()
                frame(3, byteArrayOf(0, 0, 0, 120, 0, 0, 0, 0), jpeg(screen.getSubimage(0, 120, 640, 120)))   // the band that shows the input, at (0, 120)
            }
            "signal" -> {
                when (o.optString("kind")) {
                    "req_control" -> holder = o.optString("from")
                    "release_control" -> holder = id
                    else -> return
                }
                signal("control_state", JSONObject().put("holder", holder))
                if (holder == id) signal("cursor_pos", JSONObject().put("xn", px).put("yn", py).put("hidden", false))
            }
            "bye" -> if (o.optString("call_id") == call?.optString("call_id")) { call = null; path = null }
        }
    }

    /** Ends the running call from this side, as the computer's user would. */
    @Synchronized fun hangUp() {
        val c = call ?: return
        send("bye", JSONObject().put("to", c.optString("from")).put("call_id", c.optString("call_id")))
        call = null; path = null
    }

    private fun send(type: String, o: JSONObject) = send(o.put("type", type).toString())
    private fun signal(kind: String, payload: JSONObject) {
        val c = call ?: return
        send("signal", JSONObject().put("to", c.optString("from")).put("call_id", c.optString("call_id")).put("kind", kind).put("payload", payload))
    }

    private fun draw() {
        val g = screen.createGraphics()
        g.color = Color(0x1E3A5F); g.fillRect(0, 0, 640, 360)
        g.color = Color.WHITE
        g.font = g.font.deriveFont(20f)
        g.drawString("stand-in desktop $id", 40, 150)
        g.drawString("pointer %.2f, %.2f   clicks %d".format(px, py, clicks), 40, 180)
        g.drawString("keys: $keys", 40, 210)
        g.dispose()
    }

    private fun jpeg(img: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()

    private fun tone() = ByteArray(6400).also { b ->
        for (i in 0 until 3200) {
            val v = (sin(i * 2 * Math.PI * 440 / 16000) * 8000).toInt()
            b[2 * i] = v.toByte(); b[2 * i + 1] = (v shr 8).toByte()
        }
    }

    /** A body [sub][8-byte sub header][payload]: over the P2P path once there is one, else as a WebSocket frame. */
    private fun frame(sub: Int, header: ByteArray, payload: ByteArray) {
        val c = call ?: return
        val body = byteArrayOf(sub.toByte()) + header + payload
        val to = path
        if (to == null) { send(byteArrayOf(0xFE.toByte()) + c.optString("from").toByteArray(Charsets.US_ASCII) + body); return }
        val cnt = (body.size + 1099) / 1100
        val id = frameId++
        for (i in 0 until cnt) {
            val part = body.copyOfRange(i * 1100, minOf(body.size, (i + 1) * 1100))
            udp.send(DatagramPacket(packet(2, id, i, cnt, part), 16 + part.size, to))
        }
    }

    // P2PTransport's packet layout: magic, version 1, type, frame id, index, count, payload length, payload.
    private fun packet(type: Int, id: Long, idx: Int, cnt: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(16 + payload.size).putInt(0x41555250).put(1).put(type.toByte()).putInt(id.toInt())
            .putShort(idx.toShort()).putShort(cnt.toShort()).putShort(payload.size.toShort()).put(payload).array()

    private fun p2pLoop() {
        udp.soTimeout = 200
        val buf = ByteArray(2048)
        var lastBind = 0L
        while (!udp.isClosed) {
            val c = call
            if (c != null && c.optInt("relay_port") > 0 && System.currentTimeMillis() - lastBind > 1000) {
                lastBind = System.currentTimeMillis()
                val bind = packet(8, 0, 0, 1, c.optString("relay_token").toByteArray(Charsets.US_ASCII))
                try { udp.send(DatagramPacket(bind, bind.size, InetSocketAddress(SignalServer.LOOPBACK, c.optInt("relay_port")))) } catch (_: Exception) {}
            }
            val p = DatagramPacket(buf, buf.size)
            try { udp.receive(p) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { return }
            if (call == null || p.length < 16 || buf[5].toInt() != 0) continue
            buf[5] = 1   // ping -> pong, the same id
            synchronized(this) {
                if (path == null) { path = p.socketAddress; frame(1, ByteArray(8), jpeg(screen)) }
            }
            try { udp.send(DatagramPacket(buf, p.length, p.socketAddress)) } catch (_: Exception) {}
        }
    }
}

/** Starts the server on [port] and a desktop that registers with it, and waits until the desktop has its ID. */
fun startStandIns(port: Int, direct: Boolean = true): Pair<SignalServer, Desktop> {
    val server = SignalServer(port).apply { start(); ready.await() }
    val desktop = Desktop("ws://127.0.0.1:$port/", direct)
    desktop.connectBlocking()
    while (desktop.id.isEmpty()) Thread.sleep(20)
    return server to desktop
}

/** Runs alone, settings: stub.server, stub.password, stub.phone, stub.direct (offer the 127.0.0.1 candidate). */
fun main() {
    Desktop(System.getProperty("stub.server", "ws://127.0.0.1:8765/")).connect()
}
