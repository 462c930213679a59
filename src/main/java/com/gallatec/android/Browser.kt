package com.gallatec.android

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoSession

/** The browser's parts, one per process, shared by the screens. */
class Browser(val app: Application) {
    val runtime: GeckoRuntime = GeckoRuntime.create(app)
    val settings = Settings(app)
    val places = Places(app)
    val logins = Logins(app)
    val prompts = Prompts(this)
    val permissions = Permissions(this)
    val downloads = Downloads(this)
    val uploads = Uploads(app)
    val shield = Shield(this)
    val media = Media(this)
    val thumbnails = Thumbnails()
    val tabs = TabManager(this)

    /** The browser screen while it exists. */
    var activity: MainActivity? = null

    /** The search engine's home page. */
    val home get() = settings.searchEngine.home

    init {
        runtime.autocompleteStorageDelegate = logins
        shield.install()
        media.install()
    }

    /**
     * Hands an address that is not for the web to the app that opens it; true when the engine is
     * not to load it.
     */
    fun openExternally(session: GeckoSession, uri: String): Boolean {
        val scheme = Uri.parse(uri).scheme?.lowercase() ?: return false
        if (scheme in ENGINE_SCHEMES) return false
        val intent = if (scheme == "intent") {
            Intent.parseUri(uri, Intent.URI_INTENT_SCHEME).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            }
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
        }
        val context = activity ?: app
        if (intent.resolveActivity(app.packageManager) == null) {
            Toast.makeText(app, R.string.no_app_opens, Toast.LENGTH_SHORT).show()
        } else {
            if (context === app) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        return true
    }

    private companion object {
        val ENGINE_SCHEMES = setOf(
            "http", "https", "about", "data", "blob", "file", "resource", "moz-extension",
            "javascript", "view-source",
        )
    }
}
