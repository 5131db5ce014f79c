package testhost

import android.app.Application
import android.os.Looper
import backend.BackendServer
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol
import com.alletia.meemo.utils.net.CoreNet
import remoteconfig.ConfigCallback
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.content.Context
import android.content.ContextWrapper
import com.alletia.meemo.utils.ObbFileUtil
import dalvik.system.PathClassLoader
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** What the tests share: the app, the backend stand-in pointed at by the manifest's host settings, and a wait. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts the backend with [config] as its config file and points the host settings at it, then CoreNet.init. */
    fun startBackend(config: String = "{}", logExclude: String = ""): BackendServer {
        val file = File.createTempFile("config", ".json").apply { writeText(config); deleteOnExit() }
        val server = BackendServer(file)
        pointHostsAt(server.url, logExclude)
        return server
    }

    /** [startBackend], then the SDK's config request to it, waited for. */
    fun startWithConfig(config: String): BackendServer {
        val server = startBackend(config)
        var answered = false
        PBConfigMgr.getInstance().requestConfig(PBConfigProtocol.ClientKVReq(), object : ConfigCallback {
            override fun onResult(code: Int, configMap: Map<String, String>) { answered = true }
        }, true, false)
        await { answered }
        return server
    }

    /** The params of each report the backend received under [name]. */
    fun BackendServer.reportsNamed(name: String): List<Map<*, *>> =
        reports.map { it["params"] as Map<*, *> }.filter { it["name"] == name }

    fun pointHostsAt(url: String, logExclude: String = "") {
        val meta = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        listOf("meemo.host.api", "meemo.host.report", "meemo.host.config").forEach { meta.putString(it, url) }
        meta.putString("meemo.log.exclude", logExclude)
        CoreNet.init(app)
    }

    /**
     * The app as a device runs it: its native libraries lie in a folder named for its ABI (<data dir>/lib/arm64),
     * and its classes come from a dex class loader, whose native library path the SDK extends.
     */
    fun deviceContext(): Context {
        app.applicationInfo.nativeLibraryDir = File(app.applicationInfo.dataDir, "lib/arm64").apply { mkdirs() }.path
        val loader = PathClassLoader("", app.applicationInfo.nativeLibraryDir, app.classLoader)
        return object : ContextWrapper(app) {
            override fun getClassLoader(): ClassLoader = loader
            override fun getApplicationContext(): Context = this
        }
    }

    /** Writes the game's main OBB with the SDK's shipped libraries (src/main/obb); [edit] may change an entry's bytes. */
    fun installObb(context: Context, edit: (String, ByteArray) -> ByteArray = { _, bytes -> bytes }): File {
        val obb = File(ObbFileUtil.getObbPath(context)).apply { parentFile!!.mkdirs() }
        val shipped = File("src/main/obb")
        ZipOutputStream(obb.outputStream()).use { zip ->
            shipped.walkTopDown().filter { it.isFile }.forEach { file ->
                val name = file.relativeTo(shipped).invariantSeparatorsPath
                zip.putNextEntry(ZipEntry(name))
                zip.write(edit(name, file.readBytes()))
                zip.closeEntry()
            }
        }
        return obb
    }

    /** Runs the main looper until [done] holds, for up to 10 s. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
