/*
 * Holds app-wide constants and device and package lookups, plus one private SharedPreferences file
 * for stored values such as the cache version, messaging token, first-run flag, badge count and
 * autologin key. Every setter writes with commit, so the value is on disk before it returns.
 */
package rsea.app.core.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class WInfo {

    private static final String TAG = "WInfo";
    public static String CHANNEL_ID = "kosha_safetyapp";
    public static String SITE_URL = "https://www.safety-portal.example/safety119";
    private static String PREF_APP = "_pref_app";

    public static String getPackage(Context context) {
        return context.getPackageName();
    }

    public static String getVersion(Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi.versionName;
    }

    /**
     * Compares the stored cache version with the app version part by part as integers and returns
     * the larger, falling back to the app version when the part counts differ or all parts are
     * equal. Stored 1.10.0 against app 1.9.5 returns 1.10.0 at the second part. A never-set value
     * is an empty string, which splits into one empty part: against a one-part app version,
     * parsing it throws and the catch returns the app version.
     */
    public static String getCacheVersion(Context context) {
        try{
            String cache_v = getPrefrence(context).getString("kCacheVersion", "");
            String app_v = getVersion(context);
            String[] cache_v_ = cache_v.split("\\.");
            String[] app_v_ = app_v.split("\\.");
            if(cache_v_.length != app_v_.length) return app_v;
            for(int i=0; i<app_v_.length; i++) {
                if(Integer.valueOf(cache_v_[i]) > Integer.valueOf(app_v_[i])) return cache_v;
                else if(Integer.valueOf(cache_v_[i]) < Integer.valueOf(app_v_[i])) return app_v;
            }
            return app_v;
        }catch(Exception e) {
            return getVersion(context);
        }
    }
    public static void setCacheVersion(Context context, String version) {
        getEditor(context).putString("kCacheVersion", version).commit();
    }

    /**
     * Derives a stable identifier from the ANDROID_ID string and the package name. Their hash
     * codes become the two halves of a UUID, printed in upper case, so the same device and package
     * always give the same value. A null ANDROID_ID is concatenated as the text null.
     */
    public static String getUDID(Context context) {
        // udid
        String deviceId = "";
        deviceId += Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        UUID deviceUuid = new UUID(deviceId.hashCode(), getPackage(context).hashCode());
        return deviceUuid.toString().toUpperCase();
    }

    /**
     * Prefers the network country ISO in upper case and falls back to the locale's country when
     * the network reports null.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm.getNetworkCountryIso() != null) return tm.getNetworkCountryIso().toUpperCase();
        else {
            return context.getResources().getConfiguration().locale.getCountry();
        }
    }

    private static SharedPreferences getPrefrence(Context context) {
        return context.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE);
    }
    private static SharedPreferences.Editor getEditor(Context context) {
        return context.getSharedPreferences(PREF_APP, Context.MODE_PRIVATE).edit();
    }
    public static void setFCM_KEY(Context context, final String key) {
        getEditor(context).putString("kFcmId", key.trim()).commit();
    }
    public static String getFCM_KEY(Context context) {
        return getPrefrence(context).getString("kFcmId", "");
    }
    public static void firstProcess(Context context, boolean fgv) {
        getEditor(context).putBoolean("kFirstProcess", fgv).commit();
    }
    /**
     * Reads true until firstProcess(context, false) has been stored.
     */
    public static boolean firstProcess(Context context) {
        return getPrefrence(context).getBoolean("kFirstProcess", true);
    }
    public static void setAppBadge(Context context, Integer badge) {
        getEditor(context).putInt("kAppBadge", badge).commit();
    }
    public static Integer getAppBadge(Context context) {
        return getPrefrence(context).getInt("kAppBadge", 0);
    }
    public static void autologinKey(Context context, final String v) {
        getEditor(context).putString("kAutologinKey",v).commit();
    }
    public static String autologinKey(Context context) {
        return getPrefrence(context).getString("kAutologinKey","");
    }
}
