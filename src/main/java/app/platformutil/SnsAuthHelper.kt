/*
 * Builds the login-state query from the in-memory auth holder, falling back to the SNS string
 * cached under sns_info. resolveRouteQuery prefers a query taken from a route that mentions
 * openid. saveSnsInfo writes the cache and broadcasts within the app when the holder reports a
 * change. Failures are logged and become empty or null results rather than being thrown.
 */
package app.platformutil

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.alletia.meemo.utils.AbiInfoHolder
import com.alletia.meemo.utils.ConfigFlags
import com.alletia.meemo.utils.UriParser
import log.Logger

/**
 * SNS 登录态读取与保存。
 */
object SnsAuthHelper {

    /**
     * 组装登录态 query 串（不含 `?`）。
     */
    fun buildAuthQuery(): String {
        val holder = AbiInfoHolder.getInstance()
        // Values are concatenated exactly as the holder returns them. onAuthQueryBuilt runs only
        // on this in-memory path, never for the cached fallback.
        if (!TextUtils.isEmpty(holder.getOpenId())) {
            val query =
                "openId=" + holder.getOpenId() +
                "&ticket=" + holder.getTicket() +
                "&uid=" + holder.getUid() +
                "&env=" + holder.getEnv() +
                "&accountregion=" + holder.getAccountRegion() +
                "&lang=" + holder.getLang() +
                "&region=" + holder.getRegion()
            holder.onAuthQueryBuilt()
            return query
        }
        try {
            val cacheSnsInfo = loadSnsInfo()
            if (!cacheSnsInfo.isNullOrEmpty()) {
                // The cached string is parsed as a URI and only its encoded query is returned; a
                // null parse gives an empty string.
                val uri: Uri? = UriParser.parseUri(cacheSnsInfo)
                return uri?.encodedQuery ?: ""
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.error("AuthUtil", "cacheSnsInfo parse", e)
        }
        return ""
    }

    /**
     * 从 [initialRoute] 中解析 query，为空时回退 [buildAuthQuery]。
     */
    fun resolveRouteQuery(initialRoute: String?): String {
        var query = ""
        try {
            // The match ignores case, so openId or OPENID qualifies; a route without it goes
            // straight to buildAuthQuery.
            if (!initialRoute.isNullOrEmpty() && initialRoute.contains("openid", true)) {
                val uri: Uri? = UriParser.parseUri(initialRoute)
                query = uri?.encodedQuery ?: ""
                Logger.debug("AuthUtil", "pin_widget_request initialRoute:$initialRoute\n query:$query")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.error("AuthUtil", "initialRoute parse", e)
        }

        return if (TextUtils.isEmpty(query)) buildAuthQuery() else query
    }

    /**
     * 读取本地缓存的 SNS 信息。
     */
    fun loadSnsInfo(): String? {
        return try {
            ConfigFlags.getString("sns_info", "")
        } catch (e: Throwable) {
            Logger.error("AuthUtil", "", e)
            // Null marks a read failure, and buildAuthQuery treats it like an empty value.
            null
        }
    }

    /**
     * 保存 SNS 信息，并在登录态发生变化时发出登录态变更广播。
     */
    fun saveSnsInfo(context: Context, snsInfo: String) {
        try {
            Logger.debug("AuthUtil", "saveGameInfo")
            // The old value is read before the overwrite so the change check compares previous
            // against new.
            val previous = loadSnsInfo()
            ConfigFlags.putString("sns_info", snsInfo)
            // An empty string is still written under sns_info but is not passed to the holder.
            if (snsInfo.isNotEmpty()) {
                AbiInfoHolder.getInstance().updateAuthInfo(snsInfo)
            }
            if (AbiInfoHolder.getInstance().isAuthInfoChanged(previous, snsInfo)) {
                try {
                    // setPackage limits delivery to this app, and a send failure is caught here,
                    // so it is not logged as a save error.
                    val intent = Intent("com.alletia.meemo.auth_changed")
                    intent.setPackage(context.packageName)
                    intent.putExtra("from", "auth_change")
                    context.sendBroadcast(intent)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        } catch (e: Throwable) {
            Logger.error("AuthUtil", "", e)
        }
    }
}
