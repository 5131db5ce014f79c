package com.alletia.flutter.engine

/** The outcome of loading the Flutter assets: errorCode 0 with the assets, or an error and its message. */
interface AssetsLoadListener {
    fun onResult(errorCode: Int, message: String?, assets: AssetsInfo?)
}
