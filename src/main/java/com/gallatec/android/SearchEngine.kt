package com.gallatec.android

// A search engine the user can pick.
class SearchEngine(
    val id: String,
    val name: String,
    val home: String,
    val searchUrl: String,
    val suggestUrl: String,
)
