package remoteconfig

import android.content.Context
import com.alletia.common.log.Level
import log.Logger

/** Applies what the running SDK can change at once when a new config arrives. */
object ConfigApplier {
    fun applyConfig(context: Context, configMap: Map<String, String?>) {
        val debugLog = configMap["debugLog"]
        if (debugLog != null) {
            Logger.setLevel(if (debugLog == "1" || debugLog == "true") Level.VERBOSE else Level.INFO)
        }
    }
}
