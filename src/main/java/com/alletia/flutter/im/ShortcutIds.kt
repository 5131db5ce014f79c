package com.alletia.flutter.im

import com.alletia.meemo.R

object ShortcutIds {
    /** The club shortcut's icon. */
    const val ID = R.drawable.meemo_club_shortcut
}
