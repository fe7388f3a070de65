/*
 * Drives the Call plugin from the page's side and checks the foreground service it starts. The
 * checks cover the service type it picks, the notification it posts, and how notification buttons,
 * task removal and stop end the call or report back. Robolectric does not run service starts by
 * itself. So runStartedService takes the intent the app queued and delivers it through one
 * ServiceController, reused so that later starts reach the same service instance. Each test first
 * resets the service's static fields, so it begins as a new process would.
 */
package com.zenvera.streamkon

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var service: ServiceController<CallService>? = null

    /**
     * Clears the service's static fields, which would otherwise carry one test's running flag,
     * types and room into the next.
     */
    @Before fun newProcess() { CallService.running = false; CallService.instance = null; CallService.types = 0; CallService.room = "" }

    /** Android's part: the intent that the app started is run by the service. */
    private fun runStartedService(): CallService {
        val intent = shadowOf(app).nextStartedService
        // The first start builds and creates the service. Later starts hand the new intent to the
        // same controller, so restarts reach the existing instance instead of building another.
        val s = service?.withIntent(intent) ?: Robolectric.buildService(CallService::class.java, intent).create().also { service = it }
        return s.startCommand(0, 1).get()
    }

    /**
     * Builds the state the page sends. Only muted, peers and mic vary between tests, and the
     * camera is always off.
     */
    private fun state(muted: Boolean = false, peers: Int = 2, mic: Boolean = true) =
        JSONObject().put("room", "movie_night").put("mic", mic).put("muted", muted).put("cam", false).put("peers", peers)

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * Pairs each button's title with the action of the intent its PendingIntent would send, so a
     * test checks both the label and what the button triggers.
     */
    private fun buttons(n: Notification) = n.actions.map { it.title.toString() to shadowOf(it.actionIntent).savedIntent.action }
    private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(CallService.NOTIF_ID)

    @Test
    fun updateAndStopDriveTheForegroundServiceAndItsNotification() {
        // Granting the mic permission is what makes the service pick the microphone type. Without
        // it the type is media playback, as the second test shows.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val page = Page()
        assertTrue(page.resolved("Call", "update", state()).getBoolean("running"))
        val n = shadowOf(runStartedService()).lastForegroundNotification
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, CallService.types)
        assertEquals("STREAMKON · room movie_night", n.extras.getString(Notification.EXTRA_TITLE))
        // With peers = 2 the text reads "2 other people". The update below with peers = 1 gives
        // the singular "1 other person".
        assertEquals("Voice on · 2 other people · tap to go back", text(n))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(R.drawable.ic_stat_streamkon, n.smallIcon.resId)
        // The template extra names the CallStyle class, so this checks that the notification was
        // built in call style.
        assertEquals("android.app.Notification\$CallStyle", n.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(listOf("Hang Up" to CallService.ACTION_LEAVE, "Mute" to CallService.ACTION_MUTE), buttons(n))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)

        // Same types: the notification is only posted again.
        page.resolved("Call", "update", state(muted = true, peers = 1))
        // No new start intent: with the foreground types unchanged, the update only reposts the
        // notification.
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals("Mic muted · 1 other person · tap to go back", text(shown()))
        // Index 1 is the mute button. Its label flips to Unmute while its action stays the same.
        assertEquals("Unmute" to CallService.ACTION_MUTE, buttons(shown())[1])

        // Other types: the service is started again with them.
        page.resolved("Call", "update", state(mic = false))
        runStartedService()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, CallService.types)

        page.resolved("Call", "stop")
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun withoutTheMicPermissionTheTypeIsMediaPlayback() {
        Page().resolved("Call", "update", state())
        runStartedService()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, CallService.types)
    }

    @Test
    fun badRoomIsRejectedAndNothingChanges() {
        val page = Page()
        for (room in listOf("ab", "movie night"))
            // A two-character name and a name with a space both fail with the same message.
            assertEquals("bad room", page.rejected("Call", "update", state().put("room", room)))
        assertNull(shadowOf(app).peekNextStartedService())
        // The rejection comes before any start, so the room keeps its reset value.
        assertEquals("", CallService.room)
    }

    @Test
    fun notificationButtonsReachThePageAndLeaveEndsTheService() {
        val page = Page()
        val actions = page.listen("Call", "action")
        page.resolved("Call", "update", state())
        val n = shadowOf(runStartedService()).lastForegroundNotification
        // actions[1] is Mute. Sending its PendingIntent queues a start intent, which
        // runStartedService then delivers to the service.
        n.actions[1].actionIntent.send()
        runStartedService()
        assertEquals(listOf("mute"), page.replies(actions).map { it.getJSONObject("data").getString("what") })
        // Mute is only reported to the page. The service keeps running and no stop is queued.
        assertTrue(CallService.running)
        assertNull(shadowOf(app).nextStoppedService)

        // actions[0] is Hang Up. It reaches the page as leave and also stops the service.
        n.actions[0].actionIntent.send()
        runStartedService()
        assertEquals(listOf("mute", "leave"), page.replies(actions).map { it.getJSONObject("data").getString("what") })
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun removingTheTaskEndsTheService() {
        Page().resolved("Call", "update", state())
        // Removing the app's task ends the call service, with no call from the page.
        runStartedService().onTaskRemoved(Intent())
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
