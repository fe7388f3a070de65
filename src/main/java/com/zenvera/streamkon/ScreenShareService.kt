/*
 * Keeps screen sharing alive as a foreground service with an ongoing notification. Calling start
 * launches it. onStartCommand then creates the channel, builds a notification whose tap reopens
 * the app's launch screen, enters the foreground and fires the one-shot onForeground hook. A
 * caller can set that hook before start to learn when the service is in the foreground. Calling
 * stop ends the service, and onDestroy removes the notification.
 */
package com.zenvera.streamkon

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * A foreground service of type `mediaProjection` that keeps screen sharing
 * running and shows an ongoing notification while it does.
 */
class ScreenShareService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeating this on every start is harmless, because creating a channel with an
            // existing id does not add a second channel.
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "Screen sharing", NotificationManager.IMPORTANCE_LOW),
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across starts, and
        // newer Android versions require FLAG_IMMUTABLE.
        val open = PendingIntent.getActivity(
            this,
            0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_streamkon)
            .setContentTitle("STREAMKON is sharing your screen")
            .setContentText("Tap to go back to your room")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the mediaProjection type must be named here. The fixed id 1 means a
            // repeated start replaces the notification instead of adding one.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(1, notification)
        }
        // Foreground is now live; fire the one-shot callback.
        onForeground?.invoke()
        // Clearing the hook means a second onStartCommand from another start call does not fire it
        // again.
        onForeground = null
        // If the system kills the service, it is not recreated.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "streamkon_share"

        /** Invoked once the foreground service is live. Cleared after firing to
         *  avoid re-triggering. */
        @Volatile
        var onForeground: (() -> Unit)? = null

        fun start(ctx: Context) {
            val i = Intent(ctx, ScreenShareService::class.java)
            // From O on, startForegroundService requires the service to call startForeground
            // promptly, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
            else ctx.startService(i)
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ScreenShareService::class.java))
        }
    }
}
