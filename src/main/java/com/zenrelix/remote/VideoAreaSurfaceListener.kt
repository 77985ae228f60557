/*
 * Ties the session's video decoder to the TextureView surface lifecycle, so sub=2 video data is
 * decoded only while a surface exists.
 */
package com.zenrelix.remote

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

// —— 视频区 TextureView 监听器：Surface 就绪→建解码器；销毁→释放 ——
class VideoAreaSurfaceListener(private val session: RemoteSession) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) { session.video = VideoDecoder(Surface(st)) }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
    /**
     * Returning true lets the view release the SurfaceTexture once the decoder is gone.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { session.video?.release(); session.video = null; return true }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
