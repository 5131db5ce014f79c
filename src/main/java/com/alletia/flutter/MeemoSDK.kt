package com.alletia.flutter

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.alletia.flutter.im.SNSFlutterActivity

/** The game's entry to the SDK. */
object MeemoSDK {
    /** Opens the club screen on [initialRoute]. */
    fun launchClub(context: Context, initialRoute: String) {
        val intent = Intent(context, SNSFlutterActivity::class.java).putExtra("init_router", initialRoute)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
