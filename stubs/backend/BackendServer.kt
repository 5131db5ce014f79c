/*
 * Stand-in for the SDK's backend (the real one can't be reached from here): a small HTTP server on
 * the loopback address. POST /config/get answers the key/value config read from a JSON file that
 * the run provides ({"key": "value", ...}); POST /report/send keeps each report it receives;
 * POST /patch/check answers the patch that the config's "patch_version"/"patch_file" name (the
 * file's path relative to the config file), with its address on this server; GET /patches/<name>
 * serves that file's bytes.
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class BackendServer(private val configFile: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val gson = Gson()

    /** Every report received, as its JSON body. */
    val reports: MutableList<Map<String, Any?>> = CopyOnWriteArrayList()

    val port: Int get() = server.address.port
    val url: String get() = "http://localhost:$port"

    init {
        server.createContext("/config/get") { ex -> answer(ex) { mapOf("code" to 0, "data" to readConfig()) } }
        server.createContext("/report/send") { ex ->
            answer(ex) {
                @Suppress("UNCHECKED_CAST")
                reports.add(gson.fromJson(ex.requestBody.reader().readText(), Map::class.java) as Map<String, Any?>)
                mapOf("code" to 0)
            }
        }
        server.createContext("/patch/check") { ex ->
            answer(ex) {
                val config = readConfig()
                val address = patchFile(config)?.let { "$url/patches/${it.name}" }
                mapOf("code" to 0, "data" to mapOf("version" to config["patch_version"], "url" to address))
            }
        }
        server.createContext("/patches/") { ex ->
            val bytes = patchFile(readConfig())?.takeIf { it.isFile && ex.requestURI.path == "/patches/${it.name}" }?.readBytes()
            ex.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> bytes?.let(out::write) }
        }
        server.start()
    }

    private fun readConfig(): Map<String, String> =
        JsonParser.parseString(configFile.readText()).asJsonObject.entrySet()
            .associate { (k, v) -> k to if (v.isJsonPrimitive) v.asString else v.toString() }

    private fun patchFile(config: Map<String, String>): File? = config["patch_file"]?.let { configFile.resolveSibling(it) }

    private fun answer(ex: HttpExchange, body: () -> Any) {
        val (code, text) = try {
            200 to gson.toJson(body())
        } catch (e: Exception) {
            500 to gson.toJson(mapOf("code" to 500, "msg" to e.toString()))
        }
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
