/*
 * Signaling message type names, kept as compile-time string constants so every sender and receiver
 * compares against the same values.
 */
package com.zenrelix.remote

// ---- シグナリングのメッセージ種別名 ----
object Msg {
    const val Hello = "hello"
    const val Register = "register"
    const val AuthLogin = "auth_login"
    const val AuthSignup = "auth_signup"
    const val Call = "call"
    const val CallResponse = "call_response"
    const val SmsCodeReq = "sms_code_req"
    const val SmsCodeResp = "sms_code_resp"
    const val CallAck = "call_ack"
    const val Bye = "bye"
    const val Signal = "signal"
    const val Input = "input"
}
