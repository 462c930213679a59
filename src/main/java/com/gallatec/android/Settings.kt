/*
 * Stores user preferences in a private SharedPreferences file named "settings". Each property
 * reads its stored value with a default, and its setter writes the new value back through the KTX
 * edit block, which applies the change asynchronously. The search engine is stored by its id
 * string and looked up against a fixed list of four engines.
 */
package com.gallatec.android

import android.content.Context
import androidx.core.content.edit

class Settings(context: Context) {
    companion object {
        /**
         * The order of this list matters, because the first entry is what searchEngine returns
         * when no valid id is stored.
         */
        val ENGINES = listOf(
            SearchEngine(
                "google",
                "Google",
                "https://www.google.com/",
                "https://www.google.com/search?q=",
                "https://suggestqueries.google.com/complete/search?client=firefox&q="
            ),
            SearchEngine(
                "bing",
                "Bing",
                "https://www.bing.com/",
                "https://www.bing.com/search?q=",
                "https://api.bing.com/osjson.aspx?query="
            ),
            SearchEngine(
                "duckduckgo",
                "DuckDuckGo",
                "https://duckduckgo.com/",
                "https://duckduckgo.com/?q=",
                "https://duckduckgo.com/ac/?type=list&q="
            ),
            SearchEngine(
                "yahoo",
                "Yahoo",
                "https://search.yahoo.com/",
                "https://search.yahoo.com/search?p=",
                "https://search.yahoo.com/sugg/os?output=fxjson&command="
            )
        )
    }

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * A missing or unknown stored id falls back to ENGINES[0]. For example, "bing" resolves to
     * Bing, while null or "foo" resolves to Google.
     */
    var searchEngine: SearchEngine
        get() = ENGINES.firstOrNull { it.id == prefs.getString("searchEngine", null) } ?: ENGINES[0]
        set(value) = prefs.edit { putString("searchEngine", value.id) }

    /**
     * This and the two flags below default to true until the user sets them.
     */
    var searchSuggestions: Boolean
        get() = prefs.getBoolean("searchSuggestions", true)
        set(value) = prefs.edit { putBoolean("searchSuggestions", value) }

    var floatingVideo: Boolean
        get() = prefs.getBoolean("floatingVideo", true)
        set(value) = prefs.edit { putBoolean("floatingVideo", value) }

    var offerToSavePasswords: Boolean
        get() = prefs.getBoolean("offerToSavePasswords", true)
        set(value) = prefs.edit { putBoolean("offerToSavePasswords", value) }
}
