package com.zenvera.streamkon

import android.service.notification.NotificationListenerService

/**
 * Notification-listener service used by [PlayerSync]. The user must grant
 * notification access before bridging works.
 */
class PlayerSyncService : NotificationListenerService() {

    /**
     * Called by the system whenever the listener binds, so bridging resumes without a new start
     * call.
     */
    override fun onListenerConnected() {
        // Resume bridging once the listener is connected.
        PlayerSync.resume(this)
    }
}
