/*
 * Keeps at most one OkHttp WebSocket in ws, which is the only state that callers and the listener
 * share. connect sets ws before the handshake finishes, and a second connect while ws is set does
 * nothing. A server close, a failure or close() each clear ws, and after that connect may open a
 * new socket. Text frames that are not valid JSON are dropped without any callback, and send drops
 * its message while ws is null.
 */
package com.zenrelix.remote

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONException
import org.json.JSONObject

/**
 * 信令通道（OkHttp WebSocket）：文本帧为带 type 字段的 JSON；二进制帧原样交给 onBinary。
 * 回调在 OkHttp 的读线程上执行。
 */
class Signaling(
    private val url: String,
    private val onOpen: () -> Unit,
    private val onText: (JSONObject) -> Unit,
    private val onBinary: (ByteArray) -> Unit,
    private val onClosed: () -> Unit,
) {
    private val client = OkHttpClient()
    @Volatile private var ws: WebSocket? = null
    /**
     * True from connect() onward, including while the handshake is still running, so it does not
     * mean onOpen has fired yet.
     */
    val isOpen: Boolean get() = ws != null

    fun connect() {
        if (ws != null) return
        ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = onOpen()
            override fun onMessage(webSocket: WebSocket, text: String) {
                val o = try { JSONObject(text) } catch (_: JSONException) { return }
                onText(o)
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onBinary(bytes.toByteArray())
            // A close started by the server is answered with a normal close (1000), so that OkHttp
            // goes on to onClosed and the drop is reported through dropped.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)
        })
    }

    // 只报告当前连接的断开；主动 close() 之后的旧连接回调被忽略
    private fun dropped(w: WebSocket) {
        if (ws === w) { ws = null; onClosed() }
    }

    fun send(type: String, body: JSONObject) {
        // put adds "type" to the caller's own JSONObject, replacing any "type" already in it,
        // before that object is serialised.
        ws?.send(body.put("type", type).toString())
    }

    fun close() {
        val w = ws ?: return
        ws = null
        w.close(1000, null)
    }
}
