/*
 * Manages WebView cookies for the site URL held in WInfo: replacing the session from a JSON array,
 * reading the cookie header, clearing session cookies and setting one cookie with a completion
 * callback. Each method branches on Lollipop, where older devices use CookieSyncManager or fixed
 * 500 ms sleeps in place of flush and callbacks.
 */
package rsea.app.core.tools;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import org.json.JSONArray;

public class CookieTools {
    /**
     * Removes existing session cookies first, then sets each array entry as a cookie string for
     * the site, so an empty array leaves the session cleared. On pre-Lollipop devices two
     * half-second sleeps block the calling thread for about a second, giving the sync manager time
     * to write.
     */
    public static void saveSession(Context context, JSONArray cookies) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            CookieManager cMan = CookieManager.getInstance();
            cMan.setAcceptCookie(true);
            cMan.removeSessionCookie();
            cookieSyncManager.startSync();
            try{Thread.sleep(500);}catch(InterruptedException e) {e.printStackTrace();}
        } else {
            CookieManager.getInstance().removeSessionCookie();
        }
        if(cookies.length() != 0) {
            for(int i=0; i<cookies.length(); i++) {
                CookieManager.getInstance().setCookie(WInfo.SITE_URL, cookies.optString(i));
            }
        }
        // flush persists the new cookies to storage right away.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().flush();
        else {
            try{Thread.sleep(500);}catch(InterruptedException e) {e.printStackTrace();}
        }
    }
    public static String getSessionCookie(Context context) {
        CookieManager cMan = CookieManager.getInstance();
        return cMan.getCookie(WInfo.SITE_URL);
    }
    /**
     * Before Lollipop the removal is synchronous and the callback always reports true.
     */
    public static void clearSessionCookie(Context context, ValueCallback<Boolean> callback) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().removeSessionCookies(callback);
        else {
            CookieManager.getInstance().removeSessionCookie();
            callback.onReceiveValue(true);
        }
    }
    public static void createCookie(final Context context,final String cookie, final OnCookieCallback callback) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setCookie(WInfo.SITE_URL, cookie, new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    callback.cbCookieCallback(cookie, value);
                }
            });
        } else {
            CookieManager.getInstance().setCookie(WInfo.SITE_URL, cookie);
        }
        // Pre-Lollipop setCookie has no callback, so success is reported as true after a
        // half-second wait.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try{Thread.sleep(500);}catch(InterruptedException e) {e.printStackTrace();}
            callback.cbCookieCallback(cookie, true);
        }
    }

}
