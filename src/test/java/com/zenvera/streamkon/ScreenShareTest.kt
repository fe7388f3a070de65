/*
 * Tests the ScreenShare plugin from consent through to WebRTC peers, with fakes playing the
 * system's parts. ProjectionToken is a proxy IMediaProjection whose binder travels in the consent
 * intent. CaptureAudioManager lets the playback-capture policy register, and Playback feeds bytes
 * to AudioRecord reads in place of other apps' audio. start() walks a share through the steps
 * Android takes: permission request, consent result, then the queued service start. PlaybackAudio
 * is also tested on its own, showing how captured stereo audio is served to stereo, mono and other
 * formats.
 */
package com.zenvera.streamkon

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.IInterface
import com.getcapacitor.JSArray
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.audio.JavaAudioDeviceModule

/** The system's side of a screen-capture consent: the projection token that Android hands back. */
class ProjectionToken {
    /**
     * Set when the projection is started or a callback is registered. A test calls its onStop to
     * act as the system ending the capture.
     */
    var callback: IMediaProjectionCallback? = null
    /**
     * Counts stop calls, so a test can check that the projection was stopped exactly once.
     */
    var stops = 0
    val binder = Binder()
    init {
        // A dynamic proxy answers every IMediaProjection method. start and registerCallback keep
        // the callback, and stop counts the call and fires onStop. applyVirtualDisplayFlags hands
        // the flags back unchanged, asBinder returns the binder, and getTaskId returns -1. Other
        // boolean methods return true and everything else returns null.
        val impl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
            when (m.name) {
                "start", "registerCallback" -> { callback = args[0] as IMediaProjectionCallback; null }
                "stop" -> { stops++; callback?.onStop(); null }
                "applyVirtualDisplayFlags" -> args[0]
                "asBinder" -> binder
                "getTaskId" -> -1
                else -> if (m.returnType == Boolean::class.javaPrimitiveType) true else null
            }
        }
        // Attaching the proxy to the binder makes a local interface lookup return the proxy
        // directly.
        binder.attachInterface(impl as IInterface, "android.media.projection.IMediaProjection")
    }
    /**
     * The result intent that carries the binder under the media projection extra, as the consent
     * screen returns it.
     */
    val consent get() = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
}

/** The device's audio service, which takes the playback-capture policy that AudioRecord registers. */
@Implements(AudioManager::class)
class CaptureAudioManager : ShadowAudioManager() {
    companion object {
        /**
         * Static, so it stands in for the static call through which the policy is registered.
         * Marking the policy registered and returning success lets capture go on.
         */
        @Implementation @JvmStatic
        fun registerAudioPolicyStatic(policy: AudioPolicy): Int { policy.setRegistration("playback-capture"); return AudioManager.SUCCESS }
    }
}

/** What other apps play, as the device's audio record hands it out: [bytes] once, or over and over. */
class Playback(private val bytes: ByteArray, private val loop: Boolean) : ShadowAudioRecord.AudioRecordSource {
    /**
     * The read position in bytes. Volatile because the reader advances it on its own thread while
     * played() polls it.
     */
    @Volatile var at = 0
    override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        // With loop set, a read at the end starts over from byte 0. Without loop, reads return 0
        // from then on.
        if (loop && at == bytes.size) at = 0
        // Copies at most the bytes left, so a read never runs past the end of the data.
        val n = minOf(size, bytes.size - at)
        System.arraycopy(bytes, at, data, offset, n)
        at += n
        return n
    }

    /** Waits until all of it was read, and a little for the reader to store it. */
    fun played() { await("playback read") { at == bytes.size }; Thread.sleep(50) }
}

/**
 * Creates the source and installs it for every AudioRecord, replacing any earlier source.
 */
fun playback(bytes: ByteArray, loop: Boolean = false) = Playback(bytes, loop).also { ShadowAudioRecord.setSource(it) }

/**
 * Writes 16-bit little-endian samples: pcm(1000, -2000) gives 4 bytes, which is one stereo frame
 * or two mono samples.
 */
fun pcm(vararg samples: Int): ByteArray =
    ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it.toShort()) } }.array()

@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CaptureAudioManager::class], qualifiers = "w1080dp-h2400dp")
class ScreenShareTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so each test gets a new Page and token.
     */
    private val page = Page()
    private val token = ProjectionToken()
    private val plugin get() = page.activity.bridge.getPlugin("ScreenShare").instance as ScreenSharePlugin
    /**
     * The plugin's private map of peer connections by viewer id.
     */
    private val peers get() = plugin.field<Map<String, PeerConnection>>("peers")
    private fun peer(id: String) = JSONObject().put("peerId", id)
    /**
     * The share's virtual display, found by name; null when no share is on.
     */
    private fun display() = app.getSystemService(DisplayManager::class.java).displays.firstOrNull { it.name == "streamkon" }

    /** ScreenShare.start, answered as Android answers it: permissions, consent, the started service. */
    private fun start(grant: Boolean = true, consent: Int = Activity.RESULT_OK, pending: () -> Unit = {}): JSONObject {
        // Asks for 1280 x 720 at 30 fps with one STUN server. The size actually used also depends
        // on the screen.
        val id = page.call("ScreenShare", "start", JSONObject().put("width", 1280).put("height", 720).put("fps", 30)
            .put("maxBitrate", 4000000).put("iceServers", JSONArray().put(JSONObject().put("urls", "stun:127.0.0.1:3478"))))
        val act = shadowOf(page.activity)
        await("permission request") { act.lastRequestedPermission != null }
        // pending runs while the start waits at the permission step, so a test can try a second
        // start at that point.
        pending()
        val asked = act.lastRequestedPermission.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*asked)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Answers every requested permission the same way. A grant is also recorded in the shadow,
        // so later permission checks agree with it.
        page.activity.onRequestPermissionsResult(act.lastRequestedPermission.requestCode, asked, IntArray(asked.size) { answer })
        await("consent") { act.peekNextStartedActivityForResult() != null }
        // Returns the consent result carrying the fake token's binder, as the system would after
        // the user's choice.
        act.receiveResult(act.nextStartedActivityForResult.intent, consent, token.consent)
        if (consent == Activity.RESULT_OK) {
            await("service start") { shadowOf(app).peekNextStartedService() != null }
            // Runs the foreground service start the plugin queued, then checks the notification
            // title it shows.
            val service = Robolectric.buildService(ScreenShareService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            assertEquals("STREAMKON is sharing your screen", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.title"))
        }
        // The start call's reply, resolved or rejected, comes only after all of these steps.
        return page.reply(id)
    }

    /** No share outlives its test, so that no reader takes another test's playback. */
    @After fun stopSharing() { page.resolved("ScreenShare", "stop") }

    @Test
    fun startSharesAtTheScaledSizeAndStopEndsIt() {
        assertEquals("{\"available\":true,\"audioCapture\":true}", page.resolved("ScreenShare", "isAvailable").toString())
        // A start is rejected while a share is being set up and again once it runs, so it is tried
        // at both points.
        val again = { assertEquals("Already sharing", page.rejected("ScreenShare", "start")) }
        // The 1280 x 720 wish becomes 576 x 1280 on this portrait screen. It keeps the screen's
        // 1080:2400 shape with the long side at 1280, since 1080 / 2400 × 1280 = 576.
        assertEquals("{\"ok\":true,\"audio\":true,\"width\":576,\"height\":1280}", start(pending = again).getJSONObject("data").toString())
        assertEquals(576 to 1280, display()!!.let { it.width to it.height })
        again()
        page.resolved("ScreenShare", "stop")
        assertEquals(ScreenShareService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(display())
        // Stopping the share also stops the projection, exactly once.
        assertEquals(1, token.stops)
    }

    @Test
    fun deniedConsentRejects() {
        assertEquals("Screen capture permission denied", start(consent = Activity.RESULT_CANCELED).getJSONObject("error").getString("message"))
        page.call("ScreenShare", "start")
        // A refused consent leaves nothing behind, so a new start asks for consent again.
        await("consent asked again") { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
    }

    @Test
    fun withoutTheMicTheShareIsVideoOnly() {
        // Without the mic permission the share still starts, only without audio.
        assertEquals(false, start(grant = false).getJSONObject("data").getBoolean("audio"))
    }

    @Test
    fun eachViewerGetsItsOwnPeerConnection() {
        // Offers need a running share.
        assertEquals("Not sharing", page.rejected("ScreenShare", "createOffer", peer("v1")))
        start()
        assertEquals("peerId required", page.rejected("ScreenShare", "createOffer"))
        val ice = page.listen("ScreenShare", "ice")
        val offer = page.resolved("ScreenShare", "createOffer", peer("v1"))
        assertEquals("offer", offer.getString("type"))
        val sdp = offer.getString("sdp")
        // The offer has one video and one audio section, in that order. Both are send-only and
        // both carry the stream id.
        assertEquals(listOf("m=video", "m=audio"), sdp.lines().filter { it.startsWith("m=") }.map { it.substringBefore(' ') })
        assertEquals(2, Regex("a=sendonly").findAll(sdp).count())
        assertEquals(2, Regex("a=msid:streamkon-native ").findAll(sdp).count())
        // Two candidates arrive; the second belongs to the audio section, at m-line index 1.
        await("ice") { page.replies(ice).size == 2 }
        val candidate = page.replies(ice)[1].getJSONObject("data")
        assertEquals("v1", candidate.getString("peerId"))
        assertEquals(1, candidate.getInt("sdpMLineIndex"))
        assertTrue(candidate.getString("candidate").contains("127.0.0.1"))

        // The offer turned into a recvonly answer stands in for the viewer's answer.
        page.resolved("ScreenShare", "setAnswer", peer("v1").put("sdp", sdp.replace("sendonly", "recvonly")))
        page.resolved("ScreenShare", "addIce", peer("v1").put("candidate", "candidate:2 1 udp 1 127.0.0.1 9 typ host").put("sdpMid", "0"))
        val v1 = peers.getValue("v1")
        // After the answer and one remote candidate, the connection reports connected.
        assertEquals(PeerConnection.PeerConnectionState.CONNECTED, v1.state)
        assertEquals(1, v1.remoteCandidates.size)
        val p = v1.senders.first { it.track()!!.kind() == "video" }.parameters
        assertEquals(RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION, p.degradationPreference)
        // The bitrate cap is the page's maxBitrate, while the frame-rate cap is 60 rather than the
        // 30 fps asked for.
        assertEquals(4000000 to 60, p.encodings[0].let { it.maxBitrateBps to it.maxFramerate })
        // An answer for an unknown peer id is rejected; no peer is created for it.
        assertEquals("Unknown peer", page.rejected("ScreenShare", "setAnswer", peer("v9").put("sdp", sdp)))

        page.resolved("ScreenShare", "createOffer", peer("v2"))
        assertEquals(setOf("v1", "v2"), peers.keys)
        // Closing one peer removes it from the map and closes its connection, leaving the other
        // viewer's in place.
        page.resolved("ScreenShare", "closePeer", peer("v1"))
        assertEquals(setOf("v2"), peers.keys)
        assertEquals(PeerConnection.PeerConnectionState.CLOSED, v1.state)
    }

    @Test
    fun theSystemEndingTheProjectionReachesThePageOnce() {
        start()
        val stopped = page.listen("ScreenShare", "stopped")
        // Acts as the system ending the capture.
        token.callback!!.onStop()
        await("stopped") { page.replies(stopped).isNotEmpty() }
        // A later closePeer still resolves and does not send stopped a second time.
        page.resolved("ScreenShare", "closePeer", peer("v1"))
        assertEquals(1, page.replies(stopped).size)
        assertEquals(ScreenShareService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun recordedBuffersCarryTheSharedPlayback() {
        val frame = pcm(1000, -2000)
        playback(frame, loop = true)
        start()
        // The test reaches the audio device module inside the plugin's factory and waits for its
        // sent buffer to match.
        val adm = plugin.field<PeerConnectionFactory>("factory").field<JavaAudioDeviceModule>("adm")
        // 1920 bytes of the looped 4-byte frame: 10 ms of 48 kHz 16-bit stereo is 480 frames of 4
        // bytes each.
        val expected = ByteArray(1920) { frame[it % 4] }
        await("shared playback") { adm.sent?.contentEquals(expected) == true }
    }

    @Test
    fun iceServersAreParsedFromThePage() {
        // parseIce is private, so it is called by reflection.
        val parse = ScreenSharePlugin::class.java.getDeclaredMethod("parseIce", JSArray::class.java).apply { isAccessible = true }
        fun ice(arr: JSArray?) = (parse.invoke(plugin, arr) as List<PeerConnection.IceServer>).map { Triple(it.urls, it.username, it.password) }
        // A null list falls back to one default STUN server with an empty username and password.
        assertEquals(listOf(Triple(listOf("stun:stun.l.google.com:19302"), "", "")), ice(null))
        // An empty list stays empty; no default is added.
        assertEquals(emptyList<Any>(), ice(JSArray()))
        val given = JSArray(listOf(JSONObject().put("urls", "turn:127.0.0.1:3478").put("username", "u").put("credential", "p"),
            JSONObject().put("urls", JSONArray().put("stun:a").put("stun:b")), "stun:c", JSONObject().put("urls", 5)))
        // An entry whose urls is a string or an array is kept, with its username and credential. A
        // bare string entry and a non-string urls are dropped.
        assertEquals(listOf(Triple(listOf("turn:127.0.0.1:3478"), "u", "p"), Triple(listOf("stun:a", "stun:b"), "", "")), ice(given))
    }

    @Test
    fun playbackIsServedStereoAsIsMonoDownmixedAndSilenceOtherwise() {
        val a = pcm(1000, -2000)
        val b = pcm(-256, 0)
        // Plays a, b, a once, which is three stereo frames.
        val played = playback(a + b + a)
        val audio = PlaybackAudio()
        val mgr = app.getSystemService(MediaProjectionManager::class.java)
        assertTrue(audio.start(mgr.getMediaProjection(Activity.RESULT_OK, token.consent)))
        played.played()
        fun fill(size: Int, channels: Int, rate: Int = 48000): ByteArray {
            // Pre-filled with 7, so the test sees which bytes fill writes, then rewound to
            // position 0.
            val dst = ByteBuffer.allocateDirect(size).put(ByteArray(size) { 7 }).position(0) as ByteBuffer
            audio.fill(dst, channels, rate)
            // fill leaves the buffer's position at 0.
            assertEquals(0, dst.position())
            return ByteArray(size).also { dst.get(it) }
        }
        // A rate other than 48000 gets silence.
        assertArrayEquals(ByteArray(4), fill(4, 2, 44100))
        // Stereo at 48 kHz gets the captured frame as it is.
        assertArrayEquals(a, fill(4, 2))
        // Frame a was used up by the stereo fill above, so b and a remain. Mono averages each
        // frame: (-256 + 0) / 2 = -128 and (1000 - 2000) / 2 = -500. Only 4 whole bytes are
        // written, so the fifth keeps its 7.
        assertArrayEquals(pcm(-128, -500) + byteArrayOf(7), fill(5, 1))
        // The ring is empty, so the result is silence.
        assertArrayEquals(ByteArray(4), fill(4, 1))
        audio.stop()

        // A full ring drops the oldest audio.
        val full = playback(pcm(1, 1) + ByteArray(191996) + a)
        // 192004 bytes are played, and the last 192000 come back below. So the ring holds 192000
        // bytes, and pcm(1, 1), the oldest 4 bytes, is dropped.
        audio.start(mgr.getMediaProjection(Activity.RESULT_OK, token.consent))
        full.played()
        assertArrayEquals(ByteArray(191996) + a, fill(192000, 2))
        audio.stop()
        // After stop the ring is empty and fill gives silence.
        assertArrayEquals(ByteArray(4), fill(4, 2))
    }
}
