package com.zenvera.streamkon

import android.content.ComponentName
import android.content.Intent
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Exposed to the web layer under the name "PlayerSync", so JS calls status, openAccess, start and
 * stop on that name.
 */
@CapacitorPlugin(name = "PlayerSync")
class PlayerSyncPlugin : Plugin() {

    /**
     * Runs once when the plugin loads, so PlayerSync is set up before any JS call reaches it.
     */
    override fun load() {
        PlayerSync.init(context)
    }

    /** Resolves with the current PlayerSync status. */
    @PluginMethod
    fun status(call: PluginCall) {
        call.resolve(JSObject.fromJSONObject(PlayerSync.status(context)))
    }

    /** Open the system "Notification access" settings so the user can enable the
     *  listener. Use the per-app screen on Android 11+, the main list otherwise. */
    @PluginMethod
    fun openAccess(call: PluginCall) {
        val cn = ComponentName(context, PlayerSyncService::class.java)
        val perApp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", cn.flattenToString())
        else null
        val fallback = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
        try {
            // If the per-app screen cannot be opened, the general listener list is tried instead.
            activity.startActivity((perApp ?: fallback).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            activity.startActivity(fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        call.resolve()
    }

    /** Start bridging the player to the room. Options: api, room, name, watch. */
    @PluginMethod
    fun start(call: PluginCall) {
        val api = call.getString("api") ?: ""
        val room = call.getString("room") ?: ""
        // The api must be https, and the room must be 3 to 32 letters, digits, "_" or "-". For
        // example, "room_1" passes and "ab" is rejected.
        if (!api.startsWith("https://") || !room.matches(Regex("[A-Za-z0-9_-]{3,32}"))) {
            call.reject("bad api or room")
            return
        }
        // Only an https watch URL of at most 600 characters is passed on.
        val watch = call.getString("watch") ?: ""
        val safeWatch = if (watch.startsWith("https://") && watch.length <= 600) watch else ""
        // A missing name becomes "Phone". A watch URL that fails the check is sent as "" and does
        // not cause a rejection.
        PlayerSync.start(context, api, room, call.getString("name") ?: "Phone", safeWatch)
        call.resolve(JSObject.fromJSONObject(PlayerSync.status(context)))
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        PlayerSync.stop()
        call.resolve()
    }
}
