/*
 * Robolectric tests that call the "$rseaApp" bridge object of the root web view directly, as page
 * script would. Each test starts from a running main activity whose first page has loaded. Results
 * are checked either as return values or through answer(), which decodes the JSON of the last
 * javascript:fn('...') URL loaded into the root view.
 */
package rsea.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static rsea.app.AppRun.*;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import rsea.app.component.BridgeEvent;
import rsea.app.core.WMainActivity;
import rsea.app.core.WWebView;
import rsea.app.core.tools.WInfo;

/** The $rseaApp object of the root web view, called as the page would. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private WMainActivity activity;
    private WWebView root;
    private BridgeEvent bridge;

    /**
     * Every test gets a fresh activity, root view and bridge.
     */
    @Before
    public void setUp() {
        // The site URL has to be set before running() so the first page and later relative moves
        // use it.
        WInfo.SITE_URL = "https://site.example/app";
        activity = running();
        root = activity.webRootFragment().getWebView();
        // The bridge is looked up by the name under which the page script sees it.
        bridge = (BridgeEvent) shadowOf(root).getJavascriptInterface("$rseaApp");
    }

    /** The JSON handed to javascript:fn('...') last. */
    private JSONObject answer(String fn) throws Exception {
        // Only the most recent load is visible, so each check must follow its own bridge call.
        String script = loaded(root);
        String start = "javascript:" + fn + "('";
        assertTrue(script, script.startsWith(start));
        // The slice drops the "javascript:fn('" prefix and the trailing "')", then URL-decodes as
        // UTF-8; "javascript:onPos('%7B%7D')" yields an empty object.
        return new JSONObject(URLDecoder.decode(script.substring(start.length(), script.length() - 2), StandardCharsets.UTF_8));
    }

    @Test
    public void deviceFacts() {
        assertEquals("1.0.0", bridge.version());
        assertEquals(bridge.deviceId(), WInfo.getUDID(RuntimeEnvironment.getApplication()));
        assertEquals(Build.VERSION.RELEASE, bridge.os_version());
        // The token is stored with surrounding spaces and comes back trimmed.
        WInfo.setFCM_KEY(activity, " token-1 ");
        assertEquals("token-1", bridge.deviceToken());

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("+82 10-1234-5678");
        // With the network country set to "kr", a Korean international number turns into local
        // digits, "+82 10-1234-5678" giving "01012345678". A number from another country keeps its
        // '+' and country code, with the separators removed.
        shadowOf(telephony).setNetworkCountryIso("kr");
        assertEquals("01012345678", bridge.telephone());
        shadowOf(telephony).setLine1Number("+1 650-253-0000");
        assertEquals("+16502530000", bridge.telephone());
        // Without phone-state permission the bridge answers "" instead of failing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("", bridge.telephone());

        ShadowLocationManager location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // "N"/"Y" track only the GPS provider in this test.
        assertEquals("N", bridge.isGpsEnabled());
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("Y", bridge.isGpsEnabled());
    }

    /**
     * Builds a GPS fix with 5 m accuracy and the current time.
     */
    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void locationAsksOnceThenAnswersWithAFix() throws Exception {
        ShadowLocationManager location = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String before = loaded(root);
        // Without location permission, the first call only asks for it and loads nothing into the
        // root view.
        bridge.location("onPos");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        assertEquals(before, loaded(root));

        grant(LOCATION);
        // Granting resumes the pending request. idle() then runs the main-looper work that
        // delivers the simulated fix to the page.
        activity.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        location.simulateLocation(fix(37.5665, 126.978));
        idle();
        JSONObject pos = answer("onPos");
        assertEquals(37.5665, pos.getDouble("lat"), 1e-9);
        assertEquals(126.978, pos.getDouble("lng"), 1e-9);

        // With every provider off and no last GPS fix, the bridge hands the page an empty object.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        bridge.location("onNone");
        assertEquals(0, answer("onNone").length());
    }

    @Test
    public void contactAndAccountComeBackToThePage() throws Exception {
        bridge.contact("onContact");
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
        Uri picked = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7");
        // The fake cursor returns the name for column 0 and the number for any other column. It is
        // registered for the exact URI that comes back in the pick result.
        shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return column == 0 ? "홍길동" : "010-1234-5678"; }
            public void close() { }
        });
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        JSONObject contact = answer("onContact");
        assertEquals("홍길동", contact.getString("name"));
        assertEquals("010-1234-5678", contact.getString("number"));

        // No account gives an empty object, and a single Google account is answered at once. Once
        // a second account of another type exists, a chooser is started and the page gets the
        // chosen name and type.
        bridge.account("onAccount");
        assertEquals(0, answer("onAccount").length());
        AccountManager accounts = AccountManager.get(activity);
        shadowOf(accounts).addAccount(new Account("kim@example.com", "com.google"));
        bridge.account("onAccount");
        assertEquals("kim@example.com", answer("onAccount").getString("name"));

        shadowOf(accounts).addAccount(new Account("lee@example.com", "com.example"));
        bridge.account("onAccount");
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "lee@example.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.example"));
        JSONObject chosen = answer("onAccount");
        assertEquals("lee@example.com", chosen.getString("name"));
        assertEquals("com.example", chosen.getString("type"));
    }

    @Test
    public void actionsStartTheirScreens() throws Exception {
        // The argument is a JSON string carrying the url; sharing goes through a chooser that
        // wraps a text intent.
        bridge.shareUrl("{\"url\":\"https://site.example/app/a.do\"}");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("https://site.example/app/a.do",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        bridge.browserUrl("{\"url\":\"https://other.example/\"}");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://other.example/"), browser.getData());

        bridge.goGPSConfig();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The permissions requested here are the same set the app checks at start.
        bridge.reqPermisson();
        assertArrayEquals(WMainActivity.CHECK_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        bridge.finishStep();
        // idle() lets the posted toast appear before it is read.
        idle();
        assertEquals("뒤로 버튼을 한번더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void movePageMovesTheRootWebView() {
        // A relative path does not load directly: it restarts the main activity with an intent.
        // controller.newIntent delivers that intent as the host would, and the root view then
        // loads SITE_URL plus the path.
        bridge.movePage("/notice/view.do?id=3");
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WMainActivity.class.getName(), intent.getComponent().getClassName());
        controller.newIntent(intent);
        assertEquals(WInfo.SITE_URL + "/notice/view.do?id=3", loaded(root));
    }
}
