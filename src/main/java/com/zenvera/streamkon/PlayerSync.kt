package com.zenvera.streamkon

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Joins a STREAMKON room from the phone and keeps the media session of the
 * local streaming app (Netflix, Prime Video, ...) in play / pause / seek
 * sync with the room; anything the local viewer does is sent to the room.
 *
 * Media sessions are read through the notification-listener component
 * [PlayerSyncService], so sync needs notification access.
 */
object PlayerSync {

    // ---- state -----------------------------------------------------------

    @Volatile var running = false
        private set
    @Volatile var connected = false
        private set
    @Volatile var peers = 0
        private set
    @Volatile var lastError = ""
        private set

    private const val SUPPRESS_MS = 2500L
    private const val SEEK_JUMP_S = 2.5
    private const val DRIFT_S = 1.5
    private const val POLL_MS = 700L

    const val ACTION_STOP = "com.zenvera.streamkon.PLAYER_SYNC_STOP"
    private const val CHANNEL = "player_sync"
    private const val NOTIF_ID = 4201

    private const val TAG = "StreamkonSync"

    // ---- session ---------------------------------------------------------

    private var app: Context? = null
    private var api = ""
    private var room = ""
    private var name = ""
    private var watch = ""
    private var id: String? = null
    private var token: String? = null
    private var last = 0L
    private var gen = 0

    private val main = Handler(Looper.getMainLooper())
    private val pollIo: ExecutorService = Executors.newSingleThreadExecutor()
    private val sendIo: ExecutorService = Executors.newSingleThreadExecutor()

    private var controller: MediaController? = null
    private var listening = false
    private var receiver: BroadcastReceiver? = null
    private var settleUntil = 0L
    /** Paused-state we last drove the player to, for [reconcile]. */
    private var targetPaused: Boolean? = null
    /** Last play/pause/seek sent or applied — a state reply asked for
     *  before it is ignored. */
    private var lastActionAt = 0L
    private var askedAt = 0L

    // ---- watch-URL host → the app that plays it --------------------------

    private val PACKAGES = mapOf(
        "netflix.com" to "com.netflix.mediaclient",
        "primevideo.com" to "com.amazon.avod.thirdpartyclient",
        "hotstar.com" to "in.startv.hotstar",
        "jiohotstar.com" to "in.startv.hotstar",
        "disneyplus.com" to "com.disney.disneyplus",
        "youtube.com" to "com.google.android.youtube",
        "youtu.be" to "com.google.android.youtube",
    )
    private val LABELS = mapOf(
        "com.netflix.mediaclient" to "Netflix app",
        "com.amazon.avod.thirdpartyclient" to "Prime Video app",
        "in.startv.hotstar" to "Hotstar app",
        "com.disney.disneyplus" to "Disney+ app",
        "com.google.android.youtube" to "YouTube app",
        "com.android.chrome" to "Chrome",
    )
    /** The app we'd like to control, derived from the watch URL — but we
     *  never REFUSE another: the phone can have several streaming apps
     *  open and what's playing is whatever is playing. */
    private var preferred = ""

    // ---- public API ------------------------------------------------------

    fun init(ctx: Context) {
        if (app == null) app = ctx.applicationContext
    }

    fun hasAccess(ctx: Context): Boolean {
        val flat = Settings.Secure.getString(
            ctx.contentResolver, "enabled_notification_listeners") ?: return false
        val cn = ComponentName(ctx, PlayerSyncService::class.java)
        // The setting holds flattened component names separated by ':'.
        return flat.split(':').any { ComponentName.unflattenFromString(it) == cn }
    }

    fun start(ctx: Context, api: String, room: String, name: String, watch: String) {
        init(ctx)
        // Session fields are only changed on the main thread. The executors just carry the HTTP
        // calls and post results back.
        main.post {
            stopInternal(leave = true)
            this.api = api
            this.room = room
            // The name is capped at 28 characters. A blank name becomes "Phone".
            this.name = name.take(28).ifBlank { "Phone" }
            this.watch = watch
            // Empty when the host isn't known, and no package matches an empty name.
            preferred = siteOf(watch)?.let { PACKAGES[it] } ?: ""
            app!!.getSharedPreferences("player_sync", Context.MODE_PRIVATE).edit()
                .putBoolean("on", true)
                .putString("api", api)
                .putString("room", room)
                .putString("name", this.name)
                .putString("watch", watch)
                .apply()
            running = true
            // A second bump after stopInternal's, so this session's loop has a generation of its
            // own that no earlier callback shares.
            gen++
            registerStop()
            loop(gen)
            scanSessions()
            notifyStatus()
        }
    }

    fun stop() {
        main.post {
            stopInternal(leave = true)
            app!!.getSharedPreferences("player_sync", Context.MODE_PRIVATE).edit()
                .putBoolean("on", false).apply()
        }
    }

    /** Bring it back after the process was restarted if the user left
     *  it on. */
    fun resume(ctx: Context) {
        init(ctx)
        val p = app!!.getSharedPreferences("player_sync", Context.MODE_PRIVATE)
        // Does nothing if already running or if the user turned sync off.
        if (running || !p.getBoolean("on", false)) return
        start(ctx,
            p.getString("api", "")!!, p.getString("room", "")!!,
            p.getString("name", "")!!, p.getString("watch", "")!!)
    }

    // ---- teardown --------------------------------------------------------

    private fun stopInternal(leave: Boolean) {
        // Bumping the generation first makes every poll callback already in flight see a mismatch
        // and stop, so a stopped session never handles a late reply.
        gen++
        val myId = id
        val myRoom = room
        val myToken = token
        // The leave goes to this session's server, even when a restart replaces the address first.
        val myApi = api
        if (leave && myId != null) {
            // Fire-and-forget — telling the room we're gone shouldn't
            // wait on the network.
            sendIo.execute {
                // A failed leave is ignored.
                runCatching {
                    http(JSONObject().put("a", "leave").put("room", myRoom)
                        .put("id", myId).put("token", myToken), myApi)
                }
            }
        }
        running = false
        id = null; token = null; last = 0; peers = 0
        connected = false
        // Cleared so the next notifyStatus posts again instead of matching the old text.
        lastText = ""
        setController(null)
        receiver?.let { runCatching { app!!.unregisterReceiver(it) } }
        receiver = null
        app?.let { (it.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID) }
    }

    // ---- the "stop from the notification" button -------------------------

    private fun registerStop() {
        val r = object : BroadcastReceiver() { override fun onReceive(c: Context?, i: Intent?) = stop() }
        // From API 33 a receiver must say whether other apps may reach it; this one only takes
        // this app's own broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app!!.registerReceiver(r, IntentFilter(ACTION_STOP), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            app!!.registerReceiver(r, IntentFilter(ACTION_STOP))
        }
        receiver = r
    }

    // ---- what the settings card shows -----------------------------------

    @Throws(JSONException::class)
    fun status(ctx: Context): JSONObject {
        val c = controller
        val st = c?.playbackState
        return JSONObject()
            .put("access", hasAccess(ctx))
            .put("running", running)
            .put("connected", connected)
            .put("peers", peers)
            .put("room", room)
            .put("error", lastError)
            .put("player", c?.packageName ?: "")
            .put("playerLabel", if (c == null) "" else label(c))
            .put("title", c?.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: "")
            .put("playing", st?.state == PlaybackState.STATE_PLAYING)
            .put("time", if (st == null) 0.0 else pos(st))
    }

    private fun label(c: MediaController): String =
        LABELS[c.packageName] ?: try {
            val pm: PackageManager = app!!.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(c.packageName, 0)).toString()
        } catch (e: Exception) { c.packageName }

    private fun siteOf(u: String): String? = try {
        val h = URL(u).host.lowercase().removePrefix("www.")
        // Matches the domain or any subdomain. "m.netflix.com" matches "netflix.com";
        // "xnetflix.com" does not, because a dot is required.
        PACKAGES.keys.firstOrNull { h == it || h.endsWith(".$it") }
    } catch (e: Exception) { null }

    // ---- bind to a player session ----------------------------------------

    /** Picks the preferred app's session, else a playing one, else the
     *  current one, else any. */
    private fun scanSessions() {
        if (!running) return
        val a = app!!
        if (!hasAccess(a)) { lastError = "notification access is off"; setController(null); return }
        val msm = a.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        val ns = ComponentName(a, PlayerSyncService::class.java)
        val active = try {
            if (!listening) {
                msm.addOnActiveSessionsChangedListener(sessionsListener, ns, main)
                listening = true
            }
            msm.getActiveSessions(ns)
        } catch (e: SecurityException) {
            lastError = "notification access is off"; emptyList()
        }
        // Sessions of this app itself are never picked.
        val mine = active.filter { it.packageName != a.packageName }
        val pick = mine.firstOrNull { it.packageName == preferred }
            ?: mine.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: controller?.let { c -> mine.firstOrNull { it.sessionToken == c.sessionToken } }
            ?: mine.firstOrNull()
        // Comparing session tokens keeps the same session from being unregistered and registered
        // again on every scan.
        if (pick?.sessionToken != controller?.sessionToken) setController(pick)
    }

    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { scanSessions() }

    private val callback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) { state?.let { onLocal(it) } }
        override fun onSessionDestroyed() { setController(null); scanSessions() }
    }

    private fun setController(c: MediaController?) {
        controller?.unregisterCallback(callback)
        controller = c
        // Cleared so the new player's first state is only a baseline and is never sent to the room
        // as a change.
        observedPlaying = null
        if (c != null) {
            c.registerCallback(callback, main)
            c.playbackState?.let { observe(it) }
            Log.i(TAG, "player: ${c.packageName}")
            // A freshly bound player gets whatever the room is doing.
            if (id != null) askState()
        }
        notifyStatus()
    }

    // ---- a player's position is live, not a number -----------------------
    //
    // PlaybackState.position is the position AT lastPositionUpdateTime;
    // to know where it is NOW, advance it by the time since, times the
    // rate — but only while playing (a paused player's position is
    // exactly where it stopped).

    private fun pos(ps: PlaybackState): Double {
        val base = ps.position.toDouble()
        // Example: position 10000 ms, updated 2000 ms ago, speed 1.0, gives 12.0 s. Paused, or
        // with no update time, it stays at 10.0 s.
        val live = if (ps.state == PlaybackState.STATE_PLAYING && ps.lastPositionUpdateTime > 0)
            base + (SystemClock.elapsedRealtime() - ps.lastPositionUpdateTime) * ps.playbackSpeed
        else base
        return maxOf(0.0, live / 1000.0)
    }

    private fun isPlaying(ps: PlaybackState): Boolean? = when (ps.state) {
        PlaybackState.STATE_PLAYING -> true
        PlaybackState.STATE_PAUSED, PlaybackState.STATE_STOPPED -> false
        // Buffering / fast-forward / skipping etc. are neither.
        else -> null
    }

    private var observedPlaying: Boolean? = null
    private var observedPos = 0.0
    private var observedAt = 0L

    private fun observe(ps: PlaybackState) {
        isPlaying(ps)?.let { observedPlaying = it }
        observedPos = pos(ps)
        observedAt = SystemClock.elapsedRealtime()
    }

    private fun onLocal(ps: PlaybackState) {
        val now = isPlaying(ps)
        val wasPlaying = observedPlaying
        // Where the player should be if nothing but time passed since the last observation.
        // Example: 30.0 s observed 4 s ago while playing gives 34.0; a reading of 34.2 is normal,
        // and 40.0 counts as a seek.
        val expected = observedPos + if (wasPlaying == true)
            (SystemClock.elapsedRealtime() - observedAt) / 1000.0 else 0.0
        val t = pos(ps)
        observe(ps)
        // With no known earlier play state, this state only sets the baseline. Nothing is sent
        // before the room is joined either.
        if (id == null || wasPlaying == null) return

        val kind = when {
            // A transitional state (now == null) never counts as play or pause, but it can still
            // count as a seek.
            now != null && now != wasPlaying -> if (now) "play" else "pause"
            abs(t - expected) > SEEK_JUMP_S -> "seek"
            else -> return   // no state change and no jump
        }
        val stamp = SystemClock.elapsedRealtime()
        // Changes while the player settles after a room command are the
        // command's own echo, not the viewer's.
        if (stamp < settleUntil) {
            Log.i(TAG, "local $kind at $t (player settling after a room command, ignored)")
            return
        }
        Log.i(TAG, "local $kind at $t → room")
        // Marks this as our latest action, so a state reply asked for earlier is dropped.
        lastActionAt = stamp
        sendSync(body = state(kind))
        notifyStatus()
    }

    // ---- sync traffic ----------------------------------------------------
    //
    // A play/pause/seek applies the state directly; `tick` is ignored; a
    // `state` only counts as the answer to our own syncreq.

    private fun state(action: String): JSONObject {
        val ps = controller?.playbackState
        // A player mid-transition can't tell us; fall back to the last
        // known state.
        val playing = ps?.let { isPlaying(it) } ?: observedPlaying ?: false
        return JSONObject()
            .put("action", action)
            .put("time", ps?.let { pos(it) } ?: observedPos)
            .put("paused", !playing)
            .put("ts", (System.currentTimeMillis() + clockOffset).toLong())
            .put("site", controller?.let { label(it) } ?: "phone")
            .also { if (watch.isNotEmpty()) it.put("watch", watch) }
    }

    private fun apply(b: JSONObject) {
        val c = controller ?: return
        if (!b.has("time")) return   // nothing to apply
        val ps = c.playbackState ?: return
        val targetPause = b.optBoolean("paused", false)
        var targetT = b.optDouble("time", 0.0)
        // A playing state has moved on since it was sent: catch up by
        // the delivery time, capped at 10 s.
        if (!targetPause && b.has("ts")) {
            // ts is in server-clock ms, so the local clock is shifted by clockOffset first.
            // Example: sent 2.0 s ago at 100.0 s means a target of 102.0 s. A negative age adds
            // nothing and more than 10 s adds 10.
            val aged = (System.currentTimeMillis() + clockOffset - b.optDouble("ts")) / 1000.0
            targetT += minOf(10.0, maxOf(0.0, aged))
        }
        val ctrl = c.transportControls
        val at = pos(ps)
        Log.i(TAG, "apply: at $at playing=${isPlaying(ps)} → target $targetT paused=$targetPause")
        // Example: the player at 40.0 s and a target of 41.2 s differ by 1.2 s, which is within
        // 1.5, so no seek; a target of 42.0 s would seek.
        val off = abs(at - targetT) > DRIFT_S
        val cur = isPlaying(ps) ?: observedPlaying ?: false
        // targetPause == cur means the play state differs from the target.
        if (!off && targetPause != cur) return

        settle(targetPause)
        // Seconds become milliseconds, and a negative target is clamped to 0.
        if (off) ctrl.seekTo((maxOf(0.0, targetT) * 1000).toLong())
        when {
            targetPause && cur -> ctrl.pause()
            !targetPause && !cur -> ctrl.play()
        }
        // The baseline is set to the target, so the player's own state changes toward it don't
        // look like a local seek.
        observedPos = targetT
        observedAt = SystemClock.elapsedRealtime()
        observedPlaying = !targetPause
    }

    /** Ignores local changes for [SUPPRESS_MS] after a room command and
     *  then lets [reconcile] check where the player actually ended up
     *  against [want]. */
    private fun settle(want: Boolean) {
        settleUntil = SystemClock.elapsedRealtime() + SUPPRESS_MS
        targetPaused = want
        // Only the latest room command gets reconciled.
        main.removeCallbacks(reconcile)
        // Runs 150 ms after the suppression window ends, so the check sees the state after the
        // command's echoes.
        main.postDelayed(reconcile, SUPPRESS_MS + 150)
    }

    private val reconcile: Runnable = Runnable {
        val c = controller ?: return@Runnable
        val ps = c.playbackState ?: return@Runnable
        val want = targetPaused ?: return@Runnable
        // Consumed here, so each command is checked at most once. A player still transitioning is
        // not checked again.
        targetPaused = null
        val playing = isPlaying(ps) ?: return@Runnable   // still transitioning: let it
        // The position baseline is only reset when the play state changed, so onLocal's expected
        // position stays continuous.
        if (playing != observedPlaying) {
            observedPos = pos(ps)
            observedAt = SystemClock.elapsedRealtime()
        }
        observedPlaying = playing
        // want is a paused flag, so a mismatch means the player is in the opposite state.
        if (!playing != want) {
            // It settled opposite to the command; tell the room where
            // the player actually ended up.
            Log.i(TAG, "player ended ${if (playing) "playing" else "paused"} after a room command → room")
            lastActionAt = SystemClock.elapsedRealtime()
            sendSync(body = state(if (playing) "play" else "pause"))
        }
    }

    // ---- a countdown armed from another device ---------------------------
    //
    // Pause now (if playing) and start playing when the countdown ends.

    private fun countdown(b: JSONObject) {
        // at is in server-clock ms. Example: at = server now + 3000 gives a 3000 ms delay. Outside
        // 0 to 15000 ms the countdown is ignored.
        val delay = (b.optDouble("at", 0.0) - (System.currentTimeMillis() + clockOffset)).toLong()
        val c = controller ?: return
        if (delay < 0 || delay > 15_000) return
        main.removeCallbacks(countdownRun)
        // Counts as an action, so an older state reply is ignored.
        lastActionAt = SystemClock.elapsedRealtime()
        if (c.playbackState?.let { isPlaying(it) } == true) {
            settle(true)
            c.transportControls.pause()
            observedPlaying = false
        }
        main.postDelayed(countdownRun, delay)
    }

    private val countdownRun = Runnable {
        val c = controller ?: return@Runnable
        // An unknown or transitional state is treated as not playing, so play is sent.
        val playing = c.playbackState?.let { isPlaying(it) } ?: false
        if (!playing) {
            settle(false)
            c.transportControls.play()
            observedPlaying = true
            // Tell the room we're playing.
            sendSync(body = state("play").put("paused", false))
        }
    }

    private fun askState() {
        askedAt = SystemClock.elapsedRealtime()
        sendSync(null, null, "syncreq")
    }

    // ---- transport -------------------------------------------------------

    @Volatile private var clockOffset = 0.0   // server clock - local clock (ms)

    @Throws(IOException::class, JSONException::class)
    private fun http(body: JSONObject, url: String): JSONObject {
        val t0 = System.currentTimeMillis()
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 8000; readTimeout = 10000
            setRequestProperty("Content-Type", "text/plain;charset=UTF-8")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // Error responses are read as JSON too, so a server error comes back through the
            // "error" field.
            val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
            val text = stream.bufferedReader().use { it.readText() }
            val res = JSONObject(text)
            // Server clock against the round trip's midpoint, smoothed.
            if (res.has("now")) {
                // Example: sent at t0 = 1000 and answered at 1200 gives a midpoint of 1100. A
                // server "now" of 5100 gives an offset of 4000. Later samples move the offset 20%
                // of the way toward each new value.
                val now = t0 + (System.currentTimeMillis() - t0) / 2.0
                val off = res.getDouble("now") - now
                synchronized(this) { clockOffset = if (clockOffset == 0.0) off else clockOffset * 0.8 + off * 0.2 }
            }
            return res
        } finally { conn.disconnect() }
    }

    private fun sendSync(to: String? = null, body: JSONObject? = null, type: String = "sync") {
        val myId = id ?: return
        val myApi = api
        val payload = JSONObject()
            .put("a", "send").put("room", room).put("id", myId).put("token", token)
            .put("type", type).put("to", to ?: JSONObject.NULL)
            .put("body", body ?: JSONObject())
        sendIo.execute {
            val res = runCatching { http(payload, myApi) }.getOrNull()
            // Room rebuilt under us — don't keep sending into the void.
            if (res?.optString("error") == "not_joined") main.post { if (id == myId) id = null }
        }
    }

    private var lastTick = 0L

    private fun loop(myGen: Int) {
        // Each scheduled loop carries its generation. After a stop or restart it ends here.
        if (myGen != gen || !running) return
        val startedAt = SystemClock.elapsedRealtime()
        val myApi = api
        val joining = id == null
        val req = if (joining) JSONObject().put("a", "join").put("room", room)
                                  .put("name", name).put("kind", "ext")
        else JSONObject().put("a", "poll").put("room", room).put("id", id)
                                  .put("token", token).put("since", last)
        pollIo.execute {
            val res = runCatching { http(req, myApi) }
            main.post {
                // The generation moved on while this request was out. A join that still succeeded
                // got an id nobody will use, so that id is told to leave.
                if (myGen != gen) {
                    // A join that finished after we stopped: leave the
                    // room it joined again.
                    res.getOrNull()?.let { j ->
                        if (joining && j.has("id")) sendIo.execute {
                            runCatching { http(JSONObject().put("a", "leave").put("room", req.optString("room"))
                                .put("id", j.getString("id")).put("token", j.getString("token")), myApi) }
                        }
                    }
                    return@post
                }
                res.onSuccess { handle(it, joining) }
                   .onFailure { connected = false; lastError = it.message ?: "offline" }
                // Every 5 s: rebind if no player appeared, and send a tick.
                if (SystemClock.elapsedRealtime() - lastTick > 5000) {
                    lastTick = SystemClock.elapsedRealtime()
                    if (controller == null) scanSessions()
                    if (id != null && controller != null) sendSync(body = state("tick"))
                }
                notifyStatus()
                val waited = SystemClock.elapsedRealtime() - startedAt
                // Aims for one poll per POLL_MS from the start of the request. Example: a 250 ms
                // request waits 450 ms more; a 900 ms one waits the 100 ms floor.
                main.postDelayed({ loop(myGen) }, maxOf(100, POLL_MS - waited))
            }
        }
    }

    private fun handle(j: JSONObject, joining: Boolean) {
        val error = j.optString("error")
        // With id cleared, the next loop joins again.
        if (error == "not_joined") { id = null; return }   // re-join next loop
        if (error.isNotEmpty()) { connected = false; lastError = error; return }

        if (joining) {
            id = j.getString("id"); token = j.getString("token")
            last = j.optLong("last")
            // A fresh member asks the room for its current state right away.
            askState()
        } else {
            val msgs = j.optJSONArray("msgs") ?: JSONArray()
            for (i in 0 until msgs.length()) {
                runCatching { onMsg(msgs.getJSONObject(i)) }
                    .onFailure { Log.w(TAG, "msg", it) }
            }
            // If the reply has no "last", the previous cursor is kept, so messages are not fetched
            // again.
            last = j.optLong("last", last)
        }
        // If the reply has no peer list, the last known count stays.
        peers = j.optJSONArray("peers")?.length() ?: peers
        connected = true; lastError = ""
    }

    private fun onMsg(m: JSONObject) {
        val type = m.optString("type")
        val body = m.optJSONObject("body") ?: JSONObject()
        Log.i(TAG, "room → $type ${body.optString("action")} t=${body.optDouble("time", -1.0)} paused=${body.optBoolean("paused")}")
        when (type) {
            "sync" -> when (body.optString("action")) {
                "tick" -> Unit
                "state" -> {
                    // A state reply only counts if we asked for it since
                    // our last action, and within 10 s.
                    val now = SystemClock.elapsedRealtime()
                    // Only a reply to our own syncreq is applied. Any play, pause or seek since
                    // asking, or more than 10 s of waiting, makes the reply stale. Clearing
                    // askedAt lets one reply through per request.
                    if (askedAt == 0L || lastActionAt > askedAt || now - askedAt > 10_000) return
                    askedAt = 0; apply(body)
                }
                else -> { lastActionAt = SystemClock.elapsedRealtime(); apply(body) }
            }
            "countdown" -> countdown(body)
            "syncreq" -> controller?.let {
                // Answer the asker only.
                sendSync(m.optString("frm"), state("state"))
            }
        }
    }

    // ---- status notification ---------------------------------------------

    private var lastText = ""

    private fun notifyStatus() {
        if (!running) return
        val a = app ?: return
        val c = controller
        val text = when {
            !hasAccess(a) -> "Turn on notification access for STREAMKON to sync"
            !connected -> if (lastError.isNotEmpty()) "Offline · $lastError" else "Connecting…"
            c == null -> "Start the video in your streaming app · $peers in room"
            else -> "Synced with ${label(c)} · $peers in room"
        }
        // The notification is only posted again when its text changes.
        if (text == lastText) return
        lastText = text
        val nm = a.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(NotificationChannel(
                CHANNEL, "Player sync", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(a, 0,
            Intent(a, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        // Request codes 0 and 1 keep the two PendingIntents apart. setPackage limits the stop
        // broadcast to this app.
        val stop = PendingIntent.getBroadcast(a, 1,
            Intent(ACTION_STOP).setPackage(a.packageName),
            PendingIntent.FLAG_IMMUTABLE)
        val n: Notification = NotificationCompat.Builder(a, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_streamkon)
            .setContentTitle("STREAMKON · room $room")
            .setContentText(text)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(0, "Stop sync", stop)
            .build()
        runCatching { nm.notify(NOTIF_ID, n) }
    }
}
