package remoteconfig

import android.content.Context
import com.alletia.common.log.Level
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.CronetInitCallback
import com.alletia.meemo.utils.net.CronetInitializer
import log.Logger
import org.chromium.net.CronetEngine

/** Applies what the running SDK can change at once when a new config arrives. */
object ConfigApplier {
    fun applyConfig(context: Context, configMap: Map<String, String?>) {
        val debugLog = configMap["debugLog"]
        if (debugLog != null) {
            Logger.setLevel(if (debugLog == "1" || debugLog == "true") Level.VERBOSE else Level.INFO)
        }
        // QUIC on: Cronet starts, and CoreNet keeps the engine it hands back.
        if (CoreNet.isCronetEnabled()) {
            CronetInitializer.initAsync(context, object : CronetInitCallback {
                override fun onResult(engine: CronetEngine?, type: CoreNet.CronetType?, error: Throwable?) {
                    if (engine != null) CoreNet.getInstance().setCronetEngine(engine, type)
                }
            })
        }
    }
}
