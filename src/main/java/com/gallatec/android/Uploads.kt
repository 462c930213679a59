package com.gallatec.android

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.util.concurrent.Executors

/** Copies files picked for a page into the app's own storage, where the engine can read them. */
class Uploads(private val context: Context) {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /** Hands back, on the main thread, file uris of the copies; a file that can't be copied is left out. */
    fun copy(uris: List<Uri>, done: (List<Uri>) -> Unit) = worker.execute {
        val folder = File(context.cacheDir, "uploads").apply { mkdirs() }
        val copies = uris.mapIndexedNotNull { index, uri ->
            try {
                val target = File(File(folder, "${System.nanoTime()}-$index").apply { mkdirs() }, name(uri))
                context.contentResolver.openInputStream(uri)!!.use { input ->
                    target.outputStream().use { input.copyTo(it) }
                }
                Uri.fromFile(target)
            } catch (e: Exception) {
                Log.w("JaraUploads", "Can't copy $uri", e)
                null
            }
        }
        main.post { done(copies) }
    }

    private fun name(uri: Uri): String {
        val shown = try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
        return (shown ?: uri.lastPathSegment ?: "file").substringAfterLast('/')
    }
}
