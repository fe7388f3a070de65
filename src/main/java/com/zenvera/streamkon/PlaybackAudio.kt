package com.zenvera.streamkon

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.util.Log
import java.nio.ByteBuffer

/**
 * Captures the audio other apps play through a MediaProjection into a
 * ring buffer of 48 kHz 16-bit stereo PCM, and serves it from [fill].
 */
class PlaybackAudio {
    // ~1 s of 48 kHz 16-bit stereo.
    private val ring = ByteArray(192000)
    private val lock = Any()
    /**
     * w is the next write index. avail counts unread bytes, at most ring.size, so the oldest
     * unread byte sits at w - avail.
     */
    private var w = 0
    private var avail = 0

    @Volatile private var running = false
    private var rec: AudioRecord? = null
    private var thread: Thread? = null

    /** Start capturing other apps' playback. Needs API 29 + a live
     *  MediaProjection. */
    fun start(mp: MediaProjection): Boolean = try {
        val config = AudioPlaybackCaptureConfiguration.Builder(mp)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(48_000)
            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
            .build()
        val min = AudioRecord.getMinBufferSize(
            48_000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT
        )
        // At least twice the minimum, and no less than 19200 bytes (100 ms at 192000 bytes/s).
        val record = AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(maxOf(min * 2, 19_200))
            .setAudioPlaybackCaptureConfig(config)
            .build()
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            false
        } else {
            rec = record
            // Set before the thread starts so its loop does not exit at once.
            running = true
            record.startRecording()
            thread = Thread({
                // 20 ms of 48 kHz 16-bit stereo per read.
                val buf = ByteArray(3840)
                while (running) {
                    val n = record.read(buf, 0, buf.size)
                    if (n > 0) write(buf, n)
                }
            }, "streamkon-playback").apply { start() }
            true
        }
    } catch (e: Exception) {
        Log.w("StreamkonShare", "playback capture unavailable", e)
        false
    }

    private fun write(src: ByteArray, n: Int) =
        // Overwrites the oldest bytes once the ring is full.
        synchronized(lock) {
            for (i in 0 until n) {
                ring[w] = src[i]
                w = (w + 1) % ring.size
            }
            // Once the ring is full, avail stays at ring.size and the read start moves forward
            // with w, dropping the oldest audio.
            avail = minOf(ring.size, avail + n)
        }

    /** Fills [dst] with captured 16-bit PCM: as stored for two channels,
     *  otherwise downmixed to mono. Silence when not capturing or when
     *  the rate is not 48 kHz. */
    fun fill(dst: ByteBuffer, channels: Int, rate: Int) {
        val start = dst.position()
        val count = dst.remaining()
        // All writes use absolute puts, so dst's position never moves on any path.
        if (!running || rate != 48_000) {
            for (i in 0 until count) dst.put(start + i, 0)
            return
        }
        synchronized(lock) {
            var r = (w - avail + ring.size) % ring.size
            if (channels == 2) {
                // Already interleaved s16.
                for (i in 0 until count) {
                    // On an underrun the rest of dst is padded with zeros.
                    if (avail > 0) {
                        dst.put(start + i, ring[r])
                        r = (r + 1) % ring.size
                        avail -= 1
                    } else {
                        dst.put(start + i, 0)
                    }
                }
            } else {
                // Average left and right into one 16-bit LE sample,
                // written at absolute positions.
                var i = 0
                // An odd final byte is left untouched.
                while (i + 1 < count) {
                    // A mono sample needs a whole 4-byte stereo frame. The average of two 16-bit
                    // values stays in range: left 1000 and right -2000 give -500.
                    val s = if (avail >= 4) {
                        val lo = ring[r].toInt() and 255
                        // The high byte keeps its sign and the low one is masked, so bytes 0x00,
                        // 0xFF give -256.
                        val hi = ring[(r + 1) % ring.size].toInt() shl 8
                        val left = lo or hi
                        r = (r + 2) % ring.size
                        val lo2 = ring[r].toInt() and 255
                        val hi2 = ring[(r + 1) % ring.size].toInt() shl 8
                        val right = lo2 or hi2
                        r = (r + 2) % ring.size
                        avail -= 4
                        (left + right) / 2
                    } else {
                        0
                    }
                    dst.put(start + i, (s and 255).toByte())
                    dst.put(start + i + 1, ((s shr 8) and 255).toByte())
                    i += 2
                }
            }
        }
    }

    fun stop() {
        running = false
        // Waits at most 200 ms for the read loop before the recorder is stopped and released.
        try { thread?.join(200) } catch (_: InterruptedException) {}
        thread = null
        try { rec?.stop() } catch (_: Exception) {}
        rec?.release()
        rec = null
        // Drops buffered audio so a later start does not replay it.
        synchronized(lock) { avail = 0 }
    }
}
