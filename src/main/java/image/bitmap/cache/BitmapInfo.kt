package image.bitmap.cache

/** What the Dart side gets for a decoded bitmap: its pixel address, format, size and decoder handle. */
class BitmapInfo {
    var address: Long = 0
    var format: String = ""
    var width: Int = 0
    var height: Int = 0
    var handle: Long = 0

    fun toMap(): Map<String, Any> =
        mapOf("address" to address, "format" to format, "width" to width, "height" to height, "handle" to handle)
}
