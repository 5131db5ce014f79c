package com.alletia.flutter.const_

/**
 * The club's native libraries that ship outside the APK's library folder (in the game's OBB, under
 * lib/<abi>/), and what each one must be: CRC32, length and MD5, keyed "<name>_<abi prefix>"
 * ("libapp.so_arm64"). Here the shipped libraries are the placeholder files in src/main/obb.
 */
object SoConst {
    class SoItem(val name: String, val isRequired: Boolean)

    val SLICE_SO_LIST = listOf(
        SoItem("libapp.so", true),
        SoItem("libflutter.so", true),
        SoItem("libsentry.so", false),
        SoItem("libsentry-android.so", false),
    )

    val MAP_CRC_SO: Map<String, Any> = mapOf(
        "libapp.so_arm64_crc" to "2523707046",
        "libflutter.so_arm64_crc" to "2929477779",
        "libsentry.so_arm64_crc" to "3985161397",
        "libsentry-android.so_arm64_crc" to "1840766314",
        "libapp.so_armeabi_crc" to "1095181939",
        "libflutter.so_armeabi_crc" to "3111322414",
        "libsentry.so_armeabi_crc" to "3229480219",
        "libsentry-android.so_armeabi_crc" to "4234739002",
    )

    val MAP_LEN_SO: Map<String, Any> = mapOf(
        "libapp.so_arm64_len" to 34L,
        "libflutter.so_arm64_len" to 38L,
        "libsentry.so_arm64_len" to 37L,
        "libsentry-android.so_arm64_len" to 45L,
        "libapp.so_armeabi_len" to 36L,
        "libflutter.so_armeabi_len" to 40L,
        "libsentry.so_armeabi_len" to 39L,
        "libsentry-android.so_armeabi_len" to 47L,
    )

    val MAP_MD5_SO: Map<String, Any> = mapOf(
        "libapp.so_arm64" to "53c414a73a1e5cc972b1f6d629ed54b0",
        "libflutter.so_arm64" to "0172a4f5bc6050ae67548efb4add0d64",
        "libsentry.so_arm64" to "65144c55e57b6acbcecbe3620e2a4b5d",
        "libsentry-android.so_arm64" to "996ba6950ec2fc0fb97b0b56b2896fa9",
        "libapp.so_armeabi" to "4a32d54429e81a30af5d48d44ac82ff2",
        "libflutter.so_armeabi" to "0fa608b93de08cda6e435adea3127f21",
        "libsentry.so_armeabi" to "eead32c934e00a53b2f37790b0672a2c",
        "libsentry-android.so_armeabi" to "e0c526139959ceb74829c2286d5dfead",
    )
}
