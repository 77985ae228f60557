package com.zenrelix.remote

import android.graphics.Bitmap

// 一块屏幕瓦片：位图及其在远程屏上的位置与尺寸
data class ScreenTile(val bmp: Bitmap, val x: Int, val y: Int, val w: Int, val h: Int)
