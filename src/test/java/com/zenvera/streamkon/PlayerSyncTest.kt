/*
 * Tests the PlayerSync plugin end to end against a real RoomServer reached over HTTPS. The phone
 * joins a room and reads a streaming app's media session. Its own play, pause and seek changes go
 * to the room, and commands from the room reach that session's transport controls.
 * StreamingAppControls records those commands, and Member stands in for a browser peer joining and
 * polling the same server. PlayerSync keeps its state in static fields, so device() resets them by
 * reflection before each test. Timed steps are waited out with until, which moves the main
 * looper's clock forward as it checks.
 */
package com.zenvera.streamkon

import android.app.NotificationManager
import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import roomserver.RoomServer

/** The streaming app's side of its media session: the transport commands that reach it. */
@Implements(MediaController.TransportControls::class)
class StreamingAppControls {
    /**
     * Each transport command is recorded as text; seekTo keeps the position in milliseconds.
     */
    @Implementation fun play() { commands.add("play") }
    @Implementation fun pause() { commands.add("pause") }
    @Implementation fun seekTo(pos: Long) { commands.add("seek $pos") }

    /**
     * Cleared in device() before each test. Copy-on-write so a test can compare the list while
     * commands are still being added.
     */
    companion object { val commands = CopyOnWriteArrayList<String>() }
}

/** Another member of the room, as a browser page or curl joins: HTTPS posts to the room server. */
class Member(val room: String) {
    /**
     * The last value the server returned, sent back as since so that each poll asks only for what
     * came after it.
     */
    private var last = 0L
    private fun post(q: JSONObject): JSONObject {
        val c = URL(PlayerSyncTest.api).openConnection() as HttpsURLConnection
        c.doOutput = true
        // Setting doOutput and writing the body make the request a POST. Reading the input stream
        // then sends it and returns the JSON answer.
        c.outputStream.use { it.write(q.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }
    /**
     * Joining happens when a Member is built. Its id and token go with every later request.
     */
    private val me = post(JSONObject().put("a", "join").put("room", room).put("name", "web").put("kind", "web"))
    val id: String = me.getString("id")
    private fun q(a: String) = JSONObject().put("a", a).put("room", room).put("id", id).put("token", me.getString("token"))
    fun send(type: String, body: JSONObject) = post(q("send").put("type", type).put("body", body).put("to", JSONObject.NULL))
    fun poll() = post(q("poll").put("since", last)).also { last = it.getLong("last") }
    /** The sync bodies (with their sender) that reached this member, leaving out the periodic ticks. */
    fun syncs() = poll().getJSONArray("msgs").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        .filter { it.getString("type") == "sync" && it.getJSONObject("body").getString("action") != "tick" }
        .map { it.getJSONObject("body").put("frm", it.getString("frm")) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StreamingAppControls::class])
class PlayerSyncTest {
    companion object {
        /**
         * Lives in the companion object, so it is built on first use and shared by every test in
         * the class.
         */
        private val server by lazy { RoomServer(0, File(System.getProperty("javax.net.ssl.trustStore"))) }
        /**
         * Reading the port creates the server if needed, so api is always valid to read.
         */
        val api get() = "https://localhost:${server.port}/api"
    }
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A room name with a varying suffix, so messages an earlier test left on the shared server do
     * not reach this one.
     */
    private val room = "movie_night_${System.nanoTime() % 100_000}"
    private lateinit var page: Page
    /**
     * A real media session's controller stands in for the streaming app. device() sets its
     * package, metadata and playback state.
     */
    private val netflix = MediaController(app, MediaSession(app, "netflix").sessionToken)
    private val options get() = JSONObject().put("api", api).put("room", room).put("name", "Phone").put("watch", "https://www.netflix.com/watch/81234567")
    /**
     * The notification posted under id 4201, or null when none is shown.
     */
    private val notification get() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4201)
    private val text get() = notification?.extras?.getCharSequence("android.text")?.toString()

    /** A new process, on a device that gave the app notification access and plays Netflix. */
    @Before fun device() {
        // The times kept from the last test are dropped too: the fake clock starts again with each test.
        val fresh = mapOf("app" to null, "listening" to false, "lastActionAt" to 0L, "askedAt" to 0L, "settleUntil" to 0L, "lastTick" to 0L)
        // The names must match PlayerSync's private static fields. null, false and zeros give the
        // state of a fresh process.
        for ((f, v) in fresh) PlayerSync::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, v)
        StreamingAppControls.commands.clear()
        // Notification access starts on; access(false) turns it off for one test.
        access(true)
        shadowOf(netflix).setPackageName("com.netflix.mediaclient")
        shadowOf(netflix).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Movie").build())
        // The player is paused at 30 s before the page starts, which is the time the status and
        // the state replies report.
        play(false, 30_000)
        // Adds the controller to the session manager's list of active sessions, where the plugin
        // looks for the player.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(netflix)
        page = Page()
    }

    /**
     * Waiting until sync has stopped keeps one test's sync loop from running into the next.
     */
    @After fun leave() { PlayerSync.stop(); until("stopped") { !PlayerSync.running } }

    private fun access(on: Boolean) = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        if (on) ComponentName(app, PlayerSyncService::class.java).flattenToString() else "")

    /** The viewer plays, pauses or seeks in the Netflix app. */
    private fun play(playing: Boolean, positionMs: Long) {
        val state = PlaybackState.Builder().setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, positionMs, 1f).build()
        shadowOf(netflix).setPlaybackState(state)
        // Setting the state alone does not notify anyone; firing the callback does. Idling then
        // runs the plugin's handling right away.
        shadowOf(netflix).executeOnPlaybackStateChanged(state)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits as time goes by: the sync loop polls on the main looper's clock. */
    private fun until(what: String, check: () -> Boolean) = await(what, advanceMs = 20, check = check)

    private fun start() {
        page.resolved("PlayerSync", "start", options)
        // start resolves before the room is joined, so the test waits for connected.
        until("joined") { PlayerSync.connected }
    }

    private fun commands(vararg expected: String) = until("commands ${expected.toList()}") { StreamingAppControls.commands == expected.toList() }

    @Test
    fun startJoinsTheRoomBoundToTheStreamingApp() {
        val web = Member(room)
        start()
        // "2 in room" counts the phone and the web member.
        until("notification") { text == "Synced with Netflix app · 2 in room" }
        assertEquals("Stop sync", notification!!.actions.single().title)
        // time is in seconds: the 30000 ms position set in device() shows as 30.
        assertEquals("{\"access\":true,\"running\":true,\"connected\":true,\"peers\":2,\"room\":\"$room\",\"error\":\"\"," +
            "\"player\":\"com.netflix.mediaclient\",\"playerLabel\":\"Netflix app\",\"title\":\"Movie\",\"playing\":false,\"time\":30}",
            page.resolved("PlayerSync", "status").toString())
        // The first message the phone sends to the room asks for the room's state.
        assertEquals("syncreq", web.poll().getJSONArray("msgs").getJSONObject(0).getString("type"))
    }

    @Test
    fun badApiOrRoomIsRejectedAndWithoutAccessTheNotificationAsksForIt() {
        // options builds a new object on every read, so each put changes only that call. An http
        // api and a two-character room both fail.
        assertEquals("bad api or room", page.rejected("PlayerSync", "start", options.put("api", "http://localhost/api")))
        assertEquals("bad api or room", page.rejected("PlayerSync", "start", options.put("room", "ab")))
        access(false)
        // Without access, start still resolves, and the notification asks for access instead of
        // showing sync.
        page.resolved("PlayerSync", "start", options)
        until("notification") { text == "Turn on notification access for STREAMKON to sync" }
    }

    @Test
    fun openAccessOpensTheListenerSettings() {
        page.resolved("PlayerSync", "openAccess")
        val intent = shadowOf(page.activity).nextStartedActivity
        // This opens the detail screen for this app's listener, named by the extra checked below.
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", intent.action)
        assertEquals(ComponentName(app, PlayerSyncService::class.java).flattenToString(),
            intent.getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"))
    }

    @Test
    fun thePhonesOwnChangesReachTheRoom() {
        val web = Member(room)
        start()
        play(true, 30_000)
        play(false, 31_000)
        // Half a second on while paused counts as drift, not a seek, so nothing is sent. The jump
        // to 90 s is sent as a seek.
        play(false, 31_500) // not a seek: 0.5 s
        play(false, 90_000)
        val got = ArrayList<JSONObject>()
        // Each poll of syncs() returns only new messages, so results are collected across polls
        // until three arrive.
        until("three syncs") { got.addAll(web.syncs()); got.size >= 3 }
        // The play is sent with paused false; the pause and the seek, made while paused, carry
        // true.
        assertEquals(listOf("play" to false, "pause" to true, "seek" to true), got.map { it.getString("action") to it.getBoolean("paused") })
        assertEquals(listOf(30.0, 31.0, 90.0), got.map { it.getDouble("time") })
    }

    @Test
    fun theRoomDrivesThePlayer() {
        val web = Member(room)
        val other = Member(room)
        start()
        fun sync(action: String, time: Double, paused: Boolean) =
            web.send("sync", JSONObject().put("action", action).put("time", time).put("paused", paused).put("ts", System.currentTimeMillis()))
        // The answer to the phone's own question on joining, once.
        sync("state", 200.0, true)
        commands("seek 200000")
        sync("state", 300.0, true)
        // The player still reports 30 s, so 30.5 s is within the drift: play is sent without a
        // seek.
        sync("play", 30.5, false) // within the drift: no seek
        commands("seek 200000", "play")
        // A seek is applied every time, converted to milliseconds.
        sync("seek", 120.0, true)
        commands("seek 200000", "play", "seek 120000")

        web.send("syncreq", JSONObject())
        // The phone answers a syncreq with a state message at its player's 30 s.
        until("state reply") { web.syncs().any { it.getString("action") == "state" && it.getDouble("time") == 30.0 } }
        // other saw only web's two state messages, so the phone's state reply did not reach it.
        assertEquals(listOf(web.id, web.id), other.syncs().filter { it.getString("action") == "state" }.map { it.getString("frm") })

        // Cleared so the countdown checks start from an empty list.
        StreamingAppControls.commands.clear()
        play(true, 30_000)
        // A countdown 20 s ahead is ignored. The one 3 s ahead first pauses the playing player.
        web.send("countdown", JSONObject().put("at", System.currentTimeMillis() + 20_000)) // too far ahead
        web.send("countdown", JSONObject().put("at", System.currentTimeMillis() + 3_000))
        commands("pause")
        // Once the player reports paused, play follows as the countdown runs out.
        play(false, 30_000)
        commands("pause", "play")
    }

    @Test
    fun stopAndTheNotificationsStopSyncLeaveTheRoom() {
        val web = Member(room)
        start()
        page.resolved("PlayerSync", "stop")
        // The web member sees the room shrink to itself alone once the phone leaves.
        until("left") { web.poll().getJSONArray("peers").length() == 1 }
        assertNull(notification)
        start()
        until("notification") { notification != null }
        // The single Stop sync action leaves the room and removes the notification, as the stop
        // call does.
        notification!!.actions.single().actionIntent.send()
        until("left") { web.poll().getJSONArray("peers").length() == 1 && notification == null }
    }

    @Test
    fun aNewProcessResumesSyncWhenTheListenerConnects() {
        // Saves settings with on = true, as an earlier run would leave them. commit writes them
        // before the service is built.
        app.getSharedPreferences("player_sync", 0).edit().putBoolean("on", true).putString("api", api)
            .putString("room", room).putString("name", "Phone").putString("watch", "").commit()
        // Only the listener connection is run here; no page call starts sync.
        Robolectric.buildService(PlayerSyncService::class.java).create().get().onListenerConnected()
        until("resumed") { PlayerSync.connected }
    }
}
