/*
 * Keeps at most one video window: show removes the previous one through dismiss before adding a
 * new view, and videoView is the only record of what is on screen. One instance, built on the
 * application context, serves every caller.
 */
package app.pip

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager
import android.widget.VideoView
import app.platformutil.OverlayPermission
import log.Logger

/** A floating window over other apps that plays a club video while the club is closed. */
class PipHelper private constructor(private val context: Context) {
    object Instance {
        private var helper: PipHelper? = null

        /**
         * The first caller's context is turned into its application context; later callers'
         * contexts are ignored.
         */
        @Synchronized
        fun get(context: Context): PipHelper = helper ?: PipHelper(context.applicationContext).also { helper = it }
    }

    companion object {
        val instance = Instance
    }

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var videoView: VideoView? = null

    /** Shows [playUrl] in the window (replacing one already shown); nothing shows without the overlay permission. */
    fun show(
        playUrl: String, feedId: String, source: Int, isMute: Boolean,
        hardwareAcceleration: Boolean?, extras: Map<String, Any?>
    ) {
        // A type of -1 stops the window from showing, as does an empty URL; both cases only log.
        val type = OverlayPermission.getOverlayWindowType(context)
        if (type == -1 || playUrl.isEmpty()) {
            Logger.w("PipHelper", "cannot show pip type:$type url empty:${playUrl.isEmpty()}")
            return
        }
        dismiss()
        val view = VideoView(context)
        // Muting waits for preparation because the MediaPlayer exists only then.
        view.setOnPreparedListener { player -> if (isMute) player.setVolume(0f, 0f) }
        view.setVideoPath(playUrl)
        // Not focusable, so keys and focus stay with the app underneath.
        var flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        if (hardwareAcceleration == true) flags = flags or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        // A 480 by 270 pixel window (16:9) in the top end corner.
        val params = WindowManager.LayoutParams(480, 270, type, flags, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.END or Gravity.TOP
            title = "meemo_pip_$feedId"
        }
        windowManager.addView(view, params)
        view.start()
        videoView = view
        Logger.i("PipHelper", "pip shown feed:$feedId source:$source extras:${extras.keys}")
    }

    fun dismiss() {
        // Does nothing when no window is shown; playback stops before the view is removed from the
        // window manager.
        val view = videoView ?: return
        view.stopPlayback()
        windowManager.removeView(view)
        videoView = null
    }
}
