package com.zenvera.streamkon

import android.app.PictureInPictureParams
import android.os.Build
import android.util.Rational
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * JS-side control of the call foreground service: the page updates it
 * with the call state and stops it on leave. Also serves as the event
 * bridge for Picture-in-Picture, hardware Back and notification actions.
 */
@CapacitorPlugin(name = "Call")
class CallPlugin : Plugin() {

    companion object {
        @Volatile var instance: CallPlugin? = null
        // Last PiP wish from JS + the shape it's in.
        @Volatile var pipWanted = false
        /**
         * Default 3:4 matches the defaults of setPip and the reset in stop.
         */
        @Volatile var pipAspect = Rational(3, 4)

        /** The call's current PiP shape as Android sees it. Auto-enter
         *  is only set on Android 12+. */
        fun pipParams(): PictureInPictureParams? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
            val b = PictureInPictureParams.Builder().setAspectRatio(pipAspect)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Auto-enter follows the page's wish, so Android enters PiP on leaving the app
                // only while JS wants it.
                b.setAutoEnterEnabled(pipWanted).setSeamlessResizeEnabled(true)
            }
            return b.build()
        }
    }

    override fun load() {
        instance = this
        // Notification actions ("mute", "leave") reach JS as "action" events. The final true keeps
        // each event until a listener takes it.
        CallService.onAction = { what -> notifyListeners("action", JSObject().put("what", what), true) }
    }

    fun notifyPip(on: Boolean) { notifyListeners("pip", JSObject().put("on", on), true) }
    fun notifyBack() { notifyListeners("back", JSObject(), true) }

    @PluginMethod
    fun setFullscreen(call: PluginCall) {
        val on = call.getBoolean("on", false) == true
        val act = activity as? MainActivity
        // Resolved even without a MainActivity so the JS promise still settles.
        if (act == null) { call.resolve(); return }
        act.runOnUiThread { act.setFullscreen(on); call.resolve() }
    }

    /** Pushes the current call state to the service and its notification. */
    @PluginMethod
    fun update(call: PluginCall) {
        val room = call.getString("room") ?: ""
        // The room appears in the notification title. Anything other than 3–32 letters, digits,
        // "_" or "-" is rejected before any state changes.
        if (!Regex("[A-Za-z0-9_-]{3,32}").matches(room)) {
            call.reject("bad room"); return
        }
        CallService.room = room
        CallService.mic = call.getBoolean("mic", false) == true
        CallService.muted = call.getBoolean("muted", false) == true
        CallService.cam = call.getBoolean("cam", false) == true
        CallService.peers = (call.getInt("peers", 0) ?: 0).coerceIn(0, 10)
        CallService.update(context)
        call.resolve(JSObject().put("running", true))
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        CallService.stop(context)
        // Also drop the PiP wish and reset its shape.
        setPipWanted(false, 3, 4)
        call.resolve()
    }

    /** The page reports whether it wants PiP and its call-video shape. */
    @PluginMethod
    fun setPip(call: PluginCall) {
        // Clamping to 1..100 keeps h nonzero for the ratio below.
        val w = (call.getInt("w", 3) ?: 3).coerceIn(1, 100)
        val h = (call.getInt("h", 4) ?: 4).coerceIn(1, 100)
        setPipWanted(call.getBoolean("enabled", false) == true, w, h)
        call.resolve()
    }

    private fun setPipWanted(on: Boolean, w: Int, h: Int) {
        pipWanted = on
        val r = w.toDouble() / h
        // Android accepts PiP ratios only between 1:2.39 and 2.39:1. For example, 1:5 (0.2)
        // becomes 42:100, while 16:9 (1.78) is kept.
        pipAspect = when {
            r < 0.42 -> Rational(42, 100)
            r > 2.39 -> Rational(239, 100)
            else -> Rational(w, h)
        }
        // Refresh the activity's PiP params so the new shape applies.
        val act = activity ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) act.runOnUiThread {
            // Failures here are ignored so setPip and stop still resolve.
            try { pipParams()?.let { act.setPictureInPictureParams(it) } } catch (_: Exception) {}
        }
    }
}
