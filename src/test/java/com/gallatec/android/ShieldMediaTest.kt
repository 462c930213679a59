/*
 * Covers the toolbar button for the built-in shield extension and the floating-video path through
 * the media helper extension. The first test feeds a browser action to the shield's action
 * delegate, then checks the badge, the popup sheet and the options page. The second connects a
 * fake port to the helper's message delegate, reports a playing video and a media session, then
 * follows user leaving into picture-in-picture, a pause sent by broadcast and the return.
 */
package com.gallatec.android

import android.content.Intent
import android.util.Size
import android.view.View
import android.widget.TextView
import com.gallatec.android.Host.browser
import com.gallatec.android.Host.go
import com.gallatec.android.Host.menu
import com.gallatec.android.Host.settle
import com.gallatec.android.Host.tab
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.MediaSession
import org.mozilla.geckoview.WebExtension
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShieldMediaTest {
    private val activity = Host.start()

    @Test
    fun shieldButtonShowsTheActionAndTogglesThePopup() {
        val button = activity.findViewById<View>(R.id.shield_button)
        val badge = activity.findViewById<TextView>(R.id.shield_badge)
        // The description stays the extension's name even after the action sets a badge.
        assertEquals("AdPro Shield", button.contentDescription)
        assertEquals(View.GONE, badge.visibility)
        val shield = activity.browser.shield.extension!!
        val session = activity.tab.session
        session.webExtensionController.getActionDelegate(shield)!!
            .onBrowserAction(shield, session, WebExtension.Action(shield, null, "3", null))
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("3", badge.text.toString())
        assertEquals("AdPro Shield", button.contentDescription)

        button.performClick()
        settle()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        // The sheet is expected to hold exactly one GeckoView, whose session loads the popup page
        // from the bundled assets.
        val popup = PromptsTest.findViews(sheet.window!!.decorView, GeckoView::class.java).single().session!!
        assertEquals("resource://android/assets/adpro-shield/popup.html", popup.currentUri)
        // A second click hides the sheet and closes the popup session.
        button.performClick()
        settle()
        assertFalse(sheet.isShowing)
        assertFalse(popup.isOpen)

        activity.menu(R.id.shield_settings)
        assertEquals("resource://android/assets/adpro-shield/options.html", activity.tab.url)
    }

    @Test
    fun playingVideoFloatsWhenTheUserLeaves() {
        activity.go("video.example")
        val tab = activity.tab
        val session = tab.session
        val helper = activity.browser.runtime.webExtensionController
            .ensureBuiltIn("resource://android/assets/jara-media/", "jara-media@jetio.org").poll()
        val sent = mutableListOf<String>()
        // Records each message the browser posts to the helper.
        val port = object : WebExtension.Port("jara") {
            override fun postMessage(message: JSONObject) { sent += message.toString() }
        }
        // onConnect must install the port's delegate, which the next line needs.
        session.webExtensionController.getMessageDelegate(helper, "jara")!!.onConnect(port)
        // A playing 1280 by 720 video reported by the page becomes the tab's pageVideo size.
        port.delegate!!.onPortMessage(JSONObject("""{"type":"video","width":1280,"height":720,"playing":true}"""), port)
        assertEquals(Size(1280, 720), tab.media.pageVideo)
        val media = MediaSession(session)
        // Marks the tab as playing, which together with the video size precedes the
        // picture-in-picture check.
        session.mediaSessionDelegate!!.onPlay(session, media)

        // Leaving the app enters picture-in-picture and posts exactly one message,
        // {"type":"float","on":true}.
        Host.controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(listOf("""{"type":"float","on":true}"""), sent)
        // the picture-in-picture window's pause button
        val control = shadowOf(activity.application).registeredReceivers.single { it.broadcastReceiver.javaClass.name.startsWith(MainActivity::class.java.name) }
        activity.sendBroadcast(Intent(control.intentFilter.getAction(0)).setPackage(activity.packageName).putExtra("play", false))
        settle()
        assertFalse(tab.media.playing)

        // Leaving picture-in-picture posts the float message again with "on" set to false.
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        assertEquals("""{"type":"float","on":false}""", sent.last())
        // Disconnecting the port clears the recorded video size.
        port.delegate!!.onDisconnect(port)
        assertNull(tab.media.pageVideo)
    }
}
