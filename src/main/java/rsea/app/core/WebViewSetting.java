package rsea.app.core;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 웹뷰 기본 설정
 */
public class WebViewSetting {

    /**
     * 브릿지(자바스크립트), 새창(window.open), 위치정보 사용 설정
     *
     * @param context 컨텍스트
     * @param webView 설정할 웹뷰
     */
    public static void load(Context context, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationEnabled(true);
    }
}
