package com.alletia.flutter.im

import com.alletia.meemo.utils.config.PBConfigMgr

/** Reports of the game's own activity lifecycle, which the remote config can turn off. */
object GameLaunchReporter {
    fun isDisabled(): Boolean = !PBConfigMgr.getInstance().getBoolean("game_launch_report", true)
}
