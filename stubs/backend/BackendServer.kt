/*
 * Stand-in for the SDK's backend (the real one can't be reached from here): a small HTTP server on
 * the loopback address. POST /config/get answers the key/value config read from a JSON file that
 * the run provides ({"key": "value", ...}); POST /report/send keeps each report it receives;
 * POST /patch/check answers the newest patch listed in the config's "patch_version"/"patch_url".
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class BackendServer(private val configFile: File, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val gson = Gson()

    /** Every report received, as its JSON body. */
    val reports: MutableList<Map<String, Any?>> = Collections.synchronizedList(mutableListOf())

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
                mapOf("code" to 0, "data" to mapOf("version" to config["patch_version"], "url" to config["patch_url"]))
            }
        }
        server.start()
    }

    private fun readConfig(): Map<String, String> =
        JsonParser.parseString(configFile.readText()).asJsonObject.entrySet()
            .associate { (k, v) -> k to if (v.isJsonPrimitive) v.asString else v.toString() }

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
