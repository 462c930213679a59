package com.gallatec.android

/** A bookmarked or visited page. */
class Place(val url: String, val title: String) {
    val displayTitle get() = title.ifBlank { Urls.display(url) }
}
