package remoteconfig

import com.alletia.meemo.utils.ConfigFlags

/** Switches taken from the remote config and kept (in ConfigFlags) until the next config. */
object FeatureFlags {
    private const val PREFIX = "feature_"

    /** Takes [key] from [configMap]: "1"/"true" turn it on, any other value off; an absent key leaves it. */
    fun update(key: String, configMap: Map<String, String?>) {
        if (!configMap.containsKey(key)) return
        val value = configMap[key]
        ConfigFlags.putBoolean(PREFIX + key, value == "1" || value.equals("true", ignoreCase = true))
    }

    fun isEnabled(key: String, default: Boolean): Boolean = ConfigFlags.getBoolean(PREFIX + key, default)
}
