package com.zenrelix.remote

/** 最近连接记录。 */
data class RecentConn(val target: String, val pw: String, val realId: String, val lastAt: Long)
