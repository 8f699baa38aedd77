/*
 * Robolectric tests of the main activity's startup path, each run against a fresh SiteStub HTTP
 * server whose URL is written into the static WInfo.SITE_URL before the activity starts. The tests
 * drive the activity through several steps: the first-run tutorial, the runtime permission
 * request, the autologin exchange that trades a stored refresh key for a session cookie and a new
 * key, and the intro fade after the first page loads. Activities are started and idled through the
 * static AppRun helpers, and later steps pause, stop and destroy through the controller field they
 * expose.
 */
package rsea.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static rsea.app.AppRun.*;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import rsea.app.component.BridgeEvent;
import rsea.app.core.WMainActivity;
import rsea.app.core.WWebView;
import rsea.app.core.fragments.StartIntroFragment;
import rsea.app.core.fragments.TutorialFragment;
import rsea.app.core.tools.WInfo;
import rsea.stub.SiteStub;

/** Launch, tutorial, permissions, autologin, intro fade. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private SiteStub site;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server, so refresh keys issued in one test are unknown in the next.
        site = new SiteStub();
        // SITE_URL is static and read by the activity, so it must be set before any start call.
        WInfo.SITE_URL = site.siteUrl();
    }

    @After
    public void tearDown() {
        // The failed-request autologin test has already stopped this server once by the time this
        // runs.
        site.stop();
    }

    @Test
    public void firstRunShowsIntroThenTutorialWhichStartsTheApp() {
        // With the checked permissions granted and the first-run state untouched, launch shows the
        // intro and the tutorial fragment instead of the site.
        grant(WMainActivity.CHECK_PERMISSION);
        WMainActivity activity = start(null);

        assertNotNull(activity.introFragment().getView().findViewById(R.id.rsea_intro_splash));
        TutorialFragment tutorial = (TutorialFragment) activity.getSupportFragmentManager().findFragmentByTag("tutorial");
        assertEquals(WInfo.SITE_URL + "/tutorial.do", loaded(tutorial.getWebView()));
        // The root web view stays empty while the tutorial is up.
        assertNull(loaded(activity.webRootFragment().getWebView()));

        // The tutorial page ends itself through the JavaScript interface registered as $rseaApp,
        // so the test calls the same bridge method the page would.
        BridgeEvent bridge = (BridgeEvent) shadowOf(tutorial.getWebView()).getJavascriptInterface("$rseaApp");
        bridge.reqStartApp();
        // The work of reqStartApp only completes after the looper runs, so the tutorial removal
        // and the cleared first-run flag are checked after idling.
        idle();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tutorial"));
        assertFalse(WInfo.firstProcess(activity));
        assertEquals(WInfo.SITE_URL, loaded(activity.webRootFragment().getWebView()));
    }

    @Test
    public void missingPermissionsAreAskedAndADenialFinishes() {
        // Clearing the first-run flag skips the tutorial, so the permission check is the next
        // gate.
        WInfo.firstProcess(RuntimeEnvironment.getApplication(), false);
        // With phone state already granted, only the two storage permissions remain, and they are
        // requested in this order.
        grant(Manifest.permission.READ_PHONE_STATE);
        WMainActivity activity = start(null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                request.requestedPermissions);
        assertNull(loaded(activity.webRootFragment().getWebView()));

        // A single denial among the results finishes the activity without loading the site.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());

        // A new launch asks again, and all-granted results let it go on to load the site.
        WMainActivity second = start(null);
        request = shadowOf(second).getLastRequestedPermission();
        second.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertFalse(second.isFinishing());
        assertEquals(WInfo.SITE_URL, loaded(second.webRootFragment().getWebView()));
    }

    @Test
    public void autologinRenewsTheKeyAndSetsTheSessionCookie() throws Exception {
        // The key is live on the server, so the autologin POST returns a session token, the cookie
        // name and a replacement key.
        String key = site.issueRefreshKey();
        WInfo.autologinKey(RuntimeEnvironment.getApplication(), key);
        WMainActivity activity = startAfterTutorial(null);
        WWebView root = activity.webRootFragment().getWebView();
        // Autologin goes over real HTTP, so the test polls until the root page is loaded instead
        // of idling once.
        await(() -> loaded(root) != null);

        assertEquals(WInfo.SITE_URL, loaded(root));
        String renewed = WInfo.autologinKey(activity);
        // The stored key must be the one the server just issued, because the server has already
        // dropped the old one.
        assertFalse(renewed.isEmpty());
        assertNotEquals(key, renewed);
        assertTrue(CookieManager.getInstance().getCookie(WInfo.SITE_URL).contains(SiteStub.SESSION_NAME + "="));
        // No log message may contain the refresh key.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(key)));
    }

    /** A cookie store that answers only when the test says so. */
    static class HeldCookies extends RoboCookieManager {
        /**
         * Cookie-call callbacks wait here until answer runs them, so a test can destroy the
         * activity while a cookie step is pending.
         */
        final List<Runnable> held = new ArrayList<>();

        @Override
        public void removeSessionCookies(ValueCallback<Boolean> callback) {
            held.add(() -> callback.onReceiveValue(true));
        }

        @Override
        public void setCookie(String url, String value, ValueCallback<Boolean> callback) {
            // The cookie is stored at once; only the completion callback is delayed.
            setCookie(url, value);
            held.add(() -> callback.onReceiveValue(true));
        }

        void answer() {
            // Copying and clearing first means callbacks that make further cookie calls add to
            // held for the next answer instead of being run in this pass.
            List<Runnable> now = new ArrayList<>(held);
            held.clear();
            now.forEach(Runnable::run);
        }
    }

    @Test
    public void leavingTheIntroBeforeTheCookieStoreAnswersEndsQuietly() throws Exception {
        HeldCookies cookies = new HeldCookies();
        // Makes CookieManager.getInstance return this store under Robolectric, so the app's cookie
        // calls land here.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", cookies);
        String key = site.issueRefreshKey();
        WInfo.autologinKey(RuntimeEnvironment.getApplication(), key);

        startAfterTutorial(null);
        // The activity is destroyed before any cookie callback runs; running them afterwards must
        // leave the stored key as it was.
        controller.pause().stop().destroy();
        cookies.answer();
        assertEquals(key, WInfo.autologinKey(RuntimeEnvironment.getApplication()));

        // Second launch: the first answer releases the pending callbacks, the test waits for the
        // app's next held cookie call, then destroys the activity with it still pending, and the
        // key is still found renewed.
        start(null);
        cookies.answer();
        await(() -> !cookies.held.isEmpty());
        controller.pause().stop().destroy();
        cookies.answer();
        assertNotEquals(key, WInfo.autologinKey(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void autologinClearsARefusedKeyOrAFailedRequest() throws Exception {
        // The server answers status fail for an unknown key, yet the app still loads the site and
        // empties the stored key.
        WInfo.autologinKey(RuntimeEnvironment.getApplication(), "used-or-unknown");
        WMainActivity refused = startAfterTutorial(null);
        await(() -> loaded(refused.webRootFragment().getWebView()) != null);
        assertEquals(WInfo.SITE_URL, loaded(refused.webRootFragment().getWebView()));
        assertEquals("", WInfo.autologinKey(refused));

        // With the server stopped the request fails to connect, and that failure too empties the
        // key while the site still loads.
        site.stop();
        WInfo.autologinKey(RuntimeEnvironment.getApplication(), site.issueRefreshKey());
        WMainActivity failed = start(null);
        await(() -> loaded(failed.webRootFragment().getWebView()) != null);
        assertEquals(WInfo.SITE_URL, loaded(failed.webRootFragment().getWebView()));
        assertEquals("", WInfo.autologinKey(failed));
    }

    @Test
    public void firstVisiblePageFollowsThePushLinkAndFadesTheIntroOut() {
        // The link extra is a path that is joined to SITE_URL once the first page has loaded.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), WMainActivity.class).putExtra("link", "/notice.do");
        WMainActivity activity = startAfterTutorial(push);
        WWebView root = activity.webRootFragment().getWebView();
        StartIntroFragment intro = activity.introFragment();

        // Reporting the first page load starts both the move to the push link and the intro fade.
        pageLoaded(root, WInfo.SITE_URL);
        idle();
        assertEquals(WInfo.SITE_URL + "/notice.do", loaded(root));
        // Right after that load the intro is still fully opaque.
        assertEquals(1f, intro.getView().getAlpha(), 0f);
        // 4300 ms of looper time in total lets the delayed fade run and the intro fragment be
        // removed.
        idleFor(3000);
        idleFor(1300);
        assertNull(activity.introFragment());
    }
}
