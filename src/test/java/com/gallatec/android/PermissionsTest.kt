/*
 * Checks how the browser's GeckoView permission delegate answers site and Android permission
 * requests. Each test starts an activity through Host.start() and takes the delegate from the
 * current tab's session. Site requests open a dialog whose message names the requesting host, and
 * the GeckoResult they return is polled after a button is clicked. Android requests are expected
 * to go through the activity's runtime permission request and its result, and the callback records
 * which answer came back.
 */
package com.gallatec.android

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import com.gallatec.android.Host.settle
import com.gallatec.android.Host.tab
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession.PermissionDelegate
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own freshly
     * started activity.
     */
    private val activity = Host.start()
    private val session get() = activity.tab.session
    /**
     * The `!!` makes a test fail with a NullPointerException at once if the session has no
     * permission delegate.
     */
    private val permissions: PermissionDelegate get() = session.permissionDelegate!!

    /**
     * Works on the dialog shown most recently, so it must run right after the request that opens
     * one, and the cast fails if that dialog is not an appcompat AlertDialog. It returns the
     * message text so callers can assert the wording.
     */
    private fun answer(which: Int): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(which).performClick()
        settle()
        return message
    }

    private fun ask(permission: Int, third: String? = null): Pair<String, Int?> {
        val result = permissions.onContentPermissionRequest(session, ContentPermission("https://maps.example/x", third, permission))!!
        val message = answer(DialogInterface.BUTTON_POSITIVE)
        return message to result.poll()
    }

    @Test
    fun siteCapabilitiesAreAskedAbout() {
        assertEquals("Allow maps.example to know your location?" to ContentPermission.VALUE_ALLOW, ask(PermissionDelegate.PERMISSION_GEOLOCATION))
        assertEquals("Allow maps.example to play protected content?" to ContentPermission.VALUE_ALLOW, ask(PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS))
        // The third-party origin's host comes first in the message and the top-level host second:
        // "cdn.example" is asked about cookies on "maps.example".
        assertEquals(
            "Allow cdn.example to use its cookies on maps.example?" to ContentPermission.VALUE_ALLOW,
            ask(PermissionDelegate.PERMISSION_STORAGE_ACCESS, "https://cdn.example"),
        )
        assertEquals("Allow maps.example to reach devices on your local network?" to ContentPermission.VALUE_ALLOW, ask(10))

        // The negative button settles the same kind of request with VALUE_DENY.
        val blocked = permissions.onContentPermissionRequest(session, ContentPermission("https://maps.example/", null, PermissionDelegate.PERMISSION_GEOLOCATION))!!
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(ContentPermission.VALUE_DENY, blocked.poll())
        // Closing the dialog without pressing a button leaves VALUE_PROMPT rather than allow or
        // deny.
        val dismissed = permissions.onContentPermissionRequest(session, ContentPermission("https://maps.example/", null, PermissionDelegate.PERMISSION_GEOLOCATION))!!
        ShadowDialog.getLatestDialog().dismiss()
        settle()
        assertEquals(ContentPermission.VALUE_PROMPT, dismissed.poll())
    }

    @Test
    fun cameraAndMicrophoneAreAskedOnceWithTheFrontCamera() {
        val back = MediaSource("0", "Back camera", MediaSource.SOURCE_CAMERA)
        val front = MediaSource("1", "Front camera", MediaSource.SOURCE_CAMERA)
        val mic = MediaSource("2", "Microphone", MediaSource.SOURCE_MICROPHONE)
        // Stays null unless grant() runs, so the final assertion also fails when the request is
        // rejected or never answered.
        var granted: Pair<MediaSource?, MediaSource?>? = null
        permissions.onMediaPermissionRequest(session, "https://call.example/", arrayOf(back, front), arrayOf(mic),
            object : PermissionDelegate.MediaCallback {
                override fun grant(video: MediaSource?, audio: MediaSource?) { granted = video to audio }
                override fun reject() = Unit
            })
        assertEquals("Allow call.example to use the camera and microphone?", answer(DialogInterface.BUTTON_POSITIVE))
        // The front camera is expected even though the back camera is listed first among the video
        // sources.
        assertEquals(front to mic, granted)
    }

    @Test
    fun androidPermissionsGoToTheSystem() {
        val answers = mutableListOf<String>()
        val callback = object : PermissionDelegate.Callback {
            override fun grant() { answers += "grant" }
            override fun reject() { answers += "reject" }
        }
        permissions.onAndroidPermissionsRequest(session, arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), callback)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // Simulates the system granting CAMERA but denying RECORD_AUDIO; one denial is enough for
        // the callback to reject, which gives the first "reject".
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        settle()
        // With CAMERA already granted, the second request calls grant() with no settle() in
        // between, so that answer comes back synchronously.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        permissions.onAndroidPermissionsRequest(session, arrayOf(Manifest.permission.CAMERA), callback)
        assertEquals(listOf("reject", "grant"), answers)
    }
}
