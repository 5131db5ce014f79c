package com.alletia.meemo.utils.net

import org.chromium.net.CronetEngine

/** The outcome of starting Cronet: the engine and where it came from, or nulls when there is none. */
interface CronetInitCallback {
    fun onResult(engine: CronetEngine?, type: CoreNet.CronetType?, error: Throwable?)
}
