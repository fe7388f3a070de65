/*
 * Runs a screen share for several remote viewers. start asks for mic and notification permission,
 * then screen-capture consent, then starts ScreenShareService, and builds the capture pipeline on
 * exec only once that service reports foreground. Viewers are then added one at a time through
 * createOffer, setAnswer and addIce, each keyed by peerId, while local ICE candidates go back to
 * JavaScript as "ice" events. createOffer rejects until start has resolved. stop, the system stop
 * button (which also emits "stopped") and handleOnDestroy all end in teardown on exec, which
 * clears the capture, the tracks and every peer.
 */
package com.zenvera.streamkon

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.activity.result.ActivityResult

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.roundToInt

import org.json.JSONArray
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

// Screen-share host.
//
// Owns the MediaProjection, one WebRTC PeerConnectionFactory shared by all
// viewer peers, and a PeerConnection per "peerId" so several viewers can watch
// at once. All native work runs on a single executor so calls never
// interleave.
@CapacitorPlugin(
    name = "ScreenShare",
    permissions = [
        Permission(alias = "audio", strings = [Manifest.permission.RECORD_AUDIO]),
        Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS]),
    ]
)
class ScreenSharePlugin : Plugin() {
    private val tag = "StreamkonShare"
    /**
     * One worker thread, so tasks run in the order they were queued; a stop or destroy queued
     * after a createOffer therefore runs after it.
     */
    internal val exec: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The thread on which the MediaProjection callback is delivered.
     */
    private val main = Handler(Looper.getMainLooper())
    private val playback = PlaybackAudio()

    private var factory: PeerConnectionFactory? = null
    private var egl: EglBase? = null
    private var adm: JavaAudioDeviceModule? = null

    private var projection: MediaProjection? = null
    /** Set from start until consent is refused or teardown, so a second start is refused before the
     *  first capture has begun. */
    @Volatile private var starting = false
    private var helper: SurfaceTextureHelper? = null
    private var capturer: ProjectionCapturer? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null

    /**
     * HashMap is not synchronized; every read and write of it happens inside an exec task.
     */
    private val peers = HashMap<String, PeerConnection>()

    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    /**
     * Overwritten by each start from the call options, falling back to these same values; width
     * and height only set the longest side of the capture, not its aspect ratio.
     */
    private var width = 1920
    private var height = 1080
    private var fps = 30
    private var maxBitrate = 8_000_000

    // ---- availability ------------------------------------------------------

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        val out = JSObject()
        // Always true; only audioCapture depends on the device.
        out.put("available", true)
        // Playback capture (host audio) was added in API 29.
        out.put("audioCapture", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        call.resolve(out)
    }

    // ---- start: permissions -> user consent -> capture -> service ---------

    @PluginMethod
    fun start(call: PluginCall) {
        // starting covers the gap between this check and begin assigning projection, which
        // includes the permission and consent dialogs.
        if (projection != null || starting) {
            call.reject("Already sharing")
            return
        }
        starting = true
        width = call.getInt("width", 1920) ?: 1920
        height = call.getInt("height", 1080) ?: 1080
        fps = call.getInt("fps", 30) ?: 30
        maxBitrate = call.getInt("maxBitrate", 8_000_000) ?: 8_000_000
        // A missing iceServers option gives one default STUN server, while an empty array gives
        // none.
        iceServers = parseIce(call.getArray("iceServers"))

        val needsAudio = getPermissionState("audio") != PermissionState.GRANTED
        // Notification permission is only asked for on API 33 and up; below that only the audio
        // state decides.
        val needsNotif = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED
        if (needsAudio || needsNotif) {
            // Requests every declared alias, and the result is routed to permsDone by name; a
            // denial does not end the start.
            requestAllPermissions(call, "permsDone")
        } else {
            askProjection(call)
        }
    }

    @PermissionCallback
    private fun permsDone(call: PluginCall) {
        // Audio capture simply stays off if mic access was denied; video is
        // never blocked by it.
        askProjection(call)
    }

    private fun askProjection(call: PluginCall) {
        val mgr = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The consent result comes back to onProjection by method name.
        startActivityForResult(call, mgr.createScreenCaptureIntent(), "onProjection")
    }

    @ActivityCallback
    private fun onProjection(call: PluginCall?, res: ActivityResult) {
        // With no call there is nothing to reject, so only the in-progress flag is cleared.
        if (call == null) { starting = false; return }
        val data = res.data
        if (res.resultCode != Activity.RESULT_OK || data == null) {
            starting = false
            call.reject("Screen capture permission denied")
            return
        }
        // begin is deferred until the service reports foreground, then queued on exec; this static
        // slot holds one callback, so a later assignment replaces it.
        ScreenShareService.onForeground = {
            exec.execute { begin(call, res.resultCode, data) }
        }
        ScreenShareService.start(context)
    }

    // ---- capture pipeline --------------------------------------------------

    private fun begin(call: PluginCall, resultCode: Int, data: Intent) {
        try {
            ensureFactory()

            val mgr = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // A null projection becomes an exception, so the catch below tears down and rejects.
            val proj = mgr.getMediaProjection(resultCode, data)
                ?: throw IllegalStateException("MediaProjection unavailable")
            projection = proj

            // User pressed the system "Stop sharing" button.
            proj.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    // The projection check makes this a no-op after our own teardown, because
                    // teardown clears projection before calling proj.stop, so only a stop raised
                    // from elsewhere emits "stopped".
                    exec.execute { if (projection != null) { teardown(); notifyListeners("stopped", JSObject()) } }
                }
            }, main)

            val metrics = context.resources.displayMetrics
            // The long side is scaled down to the requested long side, never up. Example: request
            // 1920x1080 on a 2400x1080 display gives scale 0.8 and a capture of 1920x864.
            val target = maxOf(width, height).toDouble()
            val longSide = maxOf(metrics.widthPixels, metrics.heightPixels).toDouble()
            val scale = minOf(1.0, target / longSide)
            // Integer division then doubling forces even sizes, e.g. 887 becomes 886.
            val cw = (metrics.widthPixels * scale).roundToInt() / 2 * 2
            val ch = (metrics.heightPixels * scale).roundToInt() / 2 * 2

            // The helper must share the factory's EGL context, which is why ensureFactory runs
            // first.
            helper = SurfaceTextureHelper.create("streamkon-capture", egl!!.eglBaseContext)
            // true marks the source as a screencast.
            videoSource = factory!!.createVideoSource(true)

            capturer = ProjectionCapturer(proj, metrics.densityDpi).also { c ->
                c.initialize(helper!!, context, videoSource!!.capturerObserver)
                c.startCapture(cw, ch, fps)
            }
            videoTrack = factory!!.createVideoTrack("screen", videoSource)

            // Host playback audio rides along as a second track.
            var audioOn = false
            // Playback audio needs API 29 and the audio permission; otherwise the share is video
            // only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                getPermissionState("audio") == PermissionState.GRANTED
            ) {
                // A false return leaves audio off without failing the start.
                if (playback.start(proj)) {
                    audioOn = true
                    // No echo/noise processing — we want the raw device sound.
                    val constraints = MediaConstraints().apply {
                        listOf(
                            "googEchoCancellation", "googAutoGainControl",
                            "googNoiseSuppression", "googHighpassFilter",
                        ).forEach { mandatory.add(MediaConstraints.KeyValuePair(it, "false")) }
                    }
                    // These constraints are passed in with every processing flag set to false.
                    audioSource = factory!!.createAudioSource(constraints)
                    audioTrack = factory!!.createAudioTrack("screen-audio", audioSource)
                }
            }

            // The actual capture size is returned, which may be smaller than the one requested.
            val out = JSObject()
            out.put("ok", true)
            out.put("audio", audioOn)
            out.put("width", cw)
            out.put("height", ch)
            call.resolve(out)
        } catch (e: Exception) {
            Log.e(tag, "start failed", e)
            // Releases whatever was built before the failure, clears starting and stops the
            // service.
            teardown()
            call.reject("Could not start capture: ${e.message}")
        }
    }

    private fun ensureFactory() {
        // Built once and reused across shares; only handleOnDestroy releases it.
        if (factory != null) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions()
        )
        egl = EglBase.create()
        val adm = JavaAudioDeviceModule.builder(context)
            .setSampleRate(48000)
            .setUseStereoInput(true)
            .setUseStereoOutput(true)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            // Every recorded buffer is handed to the playback-capture audio.
            .setAudioRecordDataCallback { _, channels, rate, buffer ->
                playback.fill(buffer, channels, rate)
            }
            .createAudioDeviceModule()
        // Kept so handleOnDestroy can release it.
        this.adm = adm
        // The two true flags enable the library's optional Intel VP8 and H.264 High Profile
        // encoders.
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl!!.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl!!.eglBaseContext))
            .createPeerConnectionFactory()
    }

    // ---- per-viewer peer connections --------------------------------------

    @PluginMethod
    fun createOffer(call: PluginCall) {
        // Only peerId is checked before queuing; the missing-share check happens on exec.
        val peerId = call.getString("peerId") ?: run { call.reject("peerId required"); return }
        exec.execute {
            val f = factory
            val track = videoTrack
            // videoTrack exists only after begin has succeeded.
            if (f == null || track == null) { call.reject("Not sharing"); return@execute }

            // Replace any stale connection for this viewer.
            peers.remove(peerId)?.let { it.close(); it.dispose() }

            val config = PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                // Candidates keep arriving as "ice" events after the offer has been resolved, so
                // the listener must stay attached.
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            }
            // Set once the connection exists; the observer reads it.
            var pc: PeerConnection? = null
            val peer = f.createPeerConnection(config, object : ObserverAdapter() {
                override fun onIceCandidate(c: IceCandidate) {
                    val ev = JSObject()
                    ev.put("peerId", peerId)
                    ev.put("candidate", c.sdp)
                    ev.put("sdpMid", c.sdpMid)
                    ev.put("sdpMLineIndex", c.sdpMLineIndex)
                    notifyListeners("ice", ev)
                }

                // Sender parameters are reapplied once the connection is up.
                override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                    if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                        // If CONNECTED arrives before pc is assigned below, this tune is skipped.
                        pc?.let { cur -> exec.execute { tune(cur) } }
                    }
                }
            })
            if (peer == null) { call.reject("PeerConnection failed"); return@execute }
            pc = peer
            // Stored before the offer is created, so setAnswer and addIce for this peerId can find
            // it.
            peers[peerId] = peer

            // Send-only transceivers, all in the "streamkon-native" stream.
            val sendOnly = {
                RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                    listOf("streamkon-native"),
                )
            }
            // Video is added first and audio second, which fixes the m-line order in the offer.
            peer.addTransceiver(track, sendOnly())
            audioTrack?.let { peer.addTransceiver(it, sendOnly()) }

            peer.createOffer(object : SdpAdapter() {
                override fun onCreateSuccess(sdp: SessionDescription) {
                    peer.setLocalDescription(object : SdpAdapter() {
                        override fun onSetSuccess() {
                            // Queued rather than run inline, so it runs on exec after the current
                            // callback.
                            exec.execute { tune(peer) }
                            val out = JSObject()
                            out.put("type", "offer")
                            out.put("sdp", sdp.description)
                            // The caller must deliver this offer to the viewer and pass its answer
                            // back through setAnswer.
                            call.resolve(out)
                        }

                        override fun onSetFailure(error: String) {
                            call.reject("setLocalDescription: $error")
                        }
                    }, sdp)
                }

                override fun onCreateFailure(error: String) {
                    call.reject("createOffer: $error")
                }
            }, MediaConstraints())
        }
    }

    /**
     * Video sender settings: keep resolution under load, and cap the first
     * encoding at maxBitrate and 60 fps.
     */
    @Suppress("DEPRECATION")
    internal fun tune(peer: PeerConnection) {
        // Runs up to three times per peer: after the local description, after the answer and on
        // CONNECTED. Each run writes the same values.
        try {
            for (sender in peer.senders) {
                // Audio senders keep their default parameters.
                if (sender.track()?.kind() != "video") continue
                val p = sender.parameters
                p.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
                // Encodings can be empty before negotiation, in which case only the degradation
                // preference is set.
                p.encodings.firstOrNull()?.let { enc ->
                    enc.maxBitrateBps = maxBitrate
                    enc.maxFramerate = 60
                }
                // Changes to p take effect only when written back here.
                sender.setParameters(p)
            }
        } catch (e: Exception) { Log.w(tag, "tune failed", e) }
    }

    @PluginMethod
    fun setAnswer(call: PluginCall) {
        val peerId = call.getString("peerId")
        val sdp = call.getString("sdp")
        exec.execute {
            val peer = peers[peerId]
            // A missing sdp is also rejected with "Unknown peer".
            if (peer == null || sdp == null) { call.reject("Unknown peer"); return@execute }
            peer.setRemoteDescription(object : SdpAdapter() {
                override fun onSetSuccess() {
                    exec.execute { tune(peer) }
                    call.resolve()
                }

                override fun onSetFailure(error: String) {
                    call.reject("setRemoteDescription: $error")
                }
            }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
        }
    }

    @PluginMethod
    fun addIce(call: PluginCall) {
        val peerId = call.getString("peerId")
        val candidate = call.getString("candidate")
        val mid = call.getString("sdpMid")
        // The index falls back to 0 when absent.
        val idx = call.getInt("sdpMLineIndex", 0) ?: 0
        exec.execute {
            val peer = peers[peerId]
            // Unknown peers and empty candidates are dropped, and the call still resolves.
            if (peer != null && !candidate.isNullOrEmpty()) {
                peer.addIceCandidate(IceCandidate(mid, idx, candidate))
            }
            call.resolve()
        }
    }

    @PluginMethod
    fun closePeer(call: PluginCall) {
        val peerId = call.getString("peerId")
        exec.execute {
            // Closing an unknown or already-removed peer just resolves.
            peers.remove(peerId)?.let { it.close(); it.dispose() }
            call.resolve()
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Runs after every task queued before it.
        exec.execute { teardown(); call.resolve() }
    }

    override fun handleOnDestroy() {
        // Teardown, and the release of the factory, EGL context and audio module, are queued on exec
        // so they cannot overlap a call still in progress.
        exec.execute { teardown(); factory?.dispose(); egl?.release(); adm?.release() }
        // Returns without waiting for the queued release.
        super.handleOnDestroy()
    }

    private fun teardown() {
        // Each peer is closed on its own, so one failure does not leave the others open.
        for (peer in peers.values) {
            try { peer.close(); peer.dispose() } catch (_: Exception) {}
        }
        peers.clear()
        // Capture stops before the tracks, sources and helper it feeds are disposed.
        try { capturer?.stopCapture() } catch (_: Exception) {}
        capturer = null
        videoTrack?.dispose(); videoTrack = null
        videoSource?.dispose(); videoSource = null
        audioTrack?.dispose(); audioTrack = null
        audioSource?.dispose(); audioSource = null
        helper?.dispose(); helper = null
        playback.stop()
        // projection is cleared before proj.stop, so the onStop callback this triggers finds null.
        val proj = projection
        projection = null
        starting = false
        if (proj != null) {
            try { proj.stop() } catch (_: Exception) {}
        }
        // Called even when the service never reached foreground, for example after a failed begin.
        ScreenShareService.stop(context)
    }

    private fun parseIce(arr: JSArray?): List<PeerConnection.IceServer> {
        val out = ArrayList<PeerConnection.IceServer>()
        if (arr == null) {
            // Used only when the option is absent.
            out.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
            return out
        }
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped.
            val obj = arr.optJSONObject(i) ?: continue
            val urls = ArrayList<String>()
            // urls may be a string or an array of strings; any other type leaves the list empty
            // and the entry is skipped.
            val raw = obj.opt("urls")
            when (raw) {
                is String -> urls.add(raw)
                is JSONArray -> for (j in 0 until raw.length()) urls.add(raw.getString(j))
            }
            if (urls.isEmpty()) continue
            val b = PeerConnection.IceServer.builder(urls)
            // The credential field is passed to the builder as the password.
            if (obj.has("username")) b.setUsername(obj.optString("username"))
            if (obj.has("credential")) b.setPassword(obj.optString("credential"))
            out.add(b.createIceServer())
        }
        return out
    }
}
