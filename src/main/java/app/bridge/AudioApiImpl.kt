/*
 * Records microphone audio to AMR files and plays local or http audio for the AudioApi bridge,
 * holding at most one MediaRecorder and one MediaPlayer at a time. startRecord checks the
 * RECORD_AUDIO permission first. When the permission is missing and the context is an Activity, it
 * asks for it, and the permission callback later calls startRecord again with the request saved in
 * currentUserId. stopRecord returns the path of the finished file and drops the recorder, so calls
 * go start then stop. play replaces any running player, and release stops both recording and
 * playback.
 */
package app.bridge

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import app.bridge.BridgeContracts.AudioApi
import app.bridge.BridgeContracts.AudioRequest
import app.bridge.BridgeContracts.AudioResult
import app.bridge.BridgeContracts.DurationResult
import app.platformutil.PermissionCallback
import app.platformutil.PermissionDispatcher
import app.platformutil.PermissionRequestCodes
import com.alletia.meemo.utils.MeemoUtil
import log.Logger
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AudioApiImpl(val context: Context) : AudioApi {
    private val tag =  "AudioApiImpl"

    /**
     * Non-null only from startRecord's setup until stopRecord, release or a failed start clears
     * it.
     */
    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    /**
     * Absolute path of the file being recorded; stopRecord reads it and clears it together with
     * the recorder.
     */
    private var recordPath: String? = null

    /**
     * The last request given to startRecord, kept so permissionCallback can retry it; it starts as
     * an empty AudioRequest.
     */
    private var currentUserId = AudioRequest()
    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it may start an
     * asynchronous request and returns false at once, so the current start fails and any retry
     * comes from permissionCallback.
     */
    private fun hasRecordPermission(): Boolean {
        return if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED) {
            // A non-Activity context cannot show the permission dialog, so no request is made and
            // the start simply fails.
            if (context is Activity) {
                PermissionDispatcher.requestPermissions(context,
                    PermissionRequestCodes.requestCode(),
                    arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),permissionCallback)
            }
            Logger.d(tag, "no audio permission , try request")
            false
        } else {
            true
        }
    }

    /**
     * Receives the answer to the request started in hasRecordPermission.
     */
    private val permissionCallback = object : PermissionCallback() {
        override fun onRequestPermissionsResult(
            permissions: Array<String>,
            grantResults: IntArray
        ) {
            // An empty result array, as from a cancelled request, does nothing. Recording is
            // retried once the microphone is granted: the app's own external files folder needs
            // no storage permission, which recent Android versions always deny.
            if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
                // Finds the microphone entry by name, not by position. If RECORD_AUDIO is absent,
                // indexOf gives -1, getOrNull gives null, and the result counts as denied.
                val isMicGranted = grantResults.getOrNull(permissions.indexOf(Manifest.permission.RECORD_AUDIO)) == PackageManager.PERMISSION_GRANTED
                if (isMicGranted) {
                    // retry the recording that was waiting for the permission
                    Logger.d(tag, "audioPermission allow")
                    startRecord(currentUserId)
                } else {
                    Logger.d(tag, "audioPermission denied")
                    MeemoUtil.toastOnUi(context, "please allow permissions to record audio")
                }
            }
        }
    }



    override fun startRecord(userId: AudioRequest): AudioResult {
        currentUserId = userId
        if (!hasRecordPermission()) {
            Logger.i(tag, "unable to record audio because of permission limit or other reason. permission granted ? "
                        + ContextCompat.checkSelfPermission(context, Manifest
                    .permission.RECORD_AUDIO))
            return AudioResult().apply { success = false }
        }

        Logger.d(tag, "trying to record")
        // A recording still running is ended; each start records with a fresh recorder.
        recorder?.release()
        // The setters below keep the order MediaRecorder requires: source, output format, encoder,
        // output file, then prepare and start.
        recorder = MediaRecorder()
        return try {
            recorder!!.run {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                // AMR narrowband works at 8000 Hz, matching the format and encoder chosen above.
                setAudioSamplingRate(8000)
                val audioDir =
                    File(context.getExternalFilesDir(""), "audio")
                if (!audioDir.exists()) {
                    audioDir.mkdirs()
                }
                // The name joins a timestamp in the yyyy_MM_dd_HHmmss pattern with the request
                // value, so value 42 gives <timestamp>_42.amr; a null value leaves the name ending
                // in _.amr.
                val audio =
                    File(
                        audioDir,
                        "${SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.getDefault()).format(Date())}_${userId.value ?: ""}.amr"
                    )
                // Two starts in the same second with the same value produce the same name, so the
                // older file is replaced.
                if (audio.exists()) {
                    audio.delete()
                }
                audio.createNewFile()
                audio.deleteOnExit()
                recordPath = audio.absolutePath
                setOutputFile(recordPath)
                prepare()
                start()
            }
            Logger.i(tag, "start record now")
            AudioResult().apply {
                success = true
            }
        } catch (e: Throwable) {
            // With the recorder released and the path cleared, a later stopRecord returns an
            // empty value instead of a file that was never recorded, and the next start works.
            recorder?.release()
            recorder = null
            recordPath = null
            Logger.e(tag, "startRecordAudio with err", e)
            AudioResult().apply {
                success = false
            }
        }
    }

    /**
     * Returns an empty value when no recorder exists or it recorded nothing. The recorder is
     * dropped either way, so the next startRecord builds a fresh one.
     */
    override fun stopRecord(): AudioRequest {
        // path.value stays unset when no recorder exists.
        val path = AudioRequest()
        recorder?.run {
            // stop throws when no audio was recorded yet (a very short recording): no file then.
            path.value = try {
                stop()
                // startRecord sets recordPath before calling start, so after a successful stop
                // this is the recorded file.
                recordPath ?: ""
            } catch (e: RuntimeException) {
                Logger.e(tag, "stopRecord with err", e)
                ""
            }
            release()
            recordPath = null
        }
        recorder = null
        return path
    }

    override fun stopPlayer() {
        // The player is cleared after release so that play and release never touch a released
        // instance.
        player?.pause()
        player?.release()
        player = null
    }

    override fun play(arg: AudioRequest): DurationResult {
        // The value must be a path or URL; a null value throws here.
        val audioPath = arg.value!!
        // Any value starting with http, https included, skips the local file check and goes
        // straight to the player.
        val isHttpPlay = audioPath.startsWith("http")
        if (!isHttpPlay) {
            val file = File(audioPath)
            if (!file.exists() || file.isDirectory) {
                Logger.d(tag, "audio file not exist : $audioPath")
                return DurationResult().apply {
                    duration = 0
                }
            }
        }
        // Any older player is released first, so only one plays at a time.
        player?.run {
            release()
            player = null
        }
        // Only IOException is caught. After such a failure the player is null, so the returned
        // duration is 0.
        try {
            player = MediaPlayer()
            player?.run {
                isLooping = false
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                setDataSource(audioPath)
                prepare()
                start()
            }
        } catch (e: IOException) {
            Logger.e(tag, "audio play err", e)
            player?.release()
            player = null
        }
        // Duration in milliseconds from the prepared player, or 0 when the file is missing or
        // setup failed.
        return DurationResult().apply {
            duration = player?.duration?.toLong() ?: 0
        }
    }

    /**
     * stopRecord returns the recorded path, but it is discarded here.
     */
    override fun release() {
        stopRecord()
        player?.run {
            pause()
            release()
            player = null
        }
    }
}
