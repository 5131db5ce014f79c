package app.prelaunch

/** Names of the query parameters that widget routes carry. */
object ParamKeys {
    fun sceneKey(): String = "scene"
}
