package rsea.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import rsea.app.core.WMainActivity;
import rsea.app.core.WWebView;
import rsea.app.core.tools.WInfo;

/** Test helper: starts the app as its host does and plays the main looper. */
final class AppRun {
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** A second run: tutorial seen, start permissions granted, no autologin key. */
    static WMainActivity startAfterTutorial(Intent intent) {
        WInfo.firstProcess(RuntimeEnvironment.getApplication(), false);
        grant(WMainActivity.CHECK_PERMISSION);
        return start(intent);
    }

    /** A second run whose first page has shown, so the intro is gone. */
    static WMainActivity running() {
        WMainActivity activity = startAfterTutorial(null);
        pageLoaded(activity.webRootFragment().getWebView(), WInfo.SITE_URL);
        idleFor(4500);
        return activity;
    }

    /** The last started activity's controller: newIntent delivers what the host would route to it. */
    static ActivityController<WMainActivity> controller;

    static WMainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(WMainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for work on other threads (requests, notifications) while the main looper runs. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    static WWebView webView(Fragment fragment) {
        return fragment.requireView().findViewById(R.id.rsea_webview);
    }

    static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The page engine's part: a page has loaded and become visible. */
    static void pageLoaded(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }
}
