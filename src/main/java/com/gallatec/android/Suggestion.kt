package com.gallatec.android

/** A row in the address-bar drop-down. */
class Suggestion(val title: String, val url: String, val kind: Kind) {
    /**
     * SEARCH rows point to an engine results URL, not a visited page.
     */
    enum class Kind { BOOKMARK, HISTORY, SEARCH }
}
