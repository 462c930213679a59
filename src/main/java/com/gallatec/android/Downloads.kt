/*
 * Saves web downloads into the device's shared Downloads collection and reports progress with
 * toasts. fetch requests a URL through GeckoView and passes any response below status 400 to save.
 * save picks a file name and MIME type from the headers and, before Android Q, may first ask the
 * activity for storage permission. start copies the body on a background pool and posts the result
 * back to the main looper. write stores the file through MediaStore on Q and later, and otherwise
 * as a plain file registered with DownloadManager. Each path either closes the body stream or
 * hands it to start, which closes it.
 */
package com.gallatec.android

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.Executors
import org.mozilla.geckoview.GeckoWebExecutor
import org.mozilla.geckoview.WebRequest
import org.mozilla.geckoview.WebResponse

class Downloads(private val browser: Browser) {

    private val app: Application = browser.app
    /**
     * Two threads, so at most two copies run at once; further downloads wait in the pool's queue.
     */
    private val worker = Executors.newFixedThreadPool(2)
    /**
     * Completion work is posted here because start's copy runs on a worker thread.
     */
    private val main = Handler(Looper.getMainLooper())

    fun save(response: WebResponse) {
        val body = response.body
        val name = fileName(response)
        // The name is worked out first so that even a bodiless response gets a named failure
        // toast.
        if (body == null) {
            toast(app.getString(R.string.download_failed, name))
            return
        }

        // Only older releases need this permission to write the public Downloads directory; from Q
        // on, write goes through MediaStore instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            val activity = browser.activity
            // Without an activity the permission can't be requested, so the stream is closed here
            // rather than leaked.
            if (activity == null) {
                body.close()
                toast(app.getString(R.string.download_failed, name))
                return
            }
            // The callback either hands the body to start, which closes it, or closes it itself.
            activity.requestAndroidPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { granted ->
                if (granted) start(body, name, mimeType(response, name))
                else {
                    body.close()
                    toast(app.getString(R.string.download_failed, name))
                }
            }
            // Returns now so that start runs only once, from the permission callback.
            return
        }
        start(body, name, mimeType(response, name))
    }

    fun fetch(url: String, referrer: String?) {
        val fail = {
            toast(app.getString(R.string.download_failed, URLUtil.guessFileName(url, null, null)))
            Unit
        }
        val request = WebRequest.Builder(url).referrer(referrer).build()
        GeckoWebExecutor(browser.runtime).fetch(request).accept(
            { response ->
                when {
                    response == null -> fail()
                    // Error statuses are not saved as files; the unread body is closed before the
                    // failure toast.
                    response.statusCode >= 400 -> {
                        response.body?.close()
                        fail()
                    }
                    else -> save(response)
                }
            },
            { error ->
                Log.w(TAG, "Download failed", error)
                // A thrown error and a null response end in the same toast.
                fail()
            },
        )
    }

    private fun start(body: InputStream, name: String, mime: String) {
        toast(app.getString(R.string.download_started, name))
        worker.execute {
            val uri = try {
                // use closes the body whether write returns or throws, and any exception turns
                // into a null URI.
                body.use { write(it, name, mime) }
            } catch (error: Exception) {
                Log.w(TAG, "Download failed", error)
                null
            }
            main.post {
                if (uri == null) toast(app.getString(R.string.download_failed, name))
                else {
                    val activity = browser.activity
                    // With an activity present, that activity reports the finished file; otherwise
                    // a toast does.
                    if (activity != null) activity.downloadFinished(name, uri, mime)
                    else toast(app.getString(R.string.download_finished, name))
                }
            }
        }
    }

    private fun write(input: InputStream, name: String, mime: String): Uri {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = app.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                // The entry stays pending while its bytes are written and is switched to 0 only
                // once the copy has finished.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("Downloads refused $name")
            try {
                // A null output stream becomes an IOException, so the catch below removes the
                // empty entry.
                resolver.openOutputStream(item)?.use { input.copyTo(it) }
                    ?: throw IOException("Can't write $name")
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(item, values, null, null)
                return item
            } catch (error: Exception) {
                // Deleting the half-written entry and rethrowing makes start report a failure and
                // leaves no broken item in Downloads.
                resolver.delete(item, null, null)
                throw error
            }
        }

        val directory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS,
        )
        // mkdirs' result is ignored; a missing directory surfaces as an exception when the file is
        // opened.
        directory.mkdirs()
        // Picks a name that is not taken yet, so an existing download is never overwritten.
        val file = unusedFile(directory, name)
        try {
            file.outputStream().use { input.copyTo(it) }
        } catch (error: Exception) {
            file.delete()
            throw error
        }
        val downloads = app.getSystemService(DownloadManager::class.java)
        // The arguments are title, description, media-scanner scannable (true), MIME type, path,
        // length and show notification (false).
        val item = downloads.addCompletedDownload(
            file.name,
            file.name,
            true,
            mime,
            file.absolutePath,
            file.length(),
            false,
        )
        // The DownloadManager URI is what start passes on to the activity; a null URI is treated
        // as a failed write.
        return downloads.getUriForDownloadedFile(item)
            ?: throw IOException("Downloads didn't list $name")
    }

    /**
     * Adds a counter before the last extension until the name is free, e.g. "report.pdf" becomes
     * "report (1).pdf", then "report (2).pdf"; "archive.tar.gz" becomes "archive.tar (1).gz";
     * "notes" becomes "notes (1)".
     */
    private fun unusedFile(directory: File, name: String): File {
        val root = name.substringBeforeLast('.', name)
        val suffix = name.substringAfterLast('.', "")
        val extension = if (suffix.isEmpty()) "" else ".$suffix"
        var file = File(directory, name)
        var count = 1
        while (file.exists()) {
            file = File(directory, "$root ($count)$extension")
            count += 1
        }
        return file
    }

    /**
     * Header names are matched case-insensitively and the first match wins.
     */
    private fun header(response: WebResponse, name: String): String? =
        response.headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    private fun fileName(response: WebResponse): String {
        // Parameters are dropped before guessing, e.g. "text/html; charset=utf-8" becomes
        // "text/html".
        val mime = header(response, "content-type")?.substringBefore(';')?.trim()
        return URLUtil.guessFileName(
            response.uri,
            header(response, "content-disposition"),
            mime,
        )
    }

    /**
     * A specific Content-Type wins. A missing or generic one falls back to the file extension,
     * e.g. "application/octet-stream" with "a.pdf" gives "application/pdf". If the extension is
     * unknown, it falls back to the header and then to "application/octet-stream".
     */
    private fun mimeType(response: WebResponse, name: String): String {
        val header = header(response, "content-type")
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase(Locale.ROOT)
        if (!header.isNullOrEmpty() && header != "application/octet-stream") return header
        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
            ?: header
            ?: "application/octet-stream"
    }

    /**
     * Uses the application context, so toasts work even when no activity is open.
     */
    private fun toast(text: String) = Toast.makeText(app, text, Toast.LENGTH_SHORT).show()

    private companion object {
        const val TAG = "JaraDownloads"
    }
}
