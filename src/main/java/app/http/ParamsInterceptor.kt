/*
 * Stamps every outgoing request with identity, locale, version and device headers read from
 * AbiInfoHolder, MeemoUtil, SceneInfo, DeviceUtils, OsInfo and Build, then forwards the rebuilt
 * request. header() replaces any existing value with the same name, so values set earlier in the
 * chain for these names are overwritten.
 */
package app.http

import android.os.Build
import com.alletia.meemo.utils.AbiInfoHolder
import com.alletia.meemo.utils.DeviceUtils
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.OsInfo
import com.alletia.meemo.utils.SceneInfo
import okhttp3.Interceptor
import okhttp3.Response

class ParamsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val builder = request.newBuilder()

        // The holder is read on each call, so headers reflect its values at the time of the
        // request.
        val abiInfo = AbiInfoHolder.getInstance()
        // openid, uid and account_type are set raw, while most other string values pass through
        // urlEncode.
        builder.header("openid", abiInfo.openId)
        builder.header("uid", abiInfo.uid)
        builder.header("ticket", MeemoUtil.urlEncode(abiInfo.ticket))
        builder.header("lang", MeemoUtil.urlEncode(abiInfo.lang))
        builder.header("region", MeemoUtil.urlEncode(abiInfo.region))
        builder.header("ipregion", MeemoUtil.urlEncode(abiInfo.ipRegion))
        builder.header("loc", MeemoUtil.urlEncode(abiInfo.loc))
        builder.header("partition", MeemoUtil.urlEncode(abiInfo.partition))
        builder.header("pkgName", MeemoUtil.urlEncode(MeemoUtil.packageName))
        builder.header("gameInstallVersion", MeemoUtil.urlEncode(SceneInfo.gameInstallVersion()))

        // The suffix depends on flag headers set on the original request; those flags stay on the
        // request. If both are "true", subpackageApiFormat wins. E.g. with appVersion "1.2.0" and
        // subpackageApiFormat "true", appversion becomes "1.2.0_" followed by getCpuArch().
        val appVersionSuffix = when {
            request.header("subpackageApiFormat") == "true" -> "_${MeemoUtil.getCpuArch()}"
            request.header("separateAarSoApi") == "true" -> "_${MeemoUtil.getAbiName()}_sep_so"
            else -> ""
        }
        builder.header("appversion", abiInfo.appVersion + appVersionSuffix)
        builder.header("appid", "103")
        builder.header("os", "0")
        // Epoch milliseconds taken when the interceptor runs, so each pass through it gets a fresh
        // value.
        builder.header("requesttime", System.currentTimeMillis().toString())
        builder.header("patch_version", MeemoUtil.urlEncode(abiInfo.patchVersion))
        builder.header("account_type", abiInfo.accountType)
        builder.header("brand", MeemoUtil.urlEncode(Build.BRAND))
        builder.header("model", MeemoUtil.urlEncode(Build.MODEL))
        builder.header("sysLang", MeemoUtil.urlEncode(MeemoUtil.getLocaleString()))
        builder.header("timeZone", MeemoUtil.urlEncode(MeemoUtil.getTimeZoneId()))
        builder.header("tz_offset", MeemoUtil.getTimeZoneOffsetMinutes().toString())
        builder.header("os_version", Build.VERSION.SDK_INT.toString())
        builder.header("widget", abiInfo.widget.toString())
        builder.header("game_version_code", MeemoUtil.urlEncode(MeemoUtil.getVersionCode().toString()))
        builder.header("cpu_arc", MeemoUtil.getCpuArch())
        builder.header("standby", DeviceUtils.standby(MeemoUtil.requireAppContext()).toString())

        // Name and version are joined with a colon and then encoded as a single value.
        builder.header("os_info", MeemoUtil.urlEncode(OsInfo.osName + ":" + OsInfo.osVersion))
        request = builder.build()
        return chain.proceed(request)
    }
}
