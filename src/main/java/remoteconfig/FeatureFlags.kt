package remoteconfig

import com.alletia.meemo.utils.ConfigFlags
import com.alletia.meemo.utils.MeemoUtil

/** Switches taken from the remote config and kept (in ConfigFlags) until the next config. */
object FeatureFlags {
    private const val PREFIX = "feature_"

    /** Takes [key] from [configMap]: "1"/"true" turn it on, any other value off; an absent key leaves it. */
    fun update(key: String, configMap: Map<String, String?>) {
        if (!configMap.containsKey(key)) return
        ConfigFlags.putBoolean(PREFIX + key, MeemoUtil.parseBoolean(configMap[key]))
    }

    fun isEnabled(key: String, default: Boolean): Boolean = ConfigFlags.getBoolean(PREFIX + key, default)
}
