/*
 * Holds a remote cursor position in normalized coordinates plus a hidden flag.
 */
package com.zenrelix.remote

data class RemoteCursor(val xn: Float, val yn: Float, val hidden: Boolean)
