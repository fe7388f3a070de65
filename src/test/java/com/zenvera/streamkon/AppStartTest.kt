/*
 * Launches the app as Android would and checks two things: the bridge registered the three native
 * plugins, and the WebView loaded the local origin.
 */
package com.zenvera.streamkon

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startLoadsTheLocalOriginWithThePlugins() {
        val page = Page()
        for (name in listOf("ScreenShare", "PlayerSync", "Call")) assertNotNull(name, page.activity.bridge.getPlugin(name))
        assertEquals("https://localhost", page.loadedUrl)
    }
}
