package remoteconfig

/** The answer to a config request: code 0 and the config, or a non-zero code and an empty map. */
interface ConfigCallback {
    fun onResult(code: Int, configMap: Map<String, String>)
}
