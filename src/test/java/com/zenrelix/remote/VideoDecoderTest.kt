/*
 * Checks that H.264 bodies passed to RemoteSession.handleBody reach a decoder and that a new size
 * reconfigures it. Robolectric's ShadowMediaCodec gets a fake AVC decoder that records the bytes
 * of each input buffer and each configured size. A surface from VideoAreaSurfaceListener gives the
 * session somewhere to render. Three bodies of 320×240, 0×0 and 640×480 must give two
 * configurations and three fed frames.
 */
package com.zenrelix.remote

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class VideoDecoderTest {
    /** A sub 2 body: [2][width LE][height LE][H.264 data]. */
    private fun h264(w: Int, h: Int, data: ByteArray) =
        ByteBuffer.allocate(9 + data.size).order(ByteOrder.LITTLE_ENDIAN).put(2).putInt(w).putInt(h).put(data).array()

    @Test fun h264FramesReachTheCodecAndANewSizeReconfiguresIt() {
        val fed = ArrayList<ByteArray>()
        val sizes = ArrayList<Pair<Int, Int>>()
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(4096, 4096, object : ShadowMediaCodec.CodecConfig.Codec {
            // The remaining input bytes are copied out, so each record is kept apart from the
            // codec's buffer.
            override fun process(input: ByteBuffer, output: ByteBuffer) { fed += ByteArray(input.remaining()).also { input.get(it) } }
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                sizes += format.getInteger(MediaFormat.KEY_WIDTH) to format.getInteger(MediaFormat.KEY_HEIGHT)
            }
        }))
        // The Signaling callbacks do nothing; only the session's body handling is under test.
        val session = RemoteSession(Signaling("ws://127.0.0.1:9/", {}, {}, {}, {}), "call", "peer")
        // The 1×1 size passed here is the texture's, not the video's. The codec sizes come from
        // the bodies.
        VideoAreaSurfaceListener(session).onSurfaceTextureAvailable(SurfaceTexture(0), 1, 1)
        val frame = byteArrayOf(0, 0, 0, 1, 0x65, 1, 2, 3)
        val body = h264(320, 240, frame)
        session.handleBody(body, 0, body.size)
        // With no size, the codec is not rebuilt, but the frame is still decoded, which makes the
        // third entry in fed.
        session.handleBody(h264(0, 0, frame), 0, 9 + frame.size)   // no size: the codec and size stay
        val bigger = h264(640, 480, frame)
        session.handleBody(bigger, 0, bigger.size)
        session.close()

        assertEquals(listOf(320 to 240, 640 to 480), sizes)
        assertEquals(3, fed.size)
        assertArrayEquals(frame, fed[0])
        // The remote size follows the last body that carried a size.
        assertEquals(640 to 480, session.remoteW to session.remoteH)
    }
}
