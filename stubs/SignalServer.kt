// Stand-in for the signaling server, another program that this project does not have. It listens on
// 127.0.0.1 only and does the real routing: registration and 9-digit IDs (the same one again for the same
// device key), calls to an ID or to the phone number a computer registered with (after the SMS code checks
// out), the callee's answer back to the caller, forwarding of signal/input/bye and binary frames between the
// two ends of a call, SMS codes (printed here in place of an SMS gateway), and a UDP relay that joins the
// two ends that bound the same token.
package stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.random.Random
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class SignalServer(port: Int) : WebSocketServer(InetSocketAddress(LOOPBACK, port)) {
    private class Call(val caller: String, val callee: String, val token: String)

    private val ids = HashMap<String, String>()            // device key -> ID
    private val conns = HashMap<String, WebSocket>()       // ID -> connection
    private val phones = HashMap<String, String>()         // phone number -> ID
    private val calls = HashMap<String, Call>()            // call id -> its two ends
    /** The codes sent, by phone target: the stand-in's SMS inbox. */
    val smsCodes = HashMap<String, String>()
    val ready = CountDownLatch(1)

    private val relay = DatagramSocket(0, LOOPBACK)
    private val bound = HashMap<String, MutableList<SocketAddress>>()   // relay token -> ends

    init {
        isReuseAddr = true
        thread(name = "relay", isDaemon = true) { relayLoop() }
    }

    override fun onStart() { println("signaling stand-in on ws://127.0.0.1:$port/, relay on udp ${relay.localPort}"); ready.countDown() }
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
    override fun onError(conn: WebSocket?, ex: Exception) { println("signaling stand-in: $ex") }
    @Synchronized override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) { conns.values.remove(conn) }

    @Synchronized override fun onMessage(conn: WebSocket, text: String) {
        val o = JSONObject(text)
        val type = o.optString("type")
        if (type == "register") {
            val id = ids.getOrPut(o.optString("device")) { generateSequence { Random.nextInt(100_000_000, 1_000_000_000).toString() }.first { it !in ids.values } }
            conns[id] = conn
            if (o.optString("phone").isNotEmpty()) phones[o.optString("phone")] = id
            send(conn, "register", JSONObject().put("id", id))
            return
        }
        val me = conns.entries.firstOrNull { it.value === conn }?.key ?: return
        when (type) {
            "call" -> call(conn, me, o)
            "call_response" -> {
                val c = calls[o.optString("call_id")]?.takeIf { it.callee == me } ?: return
                if (!o.optBoolean("accepted")) calls.remove(o.optString("call_id"))
                conns[c.caller]?.let { send(it, "call_response", relayOf(o.put("peer_id", me), c.token)) }
            }
            "sms_code_req" -> {
                val code = "%06d".format(Random.nextInt(1_000_000))
                smsCodes[o.optString("phone")] = code
                println("SMS to ${o.optString("phone")}: code $code")
                send(conn, "sms_code_resp", JSONObject().put("ok", true).put("cooldown", 60))
            }
            "signal", "input", "bye" -> {
                val c = calls[o.optString("call_id")] ?: return
                val other = when (me) { c.caller -> c.callee; c.callee -> c.caller; else -> return }
                if (type == "bye") calls.remove(o.optString("call_id"))
                conns[other]?.send(o.put("from", me).toString())
            }
        }
    }

    private fun call(conn: WebSocket, me: String, o: JSONObject) {
        val target = o.optString("target")
        val pw = o.optString("pw")
        val phone = !(target.length == 9 && target.all { it.isDigit() })
        if (phone && (pw.isEmpty() || smsCodes[target] != pw)) return refuse(conn, "验证码错误")
        if (phone) smsCodes.remove(target)
        val callee = (if (phone) phones[target] else target)?.takeIf { it in conns } ?: return refuse(conn, "对方不在线")
        val callId = UUID.randomUUID().toString()
        val token = UUID.randomUUID().toString().replace("-", "")
        calls[callId] = Call(me, callee, token)
        send(conns.getValue(callee), "call", relayOf(JSONObject().put("call_id", callId).put("from", me).put("pw", pw).put("sms_ok", phone), token))
    }

    private fun refuse(conn: WebSocket, reason: String) = send(conn, "call_response", JSONObject().put("accepted", false).put("reason", reason))
    private fun relayOf(o: JSONObject, token: String) = o.put("relay_host", "127.0.0.1").put("relay_port", relay.localPort).put("relay_token", token)
    private fun send(conn: WebSocket, type: String, o: JSONObject) = conn.send(o.put("type", type).toString())

    /** Binary frames: [0xFE][destination ID, 9 ASCII digits]..., passed on between the two ends of a call only. */
    @Synchronized override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val b = ByteArray(message.remaining()).also { message.get(it) }
        if (b.size < 10 || b[0] != 0xFE.toByte()) return
        val me = conns.entries.firstOrNull { it.value === conn }?.key ?: return
        val to = String(b, 1, 9, Charsets.US_ASCII)
        if (calls.values.any { (it.caller == me && it.callee == to) || (it.callee == me && it.caller == to) }) conns[to]?.send(b)
    }

    // P2PTransport's packet layout: a 16-byte header whose byte 5 is the type; RELAY_BIND (8) carries the token.
    private fun relayLoop() {
        val buf = ByteArray(2048)
        while (true) {
            val p = DatagramPacket(buf, buf.size)
            try { relay.receive(p) } catch (_: Exception) { return }
            val from = p.socketAddress
            if (p.length >= 16 && buf[5].toInt() == 8) {
                val token = String(buf, 16, p.length - 16, Charsets.US_ASCII)
                synchronized(bound) {
                    val ends = bound.getOrPut(token) { ArrayList() }
                    if (from !in ends) { ends.add(from); if (ends.size > 2) ends.removeAt(0) }
                }
                continue
            }
            val to = synchronized(bound) { bound.values.firstOrNull { from in it }?.firstOrNull { it != from } } ?: continue
            try { relay.send(DatagramPacket(buf, p.length, to)) } catch (_: Exception) {}
        }
    }

    fun shutdown() { stop(1000); relay.close() }

    companion object {
        val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")
    }
}

/** Runs alone: the port is the setting stub.port (8765 by default, the app's default server). */
fun main() {
    SignalServer(Integer.getInteger("stub.port", 8765)).start()
}
