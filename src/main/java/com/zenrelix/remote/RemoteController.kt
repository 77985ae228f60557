package com.zenrelix.remote

/**
 * Any colon marks a phone target; otherwise exactly eleven digits are required.
 */
fun isPhoneTarget(s: String): Boolean =
    if (s.contains(':')) true
    else if (s.length == 11) s.all { it.isDigit() }
    else false
fun isValidTarget(s: String): Boolean =
    (s.length == 9 && s.all { it.isDigit() }) || isPhoneTarget(s)
