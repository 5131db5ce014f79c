/*
 * Reads a text asset fully into a UTF-8 string. It uses a plain file read when the Flutter loader
 * reports a non-empty app bundle path, and the context's AssetManager otherwise. Errors are logged
 * and swallowed, so callers get whatever text was appended before the failure.
 */
package app.platformutil

import android.content.Context
import android.util.Log
import io.flutter.FlutterInjector
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader

/**
 * 从 assets 读取文本资源工具。
 * 当 FlutterLoader 返回的路径非空时，直接按文件路径读取 [assetPath]。
 */
object AssetReader {
    /** 读取 Asset 文本内容，失败时返回已读取的部分（可能为空字符串）。 */
    fun readAssetToString(context: Context, assetPath: String?): String {
        val text = StringBuilder()
        var src: InputStream? = null
        var reader: InputStreamReader? = null
        var bfReader: BufferedReader? = null
        var isDebug = false

        try {
            val flutterLoader = FlutterInjector.instance().flutterLoader()
            val localPath = flutterLoader.findAppBundlePath()
            // When findAppBundlePath returns a non-empty path, assetPath is treated as a
            // filesystem path rather than a name inside assets.
            isDebug = localPath != null && localPath.isNotEmpty()

            src = if (isDebug) {
                FileInputStream(assetPath)
            } else {
                // A null assetPath throws here, and the catch below turns that into an empty
                // result.
                context.assets.open(assetPath!!)
            }

            reader = InputStreamReader(src, "UTF-8")
            bfReader = BufferedReader(reader)

            val buffer = CharArray(8192)
            while (true) {
                val n = bfReader.read(buffer)
                // read returns -1 at end of stream, and only the n chars actually filled are
                // appended, so a short final chunk is copied without stale buffer data.
                if (n < 0) break
                text.append(buffer, 0, n)
            }
        } catch (e: Exception) {
            Log.e("AssetsUtil", "readAssetToString: $isDebug", e)
        } finally {
            try {
                src?.close()
                reader?.close()
                bfReader?.close()
            } catch (e: Throwable) {
                Log.e("AssetsUtil", "close input stream err: e$e")
            }
        }
        return text.toString()
    }
}
