/*
 * Checks MainActivity's own behaviour in three areas. Invite links become the URL of the local
 * page. Back presses are routed to the page while fullscreen. Picture-in-picture wishes from the
 * Call plugin become PiP params. The PipParamsActivity shadow keeps the last params given to
 * setPictureInPictureParams, so a test can read back what the activity set. Every plugin call goes
 * through Page, which follows the same bridge path the web page uses.
 */
package com.zenvera.streamkon

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.util.Rational
import android.view.KeyEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

/** Keeps the PiP params that the activity hands to Android. */
@Implements(Activity::class)
class PipParamsActivity : ShadowActivity() {
    @Implementation
    fun setPictureInPictureParams(params: PictureInPictureParams) { last = params }

    /**
     * The field is static, so a test reads it without reaching the shadow instance. It keeps its
     * value across tests, so each assertion reads it only after a setPip or stop call of its own.
     */
    companion object { var last: PictureInPictureParams? = null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PipParamsActivity::class])
class MainActivityTest {
    /**
     * Every invite uses the same https host; only the query differs.
     */
    private fun invite(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/?$query"))

    @Test
    fun inviteLinkReloadsTheLocalOriginAtLaunchAndWhileRunning() {
        val page = Page(invite("room=movie_night&watch=https://www.netflix.com/watch/81234567"))
        // Only room and watch carry over. The watch URL is percent-encoded into the local origin's
        // query.
        assertEquals("https://localhost/?room=movie_night&watch=https%3A%2F%2Fwww.netflix.com%2Fwatch%2F81234567", page.loadedUrl)
        // A new intent while the app is running reloads the page as well. idle lets that reload
        // run on the main looper before loadedUrl is read.
        page.controller.newIntent(invite("room=team_42"))
        page.idle()
        assertEquals("https://localhost/?room=team_42", page.loadedUrl)
    }

    @Test
    fun invalidInviteValuesAreDroppedOneByOne() {
        val page = Page()
        val watch = "https://www.netflix.com/watch/1"
        fun open(intent: Intent): String? { page.controller.newIntent(intent); page.idle(); return page.loadedUrl }
        // Each case drops one bad value and keeps the good one. The bad values are a two-character
        // room, a plain http watch URL, and a watch URL of more than 600 characters.
        assertEquals("https://localhost/?watch=https%3A%2F%2Fwww.netflix.com%2Fwatch%2F1", open(invite("room=ab&watch=$watch")))
        assertEquals("https://localhost/?room=team_42", open(invite("room=team_42&watch=http://example.com/")))
        assertEquals("https://localhost/?room=room_3", open(invite("room=room_3&watch=https://x.example/" + "a".repeat(600))))
        assertEquals("https://localhost/", open(invite("room=ab")))
        // A link from another host, or one over plain http, is ignored whole, so the bare local
        // origin loads.
        assertEquals("https://localhost/", open(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/?room=team_42"))))
        assertEquals("https://localhost/", open(Intent(Intent.ACTION_VIEW, Uri.parse("http://invite.example/?room=team_42"))))
    }

    @Test
    fun fullscreenSendsEachBackToThePageOnce() {
        val page = Page()
        val back = page.listen("Call", "back")
        fun press() {
            // Sends a full press, down then up, so the counts below show one back event per press,
            // not one per key event.
            page.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            page.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        page.resolved("Call", "setFullscreen", JSONObject().put("on", true))
        press()
        // While fullscreen, back reaches the page as a single event and the activity stays open.
        assertEquals(1, page.replies(back).size)
        assertFalse(page.activity.isFinishing)
        page.resolved("Call", "setFullscreen", JSONObject().put("on", false))
        press()
        // With fullscreen off, no further event reaches the page and back finishes the activity.
        assertEquals(1, page.replies(back).size)
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun pipParamsFollowTheWishAndModeChangesReachThePage() {
        val page = Page()
        val pip = page.listen("Call", "pip")
        page.resolved("Call", "setPip", JSONObject().put("enabled", true).put("w", 16).put("h", 9))
        // The page's w and h become the aspect ratio unchanged, and enabled turns on auto-enter.
        assertEquals(Rational(16, 9), PipParamsActivity.last!!.aspectRatio)
        assertTrue(PipParamsActivity.last!!.isAutoEnterEnabled)
        page.activity.onPictureInPictureModeChanged(true, Configuration())
        page.activity.onPictureInPictureModeChanged(false, Configuration())
        // Entering and leaving PiP are both reported to the page, in that order.
        assertEquals(listOf(true, false), page.replies(pip).map { it.getJSONObject("data").getBoolean("on") })
    }

    @Test
    fun pipShapeIsClampedAndStopDropsTheWish() {
        val page = Page()
        fun setPip(enabled: Boolean, w: Int, h: Int): PictureInPictureParams {
            page.resolved("Call", "setPip", JSONObject().put("enabled", enabled).put("w", w).put("h", h))
            return PipParamsActivity.last!!
        }
        // 1:5 is too narrow and comes back as 42/100, while 5:1 is too wide and comes back as
        // 239/100. These are the two ends of the clamp.
        assertEquals(Rational(42, 100), setPip(true, 1, 5).aspectRatio)
        assertEquals(Rational(239, 100), setPip(true, 5, 1).aspectRatio)
        // With enabled false, auto-enter stays off whatever the shape.
        assertFalse(setPip(false, 16, 9).isAutoEnterEnabled)
        setPip(true, 16, 9)
        page.resolved("Call", "stop")
        // After stop, the params fall back to 3:4 with auto-enter off, whatever shape was wished
        // before.
        assertEquals(Rational(3, 4), PipParamsActivity.last!!.aspectRatio)
        assertFalse(PipParamsActivity.last!!.isAutoEnterEnabled)
    }
}
