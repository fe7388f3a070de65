// Stand-in for org.webrtc of io.getstream:stream-webrtc-android, whose native engine can't load on
// a desktop JVM. Plain: only the members that the app calls, written from its callers. Peer
// connections keep their transceivers and descriptions, write a plain send-only SDP offer, report
// one host candidate on 127.0.0.1 per m-line and connect on a remote answer; no media is sent.
package org.webrtc

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

class PeerConnectionFactory private constructor(private val adm: AudioDeviceModule?) {
    // Callbacks arrive on a thread of the engine's, as WebRTC's signaling thread does.
    private val signaling = Executors.newSingleThreadExecutor { Thread(it, "signaling").apply { isDaemon = true } }

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        private var adm: AudioDeviceModule? = null
        fun setAudioDeviceModule(adm: AudioDeviceModule) = apply { this.adm = adm }
        /**
         * Both video factories are dropped here, while the library's PeerConnectionFactory uses
         * them to encode and decode video.
         */
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory(adm)
    }

    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id, adm as? JavaAudioDeviceModule)
    /**
     * The configuration is ignored here, so ICE servers and SDP semantics have no effect, unlike
     * the library, which gathers candidates from the given servers.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer, signaling)
    fun dispose() { signaling.shutdown() }

    companion object {
        /**
         * Does nothing here, while the library loads and starts its native engine in initialize.
         */
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class EglBase private constructor() {
    interface Context
    val eglBaseContext: Context = object : Context {}
    fun release() {}
    companion object {
        @JvmStatic fun create() = EglBase()
    }
}

class DefaultVideoEncoderFactory(context: EglBase.Context, enableIntelVp8: Boolean, enableH264HighProfile: Boolean)
class DefaultVideoDecoderFactory(context: EglBase.Context)

abstract class MediaStreamTrack(private val id: String, private val kind: String) {
    fun id() = id
    fun kind() = kind
    open fun dispose() {}
}

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video")

class AudioTrack internal constructor(id: String, private val adm: JavaAudioDeviceModule?) : MediaStreamTrack(id, "audio") {
    init { adm?.trackStarted() }
    override fun dispose() { adm?.trackStopped() }
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

class VideoSource internal constructor() {
    /**
     * Frames handed to this observer are dropped, where the library's video source passes them on
     * to its tracks.
     */
    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}
        override fun onCapturerStopped() {}
        override fun onFrameCaptured(frame: VideoFrame) {}
    }
    fun dispose() {}
}

class AudioSource internal constructor() {
    fun dispose() {}
}

class VideoFrame

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

interface VideoCapturer {
    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)
    fun dispose()
    fun isScreencast(): Boolean
}

class SurfaceTextureHelper private constructor(private val thread: HandlerThread) {
    val handler = Handler(thread.looper)
    val surfaceTexture = SurfaceTexture(0)
    private var sink: VideoSink? = null

    fun setTextureSize(width: Int, height: Int) = surfaceTexture.setDefaultBufferSize(width, height)
    fun startListening(sink: VideoSink) { this.sink = sink }
    fun stopListening() { sink = null }
    fun dispose() {
        surfaceTexture.release()
        thread.quitSafely()
    }

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? =
            SurfaceTextureHelper(HandlerThread(threadName).apply { start() })
    }
}

object ThreadUtils {
    /** Runs [callback] on [handler]'s thread ahead of its queue and waits for it. */
    @JvmStatic fun invokeAtFrontUninterruptibly(handler: Handler, callback: Runnable) {
        if (handler.looper.thread == Thread.currentThread()) { callback.run(); return }
        val done = CountDownLatch(1)
        // If callback throws, the exception stays on the handler's thread and this call returns
        // normally; the library's version rethrows it to the caller.
        handler.postAtFrontOfQueue { try { callback.run() } finally { done.countDown() } }
        var interrupted = false
        while (true) {
            try { done.await(); break } catch (e: InterruptedException) { interrupted = true }
        }
        if (interrupted) Thread.currentThread().interrupt()
    }
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)
    @JvmField val mandatory = ArrayList<KeyValuePair>()
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class DataChannel
class MediaStream

class RtpParameters internal constructor(
    @JvmField var degradationPreference: DegradationPreference?,
    @JvmField val encodings: List<Encoding>,
) {
    enum class DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }
    class Encoding internal constructor(@JvmField var maxBitrateBps: Int?, @JvmField var maxFramerate: Int?)

    internal fun copy() = RtpParameters(degradationPreference, encodings.map { Encoding(it.maxBitrateBps, it.maxFramerate) })
}

class RtpSender internal constructor(private val track: MediaStreamTrack) {
    private var stored = RtpParameters(null, listOf(RtpParameters.Encoding(null, null)))
    fun track(): MediaStreamTrack? = track
    /** A copy, as the engine hands out; [setParameters] stores it back. */
    val parameters: RtpParameters get() = stored.copy()
    /**
     * Always accepts here; the library can reject parameters and return false.
     */
    fun setParameters(parameters: RtpParameters): Boolean { stored = parameters.copy(); return true }
}

class RtpTransceiver internal constructor(
    internal val sender: RtpSender,
    internal val direction: RtpTransceiverDirection,
    internal val streamIds: List<String>,
) {
    enum class RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }
    class RtpTransceiverInit(internal val direction: RtpTransceiverDirection, internal val streamIds: List<String>)
}

class PeerConnection internal constructor(
    private val observer: Observer,
    private val signaling: java.util.concurrent.ExecutorService,
) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    class IceServer internal constructor(@JvmField val urls: List<String>, @JvmField val username: String, @JvmField val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object {
            @JvmStatic fun builder(uri: String) = Builder(listOf(uri))
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.PLAN_B
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onConnectionChange(newState: PeerConnectionState) {}
    }

    private val transceivers = ArrayList<RtpTransceiver>()
    internal val remoteCandidates = ArrayList<IceCandidate>()
    internal var localDescription: SessionDescription? = null
    internal var remoteDescription: SessionDescription? = null
    @Volatile internal var state = PeerConnectionState.NEW

    val senders: List<RtpSender> get() = transceivers.map { it.sender }

    fun addTransceiver(track: MediaStreamTrack, init: RtpTransceiver.RtpTransceiverInit): RtpTransceiver =
        RtpTransceiver(RtpSender(track), init.direction, init.streamIds).also { transceivers.add(it) }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        val sdp = StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        sdp.append("a=group:BUNDLE ${transceivers.indices.joinToString(" ")}\r\n")
        transceivers.forEachIndexed { mid, t ->
            val track = t.sender.track()!!
            val video = track.kind() == "video"
            sdp.append(if (video) "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" else "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
            sdp.append("c=IN IP4 0.0.0.0\r\na=mid:$mid\r\n")
            sdp.append("a=${t.direction.name.lowercase().replace("_", "")}\r\n")
            t.streamIds.forEach { sdp.append("a=msid:$it ${track.id()}\r\n") }
            sdp.append(if (video) "a=rtpmap:96 VP8/90000\r\n" else "a=rtpmap:111 opus/48000/2\r\n")
        }
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdp.toString())
        signaling.execute { observer.onCreateSuccess(offer) }
    }

    /**
     * Only candidates are reported here, with no onSignalingChange or onIceGatheringChange calls,
     * unlike the library.
     */
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = signaling.execute {
        localDescription = sdp
        observer.onSetSuccess()
        // Gathering: one host candidate per m-line.
        sdp.description.lines().filter { it.startsWith("m=") }.forEachIndexed { i, _ ->
            this.observer.onIceCandidate(IceCandidate("$i", i, "candidate:1 1 udp 2122260223 127.0.0.1 ${50000 + i} typ host"))
        }
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = signaling.execute {
        remoteDescription = sdp
        observer.onSetSuccess()
        if (sdp.type == SessionDescription.Type.ANSWER && localDescription != null) {
            // No ICE or DTLS runs here and onIceConnectionChange never fires; the library reaches
            // CONNECTED only after both succeed.
            state = PeerConnectionState.CONNECTED
            this.observer.onConnectionChange(state)
        }
    }

    /**
     * Always true here, even before any remote description is set, where the library fails such a
     * call.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean = remoteCandidates.add(candidate)

    fun close() {
        state = PeerConnectionState.CLOSED
        transceivers.clear()
    }

    fun dispose() = close()
}
