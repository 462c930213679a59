package com.gallatec.android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The saved passwords. */
class PasswordsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passwords)
    }
}
