package com.alletia.flutter.engine

import android.app.Activity
import android.os.Bundle
import com.alletia.flutter.MeemoSDK

/** The home-screen shortcut's target: opens the club and closes itself. */
class ShortcutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MeemoSDK.launchClub(this, intent.getStringExtra("init_router") ?: "/?from=shortcut")
        finish()
    }
}
