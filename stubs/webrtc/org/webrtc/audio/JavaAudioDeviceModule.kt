// Stand-in for org.webrtc.audio of io.getstream:stream-webrtc-android (see ../WebRtc.kt). Its
// recording, as a microphone would, hands a 10 ms buffer of the set rate and channels to the
// record-data callback every 10 ms while an audio track lives; the last one is kept as sent.
package org.webrtc.audio

import android.content.Context
import android.media.AudioFormat
import java.nio.ByteBuffer

interface AudioDeviceModule {
    fun release()
}

fun interface AudioRecordDataCallback {
    fun onAudioDataRecorded(audioFormat: Int, channelCount: Int, sampleRate: Int, audioBuffer: ByteBuffer)
}

class JavaAudioDeviceModule private constructor(
    private val sampleRate: Int,
    private val channels: Int,
    private val callback: AudioRecordDataCallback?,
) : AudioDeviceModule {
    private var tracks = 0
    private var thread: Thread? = null
    @Volatile private var recording = false
    /** The last recorded buffer, after the callback, as the engine would send it. */
    @Volatile internal var sent: ByteArray? = null

    @Synchronized internal fun trackStarted() {
        if (tracks++ > 0) return
        recording = true
        thread = Thread({
            while (recording) {
                // The buffer is silence, since allocateDirect zero-fills it; the library fills it
                // from the microphone.
                val buffer = ByteBuffer.allocateDirect(sampleRate / 100 * channels * 2)
                callback?.onAudioDataRecorded(AudioFormat.ENCODING_PCM_16BIT, channels, sampleRate, buffer)
                sent = ByteArray(buffer.remaining()).also { buffer.get(it) }
                Thread.sleep(10)
            }
        }, "AudioRecordJavaThread").apply { isDaemon = true; start() }
    }

    @Synchronized override fun release() {
        recording = false
        thread?.join()
        thread = null
    }

    @Synchronized internal fun trackStopped() {
        if (--tracks > 0) return
        release()
    }

    class Builder internal constructor() {
        private var sampleRate = 48000
        private var stereoInput = false
        private var callback: AudioRecordDataCallback? = null
        fun setSampleRate(rate: Int) = apply { sampleRate = rate }
        fun setUseStereoInput(on: Boolean) = apply { stereoInput = on }
        /**
         * This setting and the next two are ignored here, unlike the library, which applies them
         * to playback and recording.
         */
        fun setUseStereoOutput(on: Boolean) = this
        fun setUseHardwareAcousticEchoCanceler(on: Boolean) = this
        fun setUseHardwareNoiseSuppressor(on: Boolean) = this
        fun setAudioRecordDataCallback(callback: AudioRecordDataCallback) = apply { this.callback = callback }
        fun createAudioDeviceModule() = JavaAudioDeviceModule(sampleRate, if (stereoInput) 2 else 1, callback)
    }

    companion object {
        @JvmStatic fun builder(context: Context) = Builder()
    }
}
