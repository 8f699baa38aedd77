package rsea.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import rsea.app.core.WMainActivity;
import rsea.app.core.tools.WInfo;
import rsea.stub.SiteStub;

/**
 * The start: runs the app as its host does (Robolectric builds WMainActivity) against the site
 * stand-in on this machine, prints the fragments on screen and the URL each web view loaded, and
 * writes a PNG of the window to target/app-start.png. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        SiteStub site = new SiteStub();
        WInfo.SITE_URL = site.siteUrl();
        WMainActivity activity = AppRun.start(null);

        System.out.println("SITE_URL = " + WInfo.SITE_URL);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            View view = fragment.getView();
            WebView webView = view == null ? null : view.findViewById(R.id.rsea_webview);
            System.out.println("fragment " + fragment.getClass().getSimpleName()
                    + (webView == null ? "" : " loaded " + AppRun.loaded(webView)));
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window " + decor.getWidth() + "x" + decor.getHeight() + " written to " + png.getAbsolutePath());
        site.stop();
    }
}
