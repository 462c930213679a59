/*
 * Application that builds one Browser lazily, the first time it is used, and keeps it.
 */
package com.gallatec.android

import android.app.Application

class JaraApp : Application() {

    val browser by lazy { Browser(this) }
}
