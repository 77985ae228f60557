/*
 * Feeds H.264 access units to a MediaCodec that renders straight onto the Surface given at
 * construction. The codec is built lazily by the first frame that carries a positive size. A frame
 * with width or height 0 reuses the current codec, and with no codec yet it is dropped. After
 * release, or after a configure that failed, the next sized frame builds a new codec.
 */
package com.zenrelix.remote

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface

/** H.264（video/avc）解码到 Surface：尺寸变化时重建解码器；解码出错只丢弃该帧。 */
class VideoDecoder(private val surface: Surface) {
    private var codec: MediaCodec? = null
    private var w = 0
    private var h = 0
    private val info = MediaCodec.BufferInfo()

    fun decode(b: ByteArray, off: Int, len: Int, width: Int, height: Int) {
        if (width > 0 && height > 0 && (codec == null || width != w || height != h)) configure(width, height)
        val c = codec ?: return
        try {
            val i = c.dequeueInputBuffer(10_000)
            if (i >= 0) {
                c.getInputBuffer(i)?.apply { clear(); put(b, off, len) }
                // Frames arrive with no timestamp, so the wall clock in microseconds serves as the
                // presentation time.
                c.queueInputBuffer(i, 0, len, System.nanoTime() / 1000, 0)
            }
            // 把已解码的输出全部渲染到 Surface
            while (true) {
                val o = c.dequeueOutputBuffer(info, 0)
                // Other negative results, such as format or buffer changes, simply loop and
                // dequeue again until nothing is ready.
                if (o >= 0) c.releaseOutputBuffer(o, true)
                else if (o == MediaCodec.INFO_TRY_AGAIN_LATER) break
            }
        } catch (_: Exception) {}
    }

    private fun configure(width: Int, height: Int) {
        release()
        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), surface, null, 0)
                start()
            }
            // The size is recorded only after start succeeds. On failure codec is null, so the
            // next sized frame tries again even at the same size.
            w = width; h = height
        } catch (_: Exception) { codec = null }
    }

    fun release() {
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        codec = null
    }
}
