package com.gallatec.android

import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import stubs.KeyStoreStandIn
import stubs.MediaStoreStandIn

/** Starts the app the way the system does, and drives it as a user and as the engine would. */
object Host {
    lateinit var controller: ActivityController<MainActivity>

    fun start(): MainActivity {
        KeyStoreStandIn.register()
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        settle()
        return controller.get()
    }

    val MainActivity.browser get() = (application as JaraApp).browser
    val MainActivity.tab get() = browser.tabs.selected!!

    /** Lets the app's worker threads finish and runs what they posted to the main thread. */
    fun settle() {
        repeat(8) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(15)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the menu and picks an entry. */
    fun MainActivity.menu(id: Int) {
        findViewById<View>(R.id.menu_button).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0)
        settle()
    }

    /** The snackbar's action button, when one shows. */
    fun MainActivity.snackbarAction(): View? = findViewById(com.google.android.material.R.id.snackbar_action)

    /** Types into the url bar and presses Go. */
    fun MainActivity.go(text: String) {
        val bar = findViewById<EditText>(R.id.url_bar)
        bar.requestFocus()
        bar.setText(text)
        bar.onEditorAction(EditorInfo.IME_ACTION_GO)
        settle()
    }
}
