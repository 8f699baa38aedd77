/*
 * Robolectric tests of the app's web view, its clients and the activity around it. Robolectric's
 * web view fetches nothing, so the tests call the web view client and chrome client callbacks
 * directly and read back what was loaded, evaluated or shown. They cover deep-link routing,
 * back-key handling per page, the URL queue and path resolution, CSS served from cache files, the
 * sub-window fragment, JavaScript dialogs, progress, file chooser and geolocation answers, and the
 * debugging broadcast. DebuggingShadow records the flag passed to
 * WebView.setWebContentsDebuggingEnabled so the last test can read it.
 */
package rsea.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static rsea.app.AppRun.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rsea.app.component.BridgeEvent;
import rsea.app.core.WMainActivity;
import rsea.app.core.WWebView;
import rsea.app.core.fragments.WebSubFragment;
import rsea.app.core.tools.WInfo;
import rsea.app.util.CacheFile;

/** Deep link, back key, page moves, sub window, page dialogs and inputs, debugging. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewTest.DebuggingShadow.class)
public class WebViewTest {
    /**
     * The host is only a base for resolved paths and expected URLs; nothing is fetched from it.
     */
    private static final String SITE = "https://site.example/app";

    /** Robolectric's web view forgets this flag: keep it. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * Static so that the shadow and the test share one value; the debugging test resets it to
         * false before sending.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Before
    public void setUp() {
        WInfo.SITE_URL = SITE;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void deepLinkOpensThePageAtLaunchAndWhileRunning() {
        // The page path rides in the URI query, and the manifest must resolve this rsea scheme to
        // WMainActivity for the launch to reach it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rsea://page?a.do"));
        assertEquals(WMainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        WMainActivity activity = startAfterTutorial(link);
        assertEquals(SITE + "/a.do", loaded(activity.webRootFragment().getWebView()));

        activity = start(null);
        // A link sent to the running activity through newIntent loads at once; everything after
        // the first question mark is kept, so b.do keeps its own x=1 query.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rsea://page?b.do?x=1")));
        assertEquals(SITE + "/b.do?x=1", loaded(activity.webRootFragment().getWebView()));
    }

    @Test
    public void backKeyDependsOnThePage() {
        WMainActivity activity = running();
        WWebView root = activity.webRootFragment().getWebView();
        BridgeEvent bridge = (BridgeEvent) shadowOf(root).getJavascriptInterface("$rseaApp");

        // On a login page the first back press only shows the toast and keeps the activity open.
        pageLoaded(root, SITE + "/login/form.do?r=1");
        activity.onBackPressed();
        assertEquals("뒤로 버튼을 한번더 누르시면 종료됩니다.", toast());
        assertFalse(activity.isFinishing());

        // On a site page with history, back is handed to the page by evaluating
        // $safeApp.nativeBack(), and the web view goes back only when the page calls onBackPressed
        // on the bridge.
        pageLoaded(root, SITE + "/board.do");
        shadowOf(root).setCanGoBack(true);
        activity.onBackPressed();
        assertTrue(shadowOf(root).getLastEvaluatedJavascript().contains("$safeApp.nativeBack()"));
        assertEquals(0, shadowOf(root).getGoBackInvocations());
        bridge.onBackPressed();
        idle();
        assertEquals(1, shadowOf(root).getGoBackInvocations());

        // On an off-site page, back goes back in the web view directly without asking the page.
        pageLoaded(root, "https://other.example/page");
        activity.onBackPressed();
        assertEquals(2, shadowOf(root).getGoBackInvocations());

        // On the site root with a trailing slash, back finishes the activity here.
        pageLoaded(root, SITE + "/");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageMovesQueueWhileLoadingAndResolvePaths() throws Exception {
        WMainActivity activity = startAfterTutorial(null);
        WWebView root = activity.webRootFragment().getWebView();

        // While a page is loading, move_url is held: the loaded URL stays SITE until
        // onPageFinished, which then loads the held path.
        shadowOf(root).getWebViewClient().onPageStarted(root, SITE, null);
        root.move_url("/b.do");
        assertEquals(SITE, loaded(root));
        shadowOf(root).getWebViewClient().onPageFinished(root, SITE);
        assertEquals(SITE + "/b.do", loaded(root));

        // Absolute and javascript: URLs pass through unchanged, and paths with or without a
        // leading slash are joined to SITE with one slash, so both a.do forms give SITE/a.do.
        String[][] paths = {{"https://x.example/p", "https://x.example/p"}, {"javascript:f()", "javascript:f()"},
                {"/a.do", SITE + "/a.do"}, {"a.do", SITE + "/a.do"}};
        for (String[] path : paths) {
            root.move_url_internal(path[0]);
            assertEquals(path[1], loaded(root));
        }

        // home clears history only when its load finishes, so pages before home can't be reached
        // with back afterwards.
        root.home();
        assertEquals(SITE, loaded(root));
        assertFalse(shadowOf(root).wasClearHistoryCalled());
        shadowOf(root).getWebViewClient().onPageFinished(root, SITE);
        assertTrue(shadowOf(root).wasClearHistoryCalled());

        // With no history, back and next both show the same toast; resetting between them keeps
        // the second check from reading the first toast.
        root.back();
        assertEquals("이동할 페이지가 없습니다.", toast());
        ShadowToast.reset();
        root.next();
        assertEquals("이동할 페이지가 없습니다.", toast());

        // A URL mapped by appendCssMap is answered with the cache file's bytes, and an unmapped
        // one gets null so the web view fetches it itself.
        CacheFile cache = new CacheFile(activity);
        cache.Write("body{color:red}");
        root.appendCssMap(SITE + "/app.css", cache.getFilePath());
        WebResourceResponse css = shadowOf(root).getWebViewClient().shouldInterceptRequest(root, request(SITE + "/app.css"));
        assertEquals("body{color:red}", new String(css.getData().readAllBytes()));
        assertNull(shadowOf(root).getWebViewClient().shouldInterceptRequest(root, request(SITE + "/other.css")));

        // Scroll listeners get the new vertical offset, and page listeners get the web client when
        // initView runs again.
        List<Integer> scrolls = new ArrayList<>();
        root.addWScrollListener(scrolls::add);
        root.scrollTo(0, 40);
        assertEquals(List.of(40), scrolls);
        List<Object> clients = new ArrayList<>();
        root.addWPageListener(clients::add);
        root.initView(activity.webRootFragment(), SITE);
        assertEquals(List.of(root.getWebClient()), clients);
    }

    /**
     * A bare sub-frame GET with no headers, enough for shouldInterceptRequest to read its URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Calls onCreateWindow as a page's window.open would and returns the web view that the client
     * put in the transport, or null when it put none.
     */
    private static WWebView openWindow(WebView opener, boolean expectOpened) {
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertEquals(expectOpened, shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, message));
        idle();
        return (WWebView) transport.getWebView();
    }

    @Test
    public void subWindowOpensOnceShowsItsTitleAndCloses() {
        WMainActivity activity = running();
        WWebView root = activity.webRootFragment().getWebView();

        // The new window appears in a WebSubFragment that takes main_fragment from the root, and a
        // second open while it is shown is refused.
        WWebView window = openWindow(root, true);
        WebSubFragment sub = (WebSubFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        assertSame(window, sub.getWebView());
        assertNull(openWindow(root, false));

        TextView title = sub.requireView().findViewById(R.id.rsea_subnavi_title);
        WebChromeClient chrome = shadowOf(window).getWebChromeClient();
        // A title that looks like a URL is ignored, and the first real title stays even when a
        // later one arrives.
        chrome.onReceivedTitle(window, "https://site.example/app/notice.do");
        assertEquals("", title.getText().toString());
        chrome.onReceivedTitle(window, "공지사항");
        chrome.onReceivedTitle(window, "Later");
        assertEquals("공지사항", title.getText().toString());

        // The finish button makes the page close itself with window.close(); the root fragment
        // comes back only once onCloseWindow follows.
        sub.requireView().findViewById(R.id.rsea_subnavi_finish).performClick();
        assertEquals("javascript:window.close();", loaded(window));
        chrome.onCloseWindow(window);
        idle();
        assertSame(activity.webRootFragment(), activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment));

        WWebView files = openWindow(root, true);
        WebSubFragment fileSub = (WebSubFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        // For a page whose URL ends in .pdf the bar shows the app's fixed title instead of the
        // page title, and back closes the window like the finish button does.
        shadowOf(files).getWebViewClient().onPageStarted(files, SITE + "/files/a.pdf", null);
        shadowOf(files).getWebChromeClient().onReceivedTitle(files, "a.pdf");
        assertEquals("안전공단앱", ((TextView) fileSub.requireView().findViewById(R.id.rsea_subnavi_title)).getText().toString());
        activity.onBackPressed();
        assertEquals("javascript:window.close();", loaded(files));
    }

    @Test
    public void jsDialogsAndProgressFollowThePage() {
        WMainActivity activity = startAfterTutorial(null);
        WWebView root = activity.webRootFragment().getWebView();
        WebChromeClient chrome = shadowOf(root).getWebChromeClient();
        List<Boolean> confirmed = new ArrayList<>();
        // Each JsResult reports to confirmed when it is completed.
        JsResult alertResult = new JsResult(r -> confirmed.add(r.getResult()));
        JsResult confirmResult = new JsResult(r -> confirmed.add(r.getResult()));

        chrome.onJsAlert(root, SITE, "hello", alertResult);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Alerts carry the fixed title RSEA rather than the page's origin.
        assertEquals("RSEA", ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button confirms the alert; the negative button on the confirm dialog
        // cancels only that dialog's result.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(true), confirmed);
        chrome.onJsConfirm(root, SITE, "sure?", confirmResult);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(confirmResult).wasCancelled());
        assertFalse(shadowOf(alertResult).wasCancelled());

        ProgressBar progress = activity.webRootFragment().requireView().findViewById(R.id.rsea_webview_progress);
        // Progress is read after 600 ms of looper time, by which point the bar shows 60.
        chrome.onProgressChanged(root, 60);
        idleFor(600);
        assertEquals(60, progress.getProgress());
    }

    @Test
    public void fileChooserAndGeolocationPromptAnswerThePage() {
        WMainActivity activity = startAfterTutorial(null);
        WWebView root = activity.webRootFragment().getWebView();
        WebChromeClient chrome = shadowOf(root).getWebChromeClient();

        List<Uri[]> files = new ArrayList<>();
        ValueCallback<Uri[]> callback = files::add;
        // The chooser wraps a gallery intent limited to images and video, and its result goes back
        // to the page's callback.
        chrome.onShowFileChooser(root, callback, null);
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"image/*", "video/*"}, gallery.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri picked = Uri.parse("content://media/external/images/1");
        // An OK result passes the picked URI on, and a cancelled one still answers with an empty
        // array so the page is not left waiting.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        chrome.onShowFileChooser(root, callback, null);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[]{picked}, files.get(0));
        assertEquals(0, files.get(1).length);

        List<String> answers = new ArrayList<>();
        // Without location permission the app requests LOCATION, and two denials answer the page
        // with allow false for the same origin.
        chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> answers.add(origin + " " + allow));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, LOCATION, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(SITE + " false", answers.get(0));
        // Once the permissions are granted, the prompt is answered true at once without a new
        // request.
        grant(LOCATION);
        answers.clear();
        chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertEquals(List.of(SITE + " true"), answers);
    }

    @Test
    public void debuggingBroadcastTurnsWebDebuggingOnOnlyFromPermittedSenders() throws Exception {
        WMainActivity activity = startAfterTutorial(null);
        // Installing another package lets a broadcast come from a different sender; that one is
        // ignored, and only the app's own broadcast turns debugging on.
        PackageInfo other = new PackageInfo();
        other.packageName = "other.app";
        shadowOf(activity.getPackageManager()).installPackage(other);
        DebuggingShadow.debugging = false;
        activity.createPackageContext("other.app", 0).sendBroadcast(new Intent("kr.co.wisa.ACTION.DEBUGGING"));
        idle();
        assertFalse(DebuggingShadow.debugging);

        activity.sendBroadcast(new Intent("kr.co.wisa.ACTION.DEBUGGING"));
        idle();
        assertTrue(DebuggingShadow.debugging);
    }
}
