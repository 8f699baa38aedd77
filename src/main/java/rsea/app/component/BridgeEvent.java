/*
 * Exposes device features to JavaScript running in a WWebView. Some @JavascriptInterface methods
 * return a string at once: version, device id, OS release, token, phone number and GPS state.
 * Others start an asynchronous action whose result is pushed back into the page. For those, the
 * page passes the name of a JavaScript function, which is stored in activityCallback under a
 * request code. When a location fix, account lookup or activity result arrives,
 * response_activity_callback_webview looks that name up and loads a script carrying the result as
 * JSON. The fragment's onActivityResult and onRequestPermissionsResult have to be passed to this
 * object for picker results and the location retry to reach the page; other permission results go
 * on to the web view's chrome client.
 */
package rsea.app.component;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import rsea.app.core.ActivityReq;
import rsea.app.core.WMainActivity;
import rsea.app.core.WWebView;
import rsea.app.core.fragments.TutorialFragment;
import rsea.app.core.tools.ScriptTools;
import rsea.app.core.tools.WInfo;
import rsea.app.util.GPSManager;
import rsea.tool.util.PhoneManager;

public class BridgeEvent {
    /**
     * Request codes that also key activityCallback; CONTACT_RESPONSE and ACCOUNT_RESPONSE are
     * passed to startActivityForResult, so their results come back with the same numbers.
     */
    public static final int GPS_RESPONSE = 30;
    public static final int CONTACT_RESPONSE = 40;
    public static final int ACCOUNT_RESPONSE = 50;
    public static final int SCANNER_RESPONSE = 60;

    private Fragment fragment;
    private WWebView webView;

    /**
     * Maps a request code to the JavaScript function name the page last supplied for it; a new
     * call for the same code replaces the earlier name, so only the latest caller is answered.
     */
    private SparseArray<String> activityCallback = new SparseArray<>();

    public BridgeEvent(Fragment fragment, WWebView webView) {
        this.fragment = fragment;
        this.webView = webView;
    }

    @JavascriptInterface
    public void location(String funcName) {
        // Stored before the permission check so onRequestPermissionsResult can call location again
        // with the same function name once access is granted.
        activityCallback.put(GPS_RESPONSE, funcName);
        // Both fine and coarse location must be granted; otherwise permissions are requested and
        // this call returns without answering the page.
        if (ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.d("BridgeEvent", "location: grant");
            new GPSManager(fragment.getContext()).requestGPS(new GPSManager.GPSCallback() {
                @Override
                public void cbGPSResult(double lat, double lng, float accuracy) {
                    JSONObject json = new JSONObject();
                    // A latitude of exactly 0 is treated as no fix, and the page then receives an
                    // empty object {} instead of lat and lng; accuracy is never sent.
                    if (lat != 0) {
                        try {
                            json.put("lat", lat);
                            json.put("lng", lng);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response_activity_callback_webview(GPS_RESPONSE, json);
                }
            });


        } else {
            // Requested through the fragment, so the result arrives in the fragment's
            // onRequestPermissionsResult with ActivityReq.REQUEST_GPS.
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, ActivityReq.REQUEST_GPS);
        }
    }

    @JavascriptInterface
    public String isGpsEnabled() {
        LocationManager manager = (LocationManager) fragment.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Returns "Y" or "N" rather than a boolean so the page receives a plain string; only the
        // GPS provider is checked, not network location.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "Y" : "N";
    }

    @JavascriptInterface
    public void goGPSConfig() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        fragment.startActivity(intent);
    }

    @JavascriptInterface
    public String version() {
        return WInfo.getVersion(fragment.getContext());
    }

    @JavascriptInterface
    public String deviceId() {
        return WInfo.getUDID(fragment.getContext());
    }

    @JavascriptInterface
    public String os_version() {
        return Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    public String deviceToken() {
        return WInfo.getFCM_KEY(fragment.getContext());
    }

    /**
     * Asks for the WMainActivity.CHECK_PERMISSION set through the activity, not the fragment, so
     * the result goes to the activity under REQUEST_PERMISSION_SCRIPT; nothing is sent back to the
     * page.
     */
    @JavascriptInterface
    public void reqPermisson() {
        if (fragment != null && fragment.getActivity() != null) {
            ActivityCompat.requestPermissions(
                    fragment.getActivity(),
                    WMainActivity.CHECK_PERMISSION,
                    ActivityReq.REQUEST_PERMISSION_SCRIPT
            );
        }
    }

    @JavascriptInterface
    public void reqStartApp() {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        // Only a TutorialFragment host reacts; its callback is read on the UI thread and skipped
        // if not set.
        if (fragment instanceof TutorialFragment) {
            fragment.getActivity().runOnUiThread(() -> {
                if (((TutorialFragment) fragment).getTutorialCallback() != null) {
                    ((TutorialFragment) fragment).getTutorialCallback().reqStartApp();
                }
            });
        }
    }

    @JavascriptInterface
    public void finishStep() {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        // JavaScript interface calls arrive on a WebView background thread, so navigation is
        // posted to the UI thread; the cast assumes the host activity is a WMainActivity.
        fragment.getActivity().runOnUiThread(() -> ((WMainActivity) fragment.getActivity()).process_back(fragment));
    }

    @JavascriptInterface
    public void onBackPressed() {
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        fragment.getActivity().runOnUiThread(() -> ((WMainActivity) fragment.getActivity()).onBackPressProcess(true));
    }

    public interface LamdaEventListener {
        void ok();
    }

    @JavascriptInterface
    public void contact(String funcName) {
        activityCallback.put(CONTACT_RESPONSE, funcName);

        // Picking from the phone-number table returns a single phone row, whose URI
        // onActivityResult queries for the display name and number.
        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        fragment.startActivityForResult(intent, CONTACT_RESPONSE);
    }


    @JavascriptInterface
    public String telephone() {
        // Returns an empty string when neither READ_SMS nor READ_PHONE_STATE is granted; if either
        // one is granted the number is read, and any exception also yields an empty string.
        if (ActivityCompat.checkSelfPermission(fragment.getContext(), android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(fragment.getContext(), android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager telephony = (TelephonyManager) fragment.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String phone = telephony.getLine1Number();
            return PhoneManager.getGeneralPhone(fragment.getContext(), phone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    @JavascriptInterface
    public void account(String funcName) {
        activityCallback.put(ACCOUNT_RESPONSE, funcName);
        Account[] accounts = AccountManager.get(fragment.getContext()).getAccounts();
        // Exactly one account is answered at once with its name and type, and no accounts gives
        // {}. Two or more open the system chooser with the first account preselected, and the pick
        // arrives in onActivityResult.
        if (accounts.length == 1) {
            JSONObject json = new JSONObject();
            try {
                json.put("name", accounts[0].name);
                json.put("type", accounts[0].type);
                response_activity_callback_webview(ACCOUNT_RESPONSE, json);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else if (accounts.length == 0) {
            response_activity_callback_webview(ACCOUNT_RESPONSE, new JSONObject());
        } else {
            Intent intent = AccountManager.newChooseAccountIntent(accounts[0], null, null, false,
                    null, null, null, null);
            fragment.startActivityForResult(intent, ACCOUNT_RESPONSE);
        }
    }


    @JavascriptInterface
    public void shareUrl(String data) {
        try {
            final JSONObject json = new JSONObject(data);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // A missing url key gives an empty string through optString, so the share sheet still
            // opens; malformed JSON only logs and shares nothing.
            intent.putExtra(Intent.EXTRA_TEXT, json.optString("url"));
            fragment.startActivity(Intent.createChooser(intent, "공유하기"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @JavascriptInterface
    public void movePage(String page) {
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(fragment.getContext(), WMainActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing WMainActivity and removes
                // activities above it, handing it the type and link extras instead of creating a
                // new instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("type", "load_page");
                intent.putExtra("link", page);
                fragment.getActivity().startActivity(intent);

            }
        });

    }


    @JavascriptInterface
    public void browserUrl(String data) throws JSONException {
        final JSONObject json = new JSONObject(data);
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("url")));
                    fragment.getActivity().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Each branch requires RESULT_OK; a cancelled picker sends nothing, so the page's callback is
     * never called.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONTACT_RESPONSE && resultCode == Activity.RESULT_OK) {
            Cursor cursor = fragment.getContext().getContentResolver().
                    query(data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            // Only the first row is read: column 0 is DISPLAY_NAME and column 1 is NUMBER,
            // matching the projection order.
            cursor.moveToFirst();

            String name = cursor.getString(0);
            String number = cursor.getString(1);

            cursor.close();
            JSONObject json = new JSONObject();
            try {
                json.put("name", name);
                json.put("number", number);
                response_activity_callback_webview(CONTACT_RESPONSE, json);
            } catch (JSONException e) {
            }
        } else if (requestCode == ACCOUNT_RESPONSE && resultCode == Activity.RESULT_OK) {
            String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
            String accountId = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

            try {
                JSONObject json = new JSONObject();
                json.put("name", accountId);
                json.put("type", accountType);
                response_activity_callback_webview(ACCOUNT_RESPONSE, json);
            } catch (JSONException ex) {

            }
        } else if (requestCode == SCANNER_RESPONSE && resultCode == Activity.RESULT_OK) {
            JSONObject json = new JSONObject();
            try {
                json.put("text", data.getStringExtra("text"));
                json.put("format", data.getStringExtra("format"));
                response_activity_callback_webview(SCANNER_RESPONSE, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only REQUEST_GPS is handled here: on a grant the stored function name is replayed through
     * location, and on a denial nothing is sent to the page. Every other request code goes to the
     * web view's chrome client, where WChromeClient answers page geolocation prompts.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == ActivityReq.REQUEST_GPS) {
            Log.d("BridgeEvent", "onRequestPermissionsResult: " + Arrays.toString(grantResults));
            // Permission state is checked again rather than read from grantResults, so the retry
            // runs whenever both permissions end up granted.
            if (ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.location(activityCallback.get(GPS_RESPONSE));
            }
        } else {
            webView.getChromeClient().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Posts to the UI thread because WebView.loadUrl must run there, while callers may be on the
     * bridge or location thread. If no function name is stored for the code, the result is
     * dropped. Example: after location("onGps") gets a fix, the script from
     * ScriptTools.script("onGps", the JSON text with lat and lng) is loaded.
     */
    private void response_activity_callback_webview(final int requestCode, final JSONObject json) {
        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityCallback.get(requestCode) != null) {
                    webView.loadUrl(ScriptTools.script(activityCallback.get(requestCode), json.toString()));
                }
            }
        });

    }
}
