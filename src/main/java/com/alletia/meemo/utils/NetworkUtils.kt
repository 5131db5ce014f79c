/*
 * Answers point-in-time questions about the device's network through ConnectivityManager: whether
 * it is disconnected, metered, behind a captive portal or routed through a VPN, and what
 * background-data restriction applies to this app. collectNetworkState gathers those answers into
 * one map, adding version-gated keys only where the platform supports them. A ConnectivityManager
 * callback logs availability, loss and capability changes, and stores the latest captive-portal
 * flag in portalState. When contextRef still holds a live Context, the callback also logs the
 * results of the query helpers.
 */
package com.alletia.meemo.utils

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi

import java.io.BufferedReader
import java.io.FileReader
import java.lang.ref.WeakReference

object NetworkUtils {

    /**
     * Last CAPTIVE_PORTAL capability seen by onCapabilitiesChanged; it starts false and is
     * overwritten on each capability change.
     */
    private var portalState = false
    /**
     * Held weakly so this singleton does not keep a Context alive; when it is null or cleared,
     * onCapabilitiesChanged skips the extra log of the query helpers.
     */
    private var contextRef: WeakReference<Context>? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.d("NetworkUtils", "onAvailable network:$network.")
        }

        override fun onCapabilitiesChanged(
            network: Network, networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            val isUnMetered = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            val isVpnConnected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            val isInterNet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isVpn = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            val isValid =
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // This is the raw captive-portal flag. isPortalActive also requires INTERNET.
            portalState = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
            contextRef?.get()?.let {
                Log.d(
                    "NetworkUtils",
                    "xxxxxx portalConnected:${isPortalActive(it)} vpn:${isVpnActive(it)} restrict status:${
                        getRestrictBgStatus(
                            it
                        )
                    }"
                )
            }
            Log.d(
                "NetworkUtils",
                "onCapabilitiesChanged unmetered:$isUnMetered interNet:$isInterNet notVpn:$isVpnConnected isVpn:$isVpn " + "\nvalid:$isValid portal:$portalState "
            )
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Log.d("NetworkUtils", "onLost $network")
        }
    }

    /**
     * Returns -1 whenever the active network is unmetered, a value distinct from the platform's
     * restrict-background status codes, so callers can tell "not applicable" from a real status;
     * on a metered network it returns ConnectivityManager.restrictBackgroundStatus for this app.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun getRestrictBgStatus(context: Context): Int {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // 当前仅当处于计费网络才需要处理这个问题
        if (!connectivityManager.isActiveNetworkMetered) return -1
        return connectivityManager.restrictBackgroundStatus
    }

    /**
     * Builds a map with connected, vpn and metered always present, portal added from API 23, and
     * getAppRestrictBgStatus added from API 24 only while metered; any Throwable from a helper,
     * such as isDisconnected, which has no catch of its own, yields an empty map instead of a
     * partial one.
     */
    @TargetApi(Build.VERSION_CODES.N)
    fun collectNetworkState(context: Context): Map<String, Any?> {
        return try {
            val m = mutableMapOf<String, Any?>(
                "connected" to !isDisconnected(context),
                "vpn" to isVpnActive(context),
                "metered" to isMetered(context),
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                m += "portal" to isPortalActive(context)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isMetered(context)) {
                m += "getAppRestrictBgStatus" to getRestrictBgStatus(context)
            }
            m
        } catch (e: Throwable) {
            e.printStackTrace()
            emptyMap()
        }
    }

    /**
     * 设备是否正在使用计费线路
     */
    fun isMetered(context: Context): Boolean {
        // Any failure is logged and reported as not metered.
        try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return connectivityManager.isActiveNetworkMetered
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 设备是否断网.
     * 这个与系统网络设置有关，这里表示系统网络是否正常
     */
    fun isDisconnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo

        // A null activeNetworkInfo means there is no default network, so that case and a network
        // that is present but not connected both count as disconnected.
        return activeNetworkInfo == null || !activeNetworkInfo.isConnected
    }

    /**
     * 当前网络连接是否有portal
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun isPortalActive(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, means no portal is reported.
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
        return if (capabilities != null) {
            // A network behind a portal is never validated, so only INTERNET and CAPTIVE_PORTAL count.
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        } else false
    }

    fun isVpnActive(context: Context): Boolean {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            //flag if VPN connection exist
            var vpnExists = false

            // below API 23, look for tunnel interfaces in the routing table
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Scans the raw routing-table text for the substrings tun0 or ppp0 anywhere in a
                // line; the first match ends the scan.
                val reader = BufferedReader(FileReader("/proc/net/route"))
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    if (line!!.contains("tun0") || line!!.contains("ppp0")) {
                        // There is a VPN connection, as tun0 or ppp0 are network tunnels used by VPNs
                        vpnExists = true
                        break
                    }
                }
                reader.close()
            } else {
                // From API 23, every known network is checked, not only the active one, and the
                // first with a VPN transport returns true at once.
                val nets = cm.allNetworks
                for (net in nets) {
                    val caps = cm.getNetworkCapabilities(net)
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return true
                    }
                }
            }
            return vpnExists
        } catch (e: Throwable) {
            e.printStackTrace()
            return false
        }
    }
}
