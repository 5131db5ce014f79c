package app.platformutil

/** Request codes of the SDK's permission requests, so results can be told from the host's own. */
object PermissionRequestCodes {
    private const val RECORD_AUDIO = 0x4D45

    fun requestCode(): Int = RECORD_AUDIO
}
