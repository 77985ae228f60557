/*
 * Runs a UDP transport for the controlling side, using one socket for STUN discovery,
 * hole-punching pings, relay registration and inbound frames. start() opens the socket and spawns
 * a single daemon thread. That thread first sends STUN and advertises candidates through onSignal,
 * then loops: it receives packets, resends STUN, pings candidates and sweeps stale reassemblies.
 * ingestSignal adds peer candidates to remoteCands, which the loop pings until a ping or pong
 * fixes selected and sets connected. Only packets from selected are reassembled and passed to
 * onFrame, and the loop rereads relayEnabled on every tick, so setRelay takes effect whenever it
 * is called.
 */
package com.zenrelix.remote

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * 主控端 P2P 传输:在一个 UDP 套接字上用 STUN 取反射地址,向对端候选地址打 ping 打洞,
 * 收到 ping/pong 即选定该路径(connected=true),并重组对端发来的分片帧;
 * 配置中继后向中继登记 token(RELAY_BIND)并对其打 ping。
 */
class P2PTransport(
    private val onSignal: (kind: String, payload: JSONObject) -> Unit,
    private val onFrame: (ByteArray) -> Unit
) {
    /**
     * Set only on the p2p thread when a ping or an accepted pong arrives, and never set back to
     * false, not even by stop().
     */
    @Volatile var connected = false
        private set

    private var sock: DatagramSocket? = null
    private var localPort = 0
    @Volatile private var stop = false

    /**
     * The first address that pinged or ponged us. Pongs from other addresses are ignored
     * afterwards, and only this address may deliver frames.
     */
    @Volatile private var selected: InetSocketAddress? = null       // 已选定的对端路径
    @Volatile private var reflexive: InetSocketAddress? = null      // STUN 反射出的公网地址
    /**
     * Guarded by remoteLock, because ingestSignal runs on the caller's thread while the loop and
     * onPacket use the list from the p2p thread.
     */
    private val remoteCands = ArrayList<InetSocketAddress>()        // 对端建议地址
    private val remoteLock = Any()
    @Volatile private var relayEp: InetSocketAddress? = null
    private var relayToken = ByteArray(0)
    @Volatile private var relayEnabled = false
    /**
     * Ping id counter, touched only on the p2p thread. The id travels in the ping payload and is
     * echoed back in the pong.
     */
    private var nextPing = 1

    /**
     * One random transaction id for the object's whole lifetime. Every STUN request reuses it, and
     * parseStun drops responses that carry any other id.
     */
    private val stunTxn = ByteArray(12).also { Random.nextBytes(it) }

    /**
     * Holds one slot per fragment index. received counts the filled slots, and sweep uses tFirst
     * to expire the frame 250 ms after its first fragment.
     */
    private class Partial(val cnt: Int) {
        val chunks = arrayOfNulls<ByteArray>(cnt)
        var received = 0
        val tFirst = System.currentTimeMillis()
    }
    /**
     * Keyed by frame id and only touched on the p2p thread, so it needs no lock.
     */
    private val reassembly = HashMap<Long, Partial>()
    private val doneIds = LinkedHashSet<Long>()                     // 已完成或已丢弃的帧 id,晚到分片忽略

    /** 登记中继端点与身份令牌。 */
    fun setRelay(host: String, port: Int, token: String) {
        // A blank host, zero port or empty token leaves the relay disabled. If the lookup fails,
        // the earlier settings stay unchanged.
        if (host.isEmpty() || port == 0 || token.isEmpty()) return
        try {
            relayEp = InetSocketAddress(InetAddress.getByName(host), port)
            relayToken = token.toByteArray(Charsets.US_ASCII)
            // Written last so that, once the loop sees the volatile flag, relayEp and relayToken
            // are already visible.
            relayEnabled = true
        } catch (_: Exception) {}
    }

    /** 开套接字并起 p2p 线程:收包、STUN、打洞 ping、中继登记。 */
    fun start() {
        // A second call does nothing while a socket exists.
        if (sock != null) return
        try {
            sock = DatagramSocket().apply {
                // The 100 ms timeout bounds each receive, so the timers and the stop flag are
                // checked about ten times a second even with no traffic.
                soTimeout = 100
                receiveBufferSize = 1 shl 20
            }
            localPort = sock!!.localPort
        } catch (_: Exception) { return }

        thread(name = "p2p", isDaemon = true) {
            // The loop uses this local copy. stop() closes the socket, the next receive throws,
            // and the catch breaks because stop is already true.
            val s = sock ?: return@thread
            gatherAndAdvertise(s)

            var lastPing = 0L
            var lastStun = 0L
            val started = System.currentTimeMillis()
            val buf = ByteArray(2048)

            while (!stop) {
                // 收包(受 soTimeout 限时,不会一直阻塞)
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    s.receive(pkt)
                    // buf is reused on every pass, which is why reassemble copies the fragment
                    // bytes out before the next receive overwrites them.
                    onPacket(buf, pkt.length, pkt.socketAddress as InetSocketAddress)
                } catch (_: SocketTimeoutException) {
                } catch (_: Exception) { if (stop) break }

                val now = System.currentTimeMillis()
                // 启动后前 2.5s 里若仍无反射地址,每 250ms 重发 STUN。
                if (reflexive == null && now - started < 2500 && now - lastStun >= 250) {
                    lastStun = now
                    sendStun(s)
                }

                // 打洞 ping:前 2s 每 100ms,之后每 300ms。
                val interval = if (now - started < 2000) 100 else 300
                // For example, 1500 ms after start the interval is 100 ms; at 2500 ms it is 300
                // ms.
                if (now - lastPing >= interval) {
                    lastPing = now
                    if (!connected) {
                        // Copies the list under the lock so the sends happen without holding it.
                        for (c in synchronized(remoteLock) { ArrayList(remoteCands) }) sendPing(s, c)
                        // 启动 1s 后登记中继并向其打 ping。
                        if (relayEnabled && now - started >= 1000) {
                            sendRelayBind(s)
                            relayEp?.let { sendPing(s, it) }
                        }
                    } else {
                        selected?.let { sendPing(s, it) }   // 维持选定路径的 NAT 映射
                        // 走中继时每 2s 续登记。
                        if (relayEnabled && selected == relayEp && now - lastRelayBind >= 2_000) {
                            sendRelayBind(s)
                        }
                    }
                }
                sweep(now)
            }
        }
    }

    fun stop() {
        // The flag is set before closing so the exception that close causes in receive ends the
        // loop instead of being swallowed.
        stop = true
        try { sock?.close() } catch (_: Exception) {}
        sock = null
    }

    /** 处理 ice 信令载荷({"candidates":[{ip,port,type}...]}),存为对端建议地址去打洞。 */
    fun ingestSignal(kind: String, payload: JSONObject?) {
        if (kind != "ice" || payload == null) return
        val arr = payload.optJSONArray("candidates") ?: return
        synchronized(remoteLock) {
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                val ip = c.optString("ip"); val port = c.optInt("port")
                // A missing ip reads as an empty string and a missing port as 0, so such entries
                // are skipped.
                if (ip.isEmpty() || port == 0) continue
                try {
                    val a = InetSocketAddress(InetAddress.getByName(ip), port)
                    // Duplicates are dropped by address-and-port equality.
                    if (remoteCands.none { it == a }) remoteCands.add(a)
                } catch (_: Exception) {}
            }
        }
    }

    // 发 STUN,等 300ms 收一包,再把候选发出(反射地址之后到达时 parseStun 会再宣告一次)。
    private fun gatherAndAdvertise(s: DatagramSocket) {
        sendStun(s)
        Thread.sleep(300)
        // Reads a single packet, waiting at most the 100 ms socket timeout. A peer ping that
        // arrives here is handled like any other packet.
        try { val p = DatagramPacket(ByteArray(2048), 2048); s.receive(p); onPacket(p.data, p.length, p.socketAddress as InetSocketAddress) } catch (_: Exception) {}
        // Advertises even without a reflexive address, sending host candidates only.
        advertise()
    }

    private fun advertise() {
        val arr = JSONArray()
        // Every local IPv4 address is paired with the one socket port.
        for (ip in localIPv4()) arr.put(JSONObject().put("ip", ip).put("port", localPort).put("type", "host"))
        reflexive?.let { r -> arr.put(JSONObject().put("ip", r.address.hostAddress).put("port", r.port).put("type", "srflx")) }
        onSignal("ice", JSONObject().put("candidates", arr))
    }

    /** 列出本机已启用接口上的非回环、非链路本地 IPv4 地址。 */
    private fun localIPv4(): List<String> {
        val out = ArrayList<String>()
        try {
            for (ni in NetworkInterface.getNetworkInterfaces()) {
                if (!ni.isUp || ni.isLoopback) continue
                for (a in ni.inetAddresses) {
                    // Addresses with a null hostAddress are skipped by the continue.
                    if (a is Inet4Address && !a.isLoopbackAddress && !a.isLinkLocalAddress) out.add(a.hostAddress ?: continue)
                }
            }
        } catch (_: Exception) {}
        return out
    }

    /**
     * STUN responses are recognised first. Everything else must carry the 16-byte header: magic,
     * version 1, type, frame id, fragment index, fragment count and payload length.
     */
    private fun onPacket(b: ByteArray, len: Int, from: InetSocketAddress) {
        // STUN 响应(magic cookie @4)
        if (len >= 20 && u16(b, 0) == 0x0101 && u32(b, 4) == STUN_MAGIC) {
            parseStun(b, len); return
        }
        if (len < HDR || u32(b, 0) != MAGIC || (b[4].toInt() and 0xFF) != 1) return
        // The high bit of the type byte is ignored.
        val type = b[5].toInt() and 0x7F
        val frameId = u32(b, 6)
        val idx = u16(b, 10); val cnt = u16(b, 12); val plen = u16(b, 14)
        // A declared payload longer than the bytes received drops the packet.
        if (HDR + plen > len) return

        when (type) {
            T_PING -> {
                val s = sock ?: return
                // Echoes the 4-byte payload id, or the header frame id when the payload is shorter
                // than 4 bytes.
                sendPong(s, from, if (plen >= 4) u32(b, HDR).toInt() else frameId.toInt())
                // A pinging peer becomes a candidate too, so it keeps getting pinged.
                synchronized(remoteLock) { if (remoteCands.none { it == from }) remoteCands.add(from) }
                // The first pinger wins. Later pingers still get pongs but do not change the path.
                if (selected == null) selected = from
                connected = true
            }
            // 只有首个路径或已选定的对端可定路径、送帧
            T_PONG -> if (selected == null || selected == from) { selected = from; connected = true }
            T_FRAME -> if (selected == from) reassemble(frameId, idx, cnt, b, plen)
            // 其他类型忽略
        }
    }

    // 重组与本地回收
    private fun reassemble(frameId: Long, idx: Int, cnt: Int, b: ByteArray, plen: Int) {
        if (cnt == 0 || idx >= cnt) return
        // Late fragments of completed or expired frames are ignored.
        if (frameId in doneIds) return
        val pf = reassembly.getOrPut(frameId) { Partial(cnt) }
        // A fragment whose count disagrees with the first fragment's is dropped.
        if (pf.cnt != cnt) return
        // Duplicate indices and zero-length fragments are not counted.
        if (idx < pf.chunks.size && pf.chunks[idx] == null && plen > 0) {
            pf.chunks[idx] = b.copyOfRange(HDR, HDR + plen); pf.received++
        }
        if (pf.received == pf.cnt) {
            // For example, cnt 3 with chunks of 1100, 1100 and 400 bytes gives 2600 bytes, joined
            // in index order.
            val total = pf.chunks.sumOf { it?.size ?: 0 }
            val out = ByteArray(total); var o = 0
            for (c in pf.chunks) if (c != null) { System.arraycopy(c, 0, out, o, c.size); o += c.size }
            // Marking the id done stops straggler fragments from starting a new Partial.
            reassembly.remove(frameId); markDone(frameId); onFrame(out)
        }
    }

    // 部分重组 250ms 仍未集齐即丢弃;已完成帧 id 集合最多保留 512 个。
    private fun sweep(now: Long) {
        // An expired id is marked done so its remaining fragments cannot restart it.
        reassembly.entries.removeIf { e -> if (now - e.value.tFirst > 250) { markDone(e.key); true } else false }
    }
    private fun markDone(id: Long) {
        // LinkedHashSet keeps insertion order, so first() is the oldest id. Adding the 513th id
        // evicts it, and re-adding a known id does not refresh its place.
        if (doneIds.add(id)) { while (doneIds.size > 512) doneIds.remove(doneIds.first()) }
    }

    // 出站编码
    private fun sendPing(s: DatagramSocket, dst: InetSocketAddress) {
        val id = nextPing++
        val pkt = ByteArray(HDR + 4)
        // Header and payload both carry the ping id, as fragment 0 of 1.
        writeHeader(pkt, T_PING, id.toLong(), 0, 1, 4)
        putU32(pkt, HDR, id.toLong())
        send(s, pkt, dst)
    }
    private fun sendPong(s: DatagramSocket, dst: InetSocketAddress, id: Int) {
        val pkt = ByteArray(HDR + 4)
        writeHeader(pkt, T_PONG, id.toLong(), 0, 1, 4)
        putU32(pkt, HDR, id.toLong())
        send(s, pkt, dst)
    }
    private fun sendRelayBind(s: DatagramSocket) {
        val ep = relayEp ?: return
        val tk = relayToken
        // Only tokens of 1 to 80 bytes are sent.
        if (tk.isEmpty() || tk.size > 80) return
        val pkt = ByteArray(HDR + tk.size)
        writeHeader(pkt, T_RELAY_BIND, 0, 0, 1, tk.size)
        System.arraycopy(tk, 0, pkt, HDR, tk.size)
        send(s, pkt, ep)
        // The loop reads this for its 2-second renewal check.
        lastRelayBind = System.currentTimeMillis()
    }
    private var lastRelayBind = 0L
    private fun send(s: DatagramSocket, data: ByteArray, dst: InetSocketAddress) {
        // Send errors are swallowed, because the periodic pings and binds resend anyway.
        try { s.send(DatagramPacket(data, data.size, dst)) } catch (_: Exception) {}
    }

    // STUN(公网反射地址发现)
    private val STUN_HOSTS = listOf(
        "stun.qq.com" to 3478, "stun.miwifi.com" to 3478,
        "stun.chat.bilibili.com" to 3478, "stun.l.google.com" to 19302
    )
    private fun sendStun(s: DatagramSocket) {
        val req = ByteArray(20)
        // Builds a 20-byte Binding Request header: type 0x0001, attribute length 0, the magic
        // cookie, then the transaction id.
        putU16(req, 0, 0x0001)
        putU16(req, 2, 0)
        putU32(req, 4, STUN_MAGIC)
        System.arraycopy(stunTxn, 0, req, 8, 12)
        // Sends one copy to each server per call, skipping hosts that fail to resolve.
        for ((host, port) in STUN_HOSTS) {
            try {
                val a = InetSocketAddress(InetAddress.getByName(host), port)
                s.send(DatagramPacket(req, req.size, a))
            } catch (_: Exception) {}
        }
    }
    private fun parseStun(b: ByteArray, len: Int) {
        if (!b.regionMatches(8, stunTxn, 0, 12)) return
        val attrTotal = u16(b, 2)
        var off = 20
        // Attribute parsing stops at whichever is shorter, the declared attribute length or the
        // bytes received.
        val end = minOf(20 + attrTotal, len)
        while (off + 4 <= end) {
            val t = u16(b, off); val l = u16(b, off + 2)
            if (off + 4 + l > end) break
            // Accepts either XOR-mapped-address attribute type. The family byte at off+5 must be
            // 1, meaning IPv4.
            if ((t == 0x0020 || t == 0x8020) && l >= 8 && (b[off + 5].toInt() and 0xFF) == 1) {
                // The port is XORed with the cookie's upper 16 bits, and the address with the
                // whole cookie.
                val xport = u16(b, off + 6) xor 0x2112
                val xaddr = u32(b, off + 8) xor STUN_MAGIC
                val ip = "${(xaddr shr 24) and 0xFF}.${(xaddr shr 16) and 0xFF}.${(xaddr shr 8) and 0xFF}.${xaddr and 0xFF}"
                // Advertises again so the peer also learns the srflx candidate.
                try { reflexive = InetSocketAddress(InetAddress.getByName(ip), xport.toInt()); advertise() } catch (_: Exception) {}
                return
            }
            // Attribute values are padded to 4 bytes. For example, l = 6 advances 4 + 6 + 2 = 12
            // bytes.
            off += 4 + l + ((4 - l % 4) % 4)
        }
    }

    private fun ByteArray.regionMatches(thisOff: Int, other: ByteArray, otherOff: Int, n: Int): Boolean {
        for (i in 0 until n) if (this[thisOff + i] != other[otherOff + i]) return false
        return true
    }

    private fun writeHeader(buf: ByteArray, type: Int, frameId: Long, idx: Int, cnt: Int, plen: Int) {
        putU32(buf, 0, MAGIC)
        buf[4] = 1; buf[5] = type.toByte()
        putU32(buf, 6, frameId)
        putU16(buf, 10, idx); putU16(buf, 12, cnt); putU16(buf, 14, plen)
    }
    private fun putU16(b: ByteArray, i: Int, v: Int) { b[i] = (v shr 8).toByte(); b[i + 1] = v.toByte() }
    /**
     * Writes the low 32 bits of v in big-endian order.
     */
    private fun putU32(b: ByteArray, i: Int, v: Long) { b[i] = (v shr 24).toByte(); b[i + 1] = (v shr 16).toByte(); b[i + 2] = (v shr 8).toByte(); b[i + 3] = v.toByte() }
    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
    /**
     * Returns a Long so that bytes FF FF FF FF read as 4294967295 rather than -1, which keeps
     * comparisons against the magic constants correct.
     */
    private fun u32(b: ByteArray, i: Int): Long = ((b[i].toLong() and 0xFF) shl 24) or ((b[i + 1].toLong() and 0xFF) shl 16) or ((b[i + 2].toLong() and 0xFF) shl 8) or (b[i + 3].toLong() and 0xFF)

    companion object {
        private const val MAGIC = 0x41555250L
        private const val HDR = 16
        private const val MAXPAY = 1100
        // Type codes carried in header byte 5.
        private const val T_PING = 0; private const val T_PONG = 1; private const val T_FRAME = 2
        private const val T_RELAY_BIND = 8
        private const val STUN_MAGIC = 0x2112A442L
    }
}
