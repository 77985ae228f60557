/*
 * Plays streamed 16-bit PCM chunks through one AudioTrack, built lazily and rebuilt whenever the
 * sample rate or channel count changes. playPcm16 drops bad input, calls ensure to get a playing
 * track for that format, then writes the chunk. If building the track fails, track stays null and
 * chunks are silently skipped until a later call succeeds. release stops and frees it.
 */
package com.zenrelix.remote

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import kotlin.math.max

/** 16-bit PCM を AudioTrack でストリーム再生する。 */
class AudioOut {
    private var track: AudioTrack? = null
    private var rate = 0
    private var ch = 0

    fun playPcm16(pcm: ByteArray, off: Int, len: Int, sampleRate: Int, channels: Int) {
        if (sampleRate <= 0 || channels <= 0 || len <= 0) return
        ensure(sampleRate, channels)
        val t = track ?: return
        try {
            val buf = ByteBuffer.wrap(pcm, off, len)
            // Non-blocking write returns at once with however many bytes fit, so the caller never
            // waits on the audio buffer.
            t.write(buf, len, AudioTrack.WRITE_NON_BLOCKING)
        } catch (_: Exception) {}
    }

    private fun ensure(sampleRate: Int, channels: Int) {
        if (track != null && rate == sampleRate && ch == channels) return
        // The old track is freed before a new one replaces it.
        release()
        rate = sampleRate; ch = channels
        val mask = if (channels >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val minBuf = AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT)
        // One fifth of a second of 16-bit audio, e.g. 48000 Hz stereo gives 48000*2*2/5 = 38400
        // bytes, but never below the device minimum.
        val size = max(minBuf, sampleRate * channels * 2 / 5) // ~200ms
        try {
            track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(sampleRate).setChannelMask(mask)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(size)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            track?.play()
        } catch (_: Exception) { track = null }
    }

    fun release() {
        try { track?.stop() } catch (_: Exception) {}
        try { track?.release() } catch (_: Exception) {}
        track = null
    }
}
