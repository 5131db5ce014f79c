package com.alletia.meemo.utils;

import android.os.Build;
import android.os.Process;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's session state for this process: the auth fields that the game hands over as a query
 * string ("openid=..&ticket=..&uid=..&env=..&accountregion=..&lang=..&region=..&partition=.."),
 * the start time, the preload flag, the SDK version and the widget state.
 */
public final class AbiInfoHolder {
    public static final String SDK_VERSION = "1.0.0";
    private static final List<String> AUTH_KEYS = Arrays.asList(
            "openid", "ticket", "uid", "env", "accountregion", "lang", "region", "partition",
            "ipregion", "loc", "account_type", "appversion", "patch_version");
    private static final AbiInfoHolder INSTANCE = new AbiInfoHolder();

    private volatile Map<String, String> auth = new HashMap<>();
    private volatile long startTime;
    private volatile long authQueryTime;
    private volatile boolean preloadComplete;
    private volatile int widget;

    public static AbiInfoHolder getInstance() {
        return INSTANCE;
    }

    /** Replaces the auth fields with the ones in [authQuery]; keys are matched case-insensitively. */
    public void updateAuthInfo(String authQuery) {
        auth = parseAuth(authQuery);
    }

    /** True when the auth fields of the two query strings differ. */
    public boolean isAuthInfoChanged(String oldInfo, String newInfo) {
        return !parseAuth(oldInfo).equals(parseAuth(newInfo));
    }

    static Map<String, String> parseAuth(String query) {
        Map<String, String> fields = new HashMap<>();
        if (query == null) return fields;
        int start = query.indexOf('?');
        for (String pair : query.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).toLowerCase();
            if (!AUTH_KEYS.contains(key)) continue;
            try {
                fields.put(key, URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                fields.put(key, pair.substring(eq + 1));
            }
        }
        return fields;
    }

    private String field(String key) {
        String value = auth.get(key);
        return value == null ? "" : value;
    }

    public String getOpenId() { return field("openid"); }
    public String getTicket() { return field("ticket"); }
    public String getUid() { return field("uid"); }
    public String getEnv() { return field("env"); }
    public String getAccountRegion() { return field("accountregion"); }
    public String getLang() { return field("lang"); }
    public String getRegion() { return field("region"); }
    public String getPartition() { return field("partition"); }
    public String getIpRegion() { return field("ipregion"); }
    public String getLoc() { return field("loc"); }
    public String getAccountType() { return field("account_type"); }
    /** The patch version the auth string gives, else the club patch that ConchDownloader kept. */
    public String getPatchVersion() {
        String fromAuth = field("patch_version");
        return fromAuth.isEmpty() ? ConfigFlags.INSTANCE.getString("conch_patch_version", "") : fromAuth;
    }

    /** The game's version as the auth string gives it, else the installed version name. */
    public String getAppVersion() {
        String fromAuth = field("appversion");
        return fromAuth.isEmpty() ? MeemoUtil.Companion.getVersionName() : fromAuth;
    }

    /** Time the auth was last handed out as a query by the live session. */
    public void onAuthQueryBuilt() { authQueryTime = System.currentTimeMillis(); }
    public long getAuthQueryTime() { return authQueryTime; }

    public long getStartTime() { return startTime; }
    public void setStartTime(long time) { startTime = time; }

    public boolean isPreloadComplete() { return preloadComplete; }
    public void setPreloadComplete(boolean complete) { preloadComplete = complete; }

    public String getSdkVersion() { return SDK_VERSION; }

    /** Number of the SDK's widgets on the home screen, as recorded at start-up. */
    public int getWidget() { return widget; }
    public void setWidgetState(int installedWidgets) { widget = installedWidgets; }

    /** True when the process runs with the device's preferred ABI (a 64-bit process on a 64-bit device). */
    public boolean isAbiMatch() {
        return Process.is64Bit() == (Build.SUPPORTED_64_BIT_ABIS.length > 0);
    }
}
