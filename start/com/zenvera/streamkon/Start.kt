/*
 * main stores its first argument as the invite system property, runs this class through JUnitCore,
 * prints failure traces and exits with 0 or 1. Inside Robolectric's sandbox, start() turns that
 * property into the launch intent, launches through launch, then reads the bridge's private
 * plugins map by reflection.
 */
package com.zenvera.streamkon

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.getcapacitor.PluginHandle
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Starts the app on Robolectric, the host here, as Android starts it: MainActivity launched, with
 * the invite URL given as the first argument as its VIEW intent. Prints the URL that the bridge
 * loaded and the plugins that it registered. Run through JUnit only because Robolectric's
 * sandbox is entered that way.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // With no invite property the intent is null, so MainActivity is built with no VIEW
        // intent.
        val activity = launch(System.getProperty("invite")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).get()
        val bridge = activity.bridge
        @Suppress("UNCHECKED_CAST")
        val plugins = bridge.javaClass.getDeclaredField("plugins").apply { isAccessible = true }.get(bridge) as Map<String, PluginHandle>
        println("loaded: ${shadowOf(bridge.webView).lastLoadedUrl}")
        println("plugins: ${plugins.keys.sorted().joinToString(", ")}")
    }

    companion object {
        /** Launches MainActivity as Android does, on a device with a WebView. */
        fun launch(intent: Intent?): ActivityController<MainActivity> {
            // The device's WebView, which Robolectric leaves out.
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.0.0" })
            // Idling the main looper runs what setup posted to it, so the bridge's load has
            // happened before lastLoadedUrl is read.
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { shadowOf(Looper.getMainLooper()).idle() }
        }

        @JvmStatic fun main(args: Array<String>) {
            // An empty argument counts as none. A system property carries the URL because JUnit
            // builds the test instance itself and passes it no arguments.
            args.firstOrNull()?.takeIf { it.isNotEmpty() }?.let { System.setProperty("invite", it) }
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
