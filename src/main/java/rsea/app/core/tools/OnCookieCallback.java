/*
 * Receives a cookie string and whether it was reported as stored.
 */
package rsea.app.core.tools;

public interface OnCookieCallback {
    public void cbCookieCallback(String cookie, boolean isSetCookie);
}
