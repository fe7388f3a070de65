/*
 * Runs a foreground service that keeps an ongoing call notification, built from the call state
 * held in companion fields. Callers set those fields and then call update(). If the service is
 * already running under the same foreground types, update() only reposts the notification;
 * otherwise it sends an update intent, and onStartCommand calls startForeground with newly
 * computed types, retrying with media playback if refused. The notification's Mute and Leave
 * buttons come back as start intents and are forwarded through onAction. stop(), Leave and
 * removing the task all end the service, and onDestroy clears the shared state.
 */
package com.zenvera.streamkon

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat

/**
 * System call presence for STREAMKON voice/video rooms.
 *
 * A foreground service whose notification and foreground service
 * types follow the current call state (room, mic, mute, camera, peers).
 */
class CallService : Service() {

    companion object {
        private const val TAG = "StreamkonCall"
        private const val CHANNEL = "streamkon_call_v2"
        const val NOTIF_ID = 4301
        const val ACTION_UPDATE = "com.zenvera.streamkon.call.UPDATE"
        const val ACTION_MUTE = "com.zenvera.streamkon.call.MUTE"
        const val ACTION_LEAVE = "com.zenvera.streamkon.call.LEAVE"

        @Volatile var instance: CallService? = null
        @Volatile var running = false
        /**
         * Receives "mute" or "leave" from the notification buttons; while null, those taps are
         * dropped.
         */
        @Volatile var onAction: ((String) -> Unit)? = null
        @Volatile var room = ""
        @Volatile var mic = false
        @Volatile var muted = false
        @Volatile var cam = false
        @Volatile var peers = 0
        /**
         * Foreground types that the last successful startForeground accepted; update() compares
         * this with wantedTypes to decide between reposting and restarting.
         */
        @Volatile var types = 0

        /**
         * Example: on API 30 with mic=true, cam=false and RECORD_AUDIO granted, the result is
         * MICROPHONE. On API 29 mic and camera are never counted, so the result is MEDIA_PLAYBACK.
         * Below API 29 it is 0.
         */
        fun wantedTypes(ctx: Context): Int {
            fun ok(p: String) =
                ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
            val queryable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            var t = 0
            if (queryable) {
                // Only claim mic/camera types whose permission is granted.
                if (mic && ok(Manifest.permission.RECORD_AUDIO)) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                if (cam && ok(Manifest.permission.CAMERA)) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
            // On Android 10+ fall back to mediaPlayback when no other type applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && t == 0) {
                t = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            }
            return t
        }

        fun update(ctx: Context) {
            val live = instance
            // A mute toggle keeps the same types, so it takes this cheap path. Turning the camera
            // on changes the types and forces a restart.
            if (running && live != null && wantedTypes(ctx) == types) {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
                nm.notify(NOTIF_ID, live.build())
                return
            }
            // (Re)start the service so it can take the new foreground types.
            val i = Intent(ctx, CallService::class.java).setAction(ACTION_UPDATE)
            // On O+, the service must call startForeground soon after startForegroundService,
            // which onStartCommand does. If the start is refused, the update is only logged, but
            // the companion fields already hold the new state.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
                else ctx.startService(i)
            } catch (e: Exception) {
                Log.w(TAG, "cannot start call service now: ${e.message}")
            }
        }

        fun stop(ctx: Context) {
            // Cleared before stopService so that an update() arriving meanwhile does not repost to
            // a dying service.
            running = false
            ctx.stopService(Intent(ctx, CallService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Button intents return before startForeground, so they leave instance, types and running
        // untouched.
        when (intent?.action) {
            ACTION_MUTE -> {
                onAction?.invoke("mute")
                return START_NOT_STICKY
            }
            ACTION_LEAVE -> {
                onAction?.invoke("leave")
                stop(this)
                return START_NOT_STICKY
            }
        }

        // Lets update() repost through this instance's build() without restarting.
        instance = this
        val want = wantedTypes(this)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, build(), want)
            } else {
                startForeground(NOTIF_ID, build())
            }
            // Recorded only after startForeground succeeds, so a refused type is never remembered.
            types = want
        } catch (e: Exception) {
            Log.w(TAG, "foreground type $want refused: ${e.message}")
            // Second attempt claims media playback on Q+, or no type below Q.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIF_ID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                    types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                } else {
                    startForeground(NOTIF_ID, build())
                    types = 0
                }
            } catch (e2: Exception) {
                // Do not show a foreground promise we failed to keep.
                Log.w(TAG, "foreground refused: ${e2.message}")
                // Stops without setting running, so the next update() tries a full start again.
                stopSelf()
                return START_NOT_STICKY
            }
        }
        running = true
        Log.i(TAG, "call service room=$room mic=$mic muted=$muted cam=$cam peers=$peers types=$types")
        return START_NOT_STICKY
    }

    /**
     * Swiping the app away from recents ends the call service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        stop(this)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        running = false
        instance = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    internal fun build(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created only once; the older channel id is deleted so that only this channel
            // remains.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.deleteNotificationChannel("streamkon_call")
                nm.createNotificationChannel(NotificationChannel(
                    CHANNEL,
                    "Voice and video call",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    setSound(null, null)
                    enableVibration(false)
                    setShowBadge(false)
                })
            }
        }
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val content = PendingIntent.getActivity(
            this, 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Request codes 1 and 2 keep the mute and leave PendingIntents apart.
        fun action(a: String, code: Int) = PendingIntent.getService(
            this, code,
            Intent(this, CallService::class.java).setAction(a),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Example: cam=true, mic=true, muted=true gives "Video on · mic muted". With cam and mic
        // both false, the text is "Listening".
        val state = when {
            cam && mic && !muted -> "Video and voice on"
            cam -> "Video on · mic muted"
            mic && !muted -> "Voice on"
            mic -> "Mic muted"
            else -> "Listening"
        }
        // Example: peers=0 gives "0 other people".
        val participants = if (peers == 1) "1 other person" else "$peers other people"
        val me = Person.Builder().setName("STREAMKON · room $room").setImportant(true).build()
        val b = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_streamkon)
            .setContentTitle("STREAMKON · room $room")
            .setContentText("$state · $participants · tap to go back")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(content)
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(me, action(ACTION_LEAVE, 2)))
        // The mute button appears only while the mic is in use, and its label flips with muted.
        if (mic) b.addAction(0, if (muted) "Unmute" else "Mute", action(ACTION_MUTE, 1))
        return b.build()
    }
}
