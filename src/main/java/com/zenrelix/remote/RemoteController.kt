/*
 * Runs the controlling side. The signaling callbacks post text messages and open/close events onto
 * the main thread, while binary frames go straight to the session with no thread hop. It handles
 * registration, which yields deviceId, calls by ID or phone, SMS code requests with a countdown,
 * and the current RemoteSession. A call keeps its target and password in calling, and only an
 * accepted CallResponse turns that into a session and a front entry in recents. Recents are saved
 * to shared preferences as JSON and reloaded in init.
 */
package com.zenrelix.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any string containing a colon counts as a phone target. Otherwise only exactly 11 digits do, so
 * "12345678901" is true and "1234567890" is false.
 */
fun isPhoneTarget(s: String): Boolean =
    if (s.contains(':')) true
    else if (s.length == 11) s.all { it.isDigit() }
    else false
/**
 * A target is either exactly 9 digits, e.g. "123456789", or a phone target; "12345678" fails both.
 */
fun isValidTarget(s: String): Boolean =
    (s.length == 9 && s.all { it.isDigit() }) || isPhoneTarget(s)

/**
 * 主控端的总控：信令连接与注册、按 ID 或手机号发起连接、短信验证码、最近连接、当前会话。
 * 收到的文本消息转到主线程处理，界面读取的都是 Compose 状态。
 */
class RemoteController(context: Context) {
    private val prefs = context.getSharedPreferences("zenrelix", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    // The server URL comes from the saved "server" preference, falling back to DEFAULT_SERVER.
    // Every open posts register again, so a reconnect gets a fresh Register reply.
    private val sig = Signaling(
        prefs.getString("server", null) ?: DEFAULT_SERVER,
        onOpen = { main.post { register() } },
        onText = { o -> main.post { onMessage(o) } },
        onBinary = { b -> session?.handleBinary(b) },
        onClosed = { main.post { status = "已离线" } },
    )
    // 正在呼叫的目标与密码，对方接受后记入最近连接
    private var calling: Pair<String, String>? = null

    // Non-null only between an accepted call response and endSession; the UI and the Signal/Bye
    // handlers read it.
    var session by mutableStateOf<RemoteSession?>(null); private set
    // Stays empty until a Register reply carries an id; connectToPeer and requestSmsCode refuse to
    // send while it is empty.
    var deviceId by mutableStateOf(""); private set
    var status by mutableStateOf(""); private set
    // Seconds left before another SMS code may be requested, set from the server reply and counted
    // down once per second.
    var smsCooldown by mutableStateOf(0); private set
    val recents = mutableStateListOf<RecentConn>()

    init {
        // Reads the JSON array written by saveRecents. A missing preference yields an empty list,
        // and an entry missing a field throws here.
        val arr = JSONArray(prefs.getString("recents", "[]"))
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            recents.add(RecentConn(o.getString("target"), o.getString("pw"), o.getString("realId"), o.getLong("lastAt")))
        }
    }

    fun start() {
        status = "正在连接服务器…"
        sig.connect()
    }

    // 设备身份只生成一次，服务器据此每次分配同一个 ID
    private fun register() {
        val key = prefs.getString("device_key", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_key", it).apply() }
        sig.send(Msg.Register, JSONObject().put("device", key))
    }

    fun connectToPeer(target: String, pw: String) {
        if (deviceId.isEmpty()) { status = "尚未连接服务器"; return }
        // A second call before a response replaces the pending target and password, so the next
        // CallResponse is credited to the latest one.
        calling = target to pw
        status = "正在连接 $target…"
        sig.send(Msg.Call, JSONObject().put("target", target).put("pw", pw))
    }

    fun requestSmsCode(phone: String) {
        if (deviceId.isEmpty()) { status = "尚未连接服务器"; return }
        sig.send(Msg.SmsCodeReq, JSONObject().put("phone", phone))
    }

    fun removeRecent(target: String) {
        recents.removeAll { it.target == target }
        saveRecents()
    }

    fun endSession() {
        val s = session ?: return
        // The session is cleared before close, so a later Bye or Signal for its call id no longer
        // matches.
        session = null
        s.close()
        status = "已断开"
    }

    fun onForeground() { if (!sig.isOpen) start() }
    // The connection stays open in the background only while a session is active.
    fun onBackground() { if (session == null) sig.close() }

    private fun onMessage(o: JSONObject) {
        when (o.optString("type")) {
            Msg.Register -> {
                // An empty id marks registration as failed, which keeps connectToPeer and
                // requestSmsCode blocked.
                deviceId = o.optString("id")
                status = if (deviceId.isEmpty()) "注册失败：${o.optString("error")}" else "已连接服务器"
            }
            Msg.CallResponse -> onCallResponse(o)
            Msg.SmsCodeResp -> {
                if (!o.optBoolean("ok")) { status = "验证码发送失败：${o.optString("error")}"; return }
                status = "验证码已发送"
                // Defaults to 60 when the reply has no cooldown. The runnable below decrements
                // once per second and stops rescheduling when the value reaches 0, so a cooldown
                // of 3 ends after three ticks.
                smsCooldown = o.optInt("cooldown", 60)
                main.postDelayed(object : Runnable {
                    override fun run() { smsCooldown -= 1; if (smsCooldown > 0) main.postDelayed(this, 1000) }
                }, 1000)
            }
            Msg.Signal -> {
                val s = session ?: return
                // Signals for any call id other than the current session's are dropped.
                if (o.optString("call_id") == s.callId) s.ingestSignal(o.optString("kind"), o.optJSONObject("payload"))
            }
            // endSession sets its own status, which is then replaced to show that the peer hung
            // up.
            Msg.Bye -> if (o.optString("call_id") == session?.callId) { endSession(); status = "对方已断开" }
        }
    }

    private fun onCallResponse(o: JSONObject) {
        // Responses with no pending call are ignored; the pending pair is cleared whether or not
        // the call was accepted.
        val (target, pw) = calling ?: return
        calling = null
        if (!o.optBoolean("accepted")) { status = "连接失败：${o.optString("reason")}"; return }
        val peerId = o.optString("peer_id")
        session = RemoteSession(
            sig, o.optString("call_id"), peerId, deviceId,
            o.optString("relay_host"), o.optInt("relay_port"), o.optString("relay_token"),
        )
        // Removing the old entry first keeps one entry per target, and inserting at index 0 keeps
        // the list newest first. realId records the peer ID the server returned for this target.
        recents.removeAll { it.target == target }
        recents.add(0, RecentConn(target, pw, peerId, System.currentTimeMillis()))
        saveRecents()
        status = "已连接 $peerId"
    }

    private fun saveRecents() {
        val arr = JSONArray()
        // Field names must match the ones read in init.
        for (r in recents) arr.put(JSONObject().put("target", r.target).put("pw", r.pw).put("realId", r.realId).put("lastAt", r.lastAt))
        prefs.edit().putString("recents", arr.toString()).apply()
    }

    companion object {
        /** 默认指向本机上的替身信令服务器（stubs/SignalServer.kt）。 */
        const val DEFAULT_SERVER = "ws://127.0.0.1:8765/"
    }
}
