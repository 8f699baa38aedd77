/*
 * Robolectric tests of the services around the main screen. They cover push handling and the
 * notification tap, the photo viewer, the marketing consent popup, the version lookup through
 * RSHttp against a loopback HttpServer, and the cookie, cache and download helpers. They also
 * cover the values kept by WInfo and ScriptTools' script encoding. setUp resets the site URL
 * before each test, because several helpers and the main activity read it.
 */
package rsea.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static rsea.app.AppRun.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.relex.photodraweeview.PhotoDraweeView;
import rsea.app.core.PhotoViewerActivity;
import rsea.app.core.WMainActivity;
import rsea.app.core.WWebView;
import rsea.app.core.fcm.WFirebaseMessageService;
import rsea.app.core.tools.CookieTools;
import rsea.app.core.tools.ScriptTools;
import rsea.app.core.tools.WInfo;
import rsea.app.http.ResourceVER;
import rsea.app.popup.MarketingPopup;
import rsea.app.util.AppUtils;
import rsea.app.util.CacheFile;
import rsea.tool.http.RSHttp;
import rsea.tool.http.resource.HttpBaseResource;

/** Push, photo viewer, consent dialog, version check, helpers. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static final String SITE = "https://site.example/app";
    /**
     * The Robolectric application, used as the context for services, preferences and files.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        WInfo.SITE_URL = SITE;
    }

    @Test
    public void pushNotifiesBroadcastsCountsAndItsTapMovesTheApp() throws Exception {
        // setupService builds the service and runs its creation lifecycle before messages are fed
        // in.
        WFirebaseMessageService service = Robolectric.setupService(WFirebaseMessageService.class);
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("title", "공지").addData("body", "새 글")
                .addData("type", "notice").addData("link", "/notice.do").build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted away from the test thread, so await polls for up to 200 × 25
        // ms = 5 s while running the main looper.
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(WInfo.CHANNEL_ID, notification.getChannelId());
        assertEquals("공지", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("새 글", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the main activity and carries the message data, such as
        // type, as extras.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WMainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("notice", tap.getStringExtra("type"));
        // The data message also sends one "rsea.PUSH" broadcast and raises the stored badge count
        // to 1.
        assertEquals("rsea.PUSH", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(1, (int) WInfo.getAppBadge(app));

        // A message without data still raises the badge, to 2, but sends no further broadcast.
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").build());
        assertEquals(2, (int) WInfo.getAppBadge(app));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());

        // Spaces and the newline around a new token are trimmed before it is stored.
        service.onNewToken(" new-token \n");
        assertEquals("new-token", WInfo.getFCM_KEY(app));

        WMainActivity activity = running();
        WWebView root = activity.webRootFragment().getWebView();
        // A javascript: link in a tap intent is not loaded, and the root view stays on the site
        // root. The unmodified tap then loads SITE plus "/notice.do".
        controller.newIntent(new Intent(tap).putExtra("link", "javascript:steal()"));
        assertEquals(SITE, loaded(root));
        controller.newIntent(tap);
        assertEquals(SITE + "/notice.do", loaded(root));
    }

    @Test
    public void photoViewerShowsTheImageAndCloses() {
        Uri image = Uri.parse("https://site.example/app/files/a.png");
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class,
                new Intent(app, PhotoViewerActivity.class).putExtra("url", image.toString())).setup().get();
        PhotoDraweeView view = viewer.findViewById(R.id.image_view);
        // The viewer's image request is compared by URI with a request built from the same URL.
        assertTrue(view.getController().isSameImageRequest(Fresco.newDraweeControllerBuilder().setUri(image).build()));
        viewer.findViewById(R.id.close_btn).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void consentDialogClosesOnlyOnTheAnswerLinks() {
        WMainActivity activity = running();
        List<String> answers = new ArrayList<>();
        // Two rounds: "yes" must reach only the ok listener and "no" only the cancel listener,
        // giving ["ok", "cancel"].
        for (String click : new String[]{"yes", "no"}) {
            MarketingPopup popup = new MarketingPopup(activity, SITE + "/agree.do");
            popup.setOkListener((d, w) -> answers.add("ok"));
            popup.setCancelListener((d, w) -> answers.add("cancel"));
            popup.show();
            WebView web = popup.findViewById(R.id.wisa_marketing_webview);
            assertEquals(SITE + "/agree.do", loaded(web));
            // Pressing back does not close the consent popup.
            popup.onBackPressed();
            assertTrue(popup.isShowing());
            assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SITE + "/terms.do"));
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rsea://marketing?click=later"));
            assertTrue(popup.isShowing());
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rsea://marketing?click=" + click));
            assertFalse(popup.isShowing());
        }
        assertEquals(List.of("ok", "cancel"), answers);
    }

    /**
     * Uses the application context, which is not an Activity, so RSHttp shows no spinner or alert.
     * Any failure callback fails the test.
     */
    private static String version(ResourceVER resource) throws Exception {
        List<HttpBaseResource> done = new ArrayList<>();
        RSHttp.session(RuntimeEnvironment.getApplication(), "ver").callback(new RSHttp.RSHttpCallback() {
            public void cbRSHttpSuccess(String procName, HttpBaseResource... resource) { done.add(resource[0]); }
            public void cbRSHttpFail(String procName, int code, HttpBaseResource... resource) { fail("code " + code); }
        }).req(resource);
        await(() -> !done.isEmpty());
        // The resource's body() carries the parsed result under "version".
        return done.get(0).body().getString("version");
    }

    @Test
    public void versionCheckReadsTheStorePageOrFallsBackToTheInstalledVersion() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The query is appended after the markup, so the parse must find the version inside
            // the page. Any path other than /details answers 404.
            byte[] page = ("<html><body><div itemprop=\"softwareVersion\"> 2.3.1 </div>" + exchange.getRequestURI().getQuery())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/details") ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The 200 page yields the trimmed "2.3.1". A 404, or a stopped server, still reaches
            // the success callback, with the installed "1.0.0".
            assertEquals("2.3.1", version(new ResourceVER(app) {{ req_url = base + "/details"; }}));
            assertEquals("1.0.0", version(new ResourceVER(app) {{ req_url = base + "/missing"; }}));
            // Stopping the server first makes the third request fail to connect.
            server.stop(0);
            assertEquals("1.0.0", version(new ResourceVER(app) {{ req_url = base + "/details"; }}));
        } finally {
            server.stop(0);
        }

        // Versions compare numerically part by part, so 9 < 10 makes "1.10.0" newer. Equal
        // versions are not newer, "1.2.1" does not count as newer than "1.2", and a non-numeric
        // part throws.
        assertTrue(AppUtils.isNewVersion("1.9.5", "1.10.0"));
        assertFalse(AppUtils.isNewVersion("1.10.0", "1.9.5"));
        assertFalse(AppUtils.isNewVersion("1.2.0", "1.2.0"));
        assertFalse(AppUtils.isNewVersion("1.2", "1.2.1"));
        assertThrows(NumberFormatException.class, () -> AppUtils.isNewVersion("1.2.0", "1.2.b"));
    }

    @Test
    public void cookiesCacheAndDownloadKeepTheirData() throws Exception {
        // Saved session cookies are joined with "; ".
        CookieTools.saveSession(app, new JSONArray("[\"a=1\",\"b=2\"]"));
        assertEquals("a=1; b=2", CookieTools.getSessionCookie(app));
        List<String> created = new ArrayList<>();
        CookieTools.createCookie(app, "S=t", (cookie, ok) -> created.add(cookie + " " + ok));
        assertEquals(List.of("S=t true"), created);
        assertTrue(CookieTools.getSessionCookie(app).contains("S=t"));
        // Clearing runs its callback, after which no session cookie remains.
        CookieTools.clearSessionCookie(app, cleared -> created.add("cleared"));
        assertEquals("cleared", created.get(1));
        assertNull(CookieTools.getSessionCookie(app));

        CacheFile cache = new CacheFile(app);
        // An empty cache reads as "", and successive writes read back joined by a space.
        assertEquals("", cache.Read());
        cache.Write("a");
        cache.Write("b");
        assertEquals("a b", cache.Read());
        assertTrue(new File(cache.getFilePath()).isFile());

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/f.txt", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            // The download goes to the internal file docs/f.txt, and its absolute path is
            // returned.
            String path = AppUtils.internal_download(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/f.txt", "docs", "f.txt");
            assertEquals(AppUtils.getInternalFile(app, "docs", "f.txt").getAbsolutePath(), path);
            assertEquals("hello", Files.readString(new File(path).toPath()));
        } finally {
            server.stop(0);
        }
        assertEquals("RSEA", AppUtils.getApplicationName(app));
    }

    @Test
    public void infoKeepsVersionsIdsFlagsAndScriptsAreEncoded() {
        WInfo.setCacheVersion(app, "1.0.10");
        assertEquals("1.0.10", WInfo.getCacheVersion(app));
        // After "1.0.10" has been stored, each of these values reads back as "1.0.0".
        for (String older : new String[]{"0.9.99", "1.0", "1.x.0"}) {
            WInfo.setCacheVersion(app, older);
            assertEquals("1.0.0", WInfo.getCacheVersion(app));
        }
        assertEquals(WInfo.getUDID(app), WInfo.getUDID(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");
        // A lower-case network country code is reported in upper case.
        assertEquals("KR", WInfo.getCountryCode(app));
        // firstProcess stays true until it is explicitly set to false.
        assertTrue(WInfo.firstProcess(app));
        WInfo.firstProcess(app, false);
        assertFalse(WInfo.firstProcess(app));
        WInfo.autologinKey(app, "k");
        assertEquals("k", WInfo.autologinKey(app));

        // Each argument is URL-encoded (space to '+', quote to %27) and wrapped in single quotes;
        // with no arguments the call is "f()".
        assertEquals("javascript:f('a+b','%7B%22q%22%3A%22it%27s%22%7D')", ScriptTools.script("f", "a b", "{\"q\":\"it's\"}"));
        assertEquals("javascript:f()", ScriptTools.script("f"));
        WebView web = new WebView(app);
        ScriptTools.eval(web, "go()");
        // eval wraps the code so that it runs only when jQuery is defined on the page.
        assertEquals("if(window.jQuery != undefined){go()}", shadowOf(web).getLastEvaluatedJavascript());
    }
}
