package com.gallatec.android

import android.net.Uri
import java.net.URLEncoder

/** How addresses are shown, told apart and searched. */
object Urls {
    /** A web address without its scheme, "www." and a lone trailing slash; others as they are. */
    fun display(url: String): String {
        if (!isWeb(url)) return url
        return url.substringAfter("://").removePrefix("www.").removeSuffix("/")
    }

    fun isWeb(url: String): Boolean = Uri.parse(url).scheme?.lowercase().let { it == "http" || it == "https" }

    /** The host of an address, or the address itself when it has none. */
    fun host(url: String?): String = url?.let { Uri.parse(it).host } ?: url.orEmpty()

    fun search(text: String, engine: SearchEngine): String = engine.searchUrl + URLEncoder.encode(text, "UTF-8")
}
