/*
 * Test harness that starts MainActivity through Start.launch and plays the web page's half of the
 * Capacitor bridge. A call goes in as a JSON message posted to the WebView's androidBridge
 * interface. Answers come back through the scripts the bridge evaluates, which the
 * RecordingWebView shadow stores. Replies are matched by callback id, and next numbers the ids so
 * calls within one Page never share one. The shared script list is cleared when a Page is built,
 * so a Page sees only replies made after it.
 */
package com.zenvera.streamkon

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Waits for [check], letting the main looper run, its clock moving on by [advanceMs] a step. */
fun await(what: String, advanceMs: Long = 0, check: () -> Boolean) {
    // A wall-clock limit of 8 seconds, separate from the looper's fake clock, so a check that
    // never passes fails the test instead of hanging it.
    val end = System.currentTimeMillis() + 8000
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        // With advanceMs = 0 this only runs tasks that are already due. A positive step also moves
        // the fake clock on, so delayed tasks come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMs))
        // The real sleep lets work on other threads move on between checks.
        Thread.sleep(10)
    }
}

/** Keeps every script that the bridge evaluates in the WebView (registered in robolectric.properties). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Keeps the shadow's own handling, then records the script.
        super.evaluateJavascript(script, callback)
        scripts.add(script)
    }

    /**
     * A copy-on-write list lets a test filter it while scripts are still being added.
     */
    companion object { val scripts = CopyOnWriteArrayList<String>() }
}

/**
 * The app started as Android starts it, and the page's side of the bridge: calls posted to the
 * `androidBridge` interface as native-bridge.js posts them, replies and events read back from
 * `window.Capacitor.fromNative(...)`.
 */
class Page(launch: Intent? = null) {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity
    private var next = 0

    init {
        // Cleared before launch so that an earlier page's replies are not matched to this page's
        // callback ids, which start again at cb0.
        RecordingWebView.scripts.clear()
        controller = Start.launch(launch)
        activity = controller.get()
    }

    val loadedUrl: String? get() = shadowOf(activity.bridge.webView).lastLoadedUrl

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Posts a plugin call; returns its callback id. */
    fun call(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val id = "cb${next++}"
        // The JavaScript interface the bridge registers on the WebView; posting a message to it is
        // how the page sends a call.
        val bridge = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        bridge.postMessage(JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString())
        return id
    }

    fun listen(plugin: String, event: String) = call(plugin, "addListener", JSONObject().put("eventName", event))

    /** Every message that the bridge sent back for [id] so far. */
    fun replies(id: String): List<JSONObject> {
        // Runs pending main-looper tasks first, so replies already queued there are evaluated and
        // recorded.
        idle()
        // Each reply is a fromNative call whose single argument is the JSON message, so stripping
        // the call around it leaves that JSON.
        return RecordingWebView.scripts.filter { it.startsWith("window.Capacitor.fromNative(") }
            .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
            .filter { it.optString("callbackId") == id }
    }

    /** Waits for the [count]th reply to [id]. */
    fun reply(id: String, count: Int = 1): JSONObject {
        await("reply $count to $id") { replies(id).size >= count }
        // count starts at 1, so the first reply sits at index 0.
        return replies(id)[count - 1]
    }

    /** The data of a call that resolved; fails on a rejection. */
    fun resolved(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject {
        val r = reply(call(plugin, method, options))
        // A reply with success false fails the test and shows the bridge's error object.
        if (!r.getBoolean("success")) fail("$plugin.$method rejected: ${r.optJSONObject("error")}")
        // A resolve without data yields an empty object.
        return r.optJSONObject("data") ?: JSONObject()
    }

    /** The message of a call that was rejected. */
    fun rejected(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val r = reply(call(plugin, method, options))
        if (r.getBoolean("success")) fail("$plugin.$method resolved")
        return r.getJSONObject("error").getString("message")
    }
}
