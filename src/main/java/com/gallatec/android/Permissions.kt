/*
 * Answers GeckoView's permission requests for a Browser through three paths: Android runtime
 * permissions go to the activity's system request, content permissions are settled at once or
 * through a dialog, and camera or microphone requests get one dialog. Every path that asks the
 * user needs browser.activity, and without it the request is rejected or, for content permissions,
 * left as a prompt. Dialog answers complete the pending GeckoResult or callback, and a decided
 * flag stops the dismiss listener from answering a second time.
 */
package com.gallatec.android

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PermissionDelegate
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource

/** Asks the user before a site uses a capability behind a permission. */
class Permissions(private val browser: Browser) : GeckoSession.PermissionDelegate {

    /** Passes the Android permissions a site needs on to the system dialog. */
    override fun onAndroidPermissionsRequest(
        session: GeckoSession,
        permissions: Array<out String>?,
        callback: GeckoSession.PermissionDelegate.Callback,
    ) {
        val activity = browser.activity
        // A null or empty permission list is rejected without reaching the system dialog.
        if (activity == null || permissions.isNullOrEmpty()) {
            callback.reject()
            return
        }
        // The activity reports one granted flag for the whole set, so a partial grant is not
        // passed on.
        activity.requestAndroidPermissions(permissions) { granted ->
            if (granted) callback.grant() else callback.reject()
        }
    }

    /** Asks about location, DRM, cross-site storage access and local network access; allows autoplay and denies the rest. */
    override fun onContentPermissionRequest(
        session: GeckoSession,
        perm: GeckoSession.PermissionDelegate.ContentPermission,
    ): GeckoResult<Int?> {
        // The host is read before the switch because most messages name it.
        val host = Urls.host(perm.uri)
        val message = when (perm.permission) {
            PermissionDelegate.PERMISSION_GEOLOCATION -> browser.app.getString(R.string.permission_location, host)
            // Inaudible autoplay returns ALLOW early, so it needs no activity and no dialog.
            PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE -> return GeckoResult.fromValue(PermissionDelegate.ContentPermission.VALUE_ALLOW)
            PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS -> browser.app.getString(R.string.permission_drm, host)
            // The third-party origin's host comes first in the arguments and the page's host
            // second.
            PermissionDelegate.PERMISSION_STORAGE_ACCESS -> browser.app.getString(
                R.string.permission_storage_access, Urls.host(perm.thirdPartyOrigin), host,
            )
            // Local network and local host access
            9, 10 -> browser.app.getString(R.string.permission_local_network, host)
            else -> return GeckoResult.fromValue(PermissionDelegate.ContentPermission.VALUE_DENY)
        }
        // This check comes after the switch, so denied kinds and autoplay are answered even with
        // no activity. PROMPT leaves the decision open.
        val activity = browser.activity ?: return GeckoResult.fromValue(PermissionDelegate.ContentPermission.VALUE_PROMPT)
        val result = GeckoResult<Int?>()
        // Closing the dialog after a button press also fires the dismiss listener, so this flag
        // keeps the result from being completed twice.
        var decided = false
        MaterialAlertDialogBuilder(activity)
            .setMessage(message)
            .setPositiveButton(R.string.allow) { _, _ ->
                decided = true
                result.complete(PermissionDelegate.ContentPermission.VALUE_ALLOW)
            }
            .setNegativeButton(R.string.block) { _, _ ->
                decided = true
                result.complete(PermissionDelegate.ContentPermission.VALUE_DENY)
            }
            // Dismissing is not answering: ask again next time.
            .setOnDismissListener { if (!decided) result.complete(PermissionDelegate.ContentPermission.VALUE_PROMPT) }
            .show()
        // The result is returned while still pending and is completed later by a button or by
        // dismissal.
        return result
    }

    /** Asks once for the camera and the microphone a site wants, preferring a front camera. */
    override fun onMediaPermissionRequest(
        session: GeckoSession,
        uri: String,
        video: Array<out MediaSource>?,
        audio: Array<out MediaSource>?,
        callback: GeckoSession.PermissionDelegate.MediaCallback,
    ) {
        val activity = browser.activity
        if (activity == null) {
            callback.reject()
            return
        }
        // Only camera sources count. With cameras named "Back" and "Front camera" the second is
        // chosen; with only "Back" that one is used.
        val camera = (video ?: emptyArray<MediaSource>())
            .filter { it.source == MediaSource.SOURCE_CAMERA }
            .let { cameras -> cameras.firstOrNull { it.name?.contains("front", ignoreCase = true) == true } ?: cameras.firstOrNull() }
        val microphone = (audio ?: emptyArray<MediaSource>()).firstOrNull { it.source == MediaSource.SOURCE_MICROPHONE }
        // A request that has neither kind of source is rejected without a dialog.
        if (camera == null && microphone == null) {
            callback.reject()
            return
        }
        // One question for everything the site asked for.
        val question = when {
            camera != null && microphone != null -> R.string.permission_camera_microphone
            camera != null -> R.string.permission_camera
            else -> R.string.permission_microphone
        }
        var decided = false
        MaterialAlertDialogBuilder(activity)
            .setMessage(activity.getString(question, Urls.host(uri)))
            .setPositiveButton(R.string.allow) { _, _ ->
                decided = true
                // Whichever of the two is null is passed as null, so only the devices that were
                // found are granted.
                callback.grant(camera, microphone)
            }
            .setNegativeButton(R.string.block) { _, _ ->
                decided = true
                callback.reject()
            }
            .setOnDismissListener { if (!decided) callback.reject() }
            .show()
    }
}
