package preload

/** Tells whether the club can be started (its native libraries are in place) for a command. */
interface PreloadChecker {
    fun isAvailable(cmd: String): Boolean
}
