/*
 * Relays a WebView's page events to the registered listeners and then to one optional intercept.
 * The intercept alone decides URL overrides and is told when a page becomes visible. Requests
 * whose URL was mapped with appendCssMap are answered from a local file as CSS. clearHistory()
 * only sets a one-shot flag, and the next onPageFinished acts on it, so history is cleared once
 * the new page has loaded.
 */
package rsea.app.component;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rsea.app.core.WWebView;

/**
 * 웹 클라이언트 : 페이지 상태를 리스너와 인터셉트(프레그먼트)에 전달한다.
 */
public class WWebClient extends WebViewClient {

    /**
     * This WWebView's history is cleared, not the WebView handed to each callback.
     */
    private WWebView webView;
    private OnWebViewClientIntercept intercept;
    private List<WWebViewClientListener> listeners = new ArrayList<>();
    /**
     * The lookup matches the whole request URL string exactly, so the same path with a different
     * query string is not served from the file.
     */
    private Map<String, String> cssMap = new HashMap<>();//url -> 캐시 파일 경로
    private boolean clearHistory = false;//다음 페이지 로딩 완료후 히스토리 삭제

    public WWebClient(WWebView webView, Fragment fragment) {
        this.webView = webView;
    }

    public void setIntercept(OnWebViewClientIntercept intercept) {
        this.intercept = intercept;
    }

    public void addWClientListener(WWebViewClientListener listener) {
        listeners.add(listener);
    }

    /**
     * 캐시로 부터 읽게 할 항목
     *
     * @param key url
     * @param val 캐시 파일 경로
     */
    public void appendCssMap(String key, String val) {
        cssMap.put(key, val);
    }

    /**
     * 다음 페이지 로딩이 끝나면 히스토리를 지운다.
     */
    public void clearHistory() {
        clearHistory = true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Listeners are notified in the order they were added, and the intercept comes last.
        for (WWebViewClientListener listener : listeners) {
            listener.onPageStarted(url);
        }
        if (intercept != null) intercept.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (clearHistory) {
            // The flag is reset before clearing, so later page loads leave history alone until
            // clearHistory() is called again.
            clearHistory = false;
            webView.clearHistory();
        }
        for (WWebViewClientListener listener : listeners) {
            listener.onPageFinished(url);
        }
        if (intercept != null) intercept.onPageFinished(url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // Only the intercept hears about visibility; listeners get no such event.
        if (intercept != null) intercept.visiableWebView(view);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // With no intercept this returns false, so the WebView loads every URL itself.
        return intercept != null && intercept.shouldOverrideUrlLoading(url);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // Errors from subresources such as images or scripts are dropped, and the intercept is
        // never told about HTTP errors.
        if (!request.isForMainFrame()) return;
        for (WWebViewClientListener listener : listeners) {
            listener.onReceivedHttpError();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String path = cssMap.get(request.getUrl().toString());
        if (path != null) {
            try {
                // The MIME type is fixed, so only stylesheets should be mapped.
                return new WebResourceResponse("text/css", "utf-8", new FileInputStream(path));
            } catch (FileNotFoundException e) {
                // If the mapped file is missing, the request falls through to normal loading.
                e.printStackTrace();
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * 페이지 상태 수신
     */
    public interface WWebViewClientListener {
        void onPageStarted(String url);

        void onPageFinished(String url);

        void onReceivedHttpError();

        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * 프레그먼트에서 페이지 이벤트 가로채기
     */
    public interface OnWebViewClientIntercept {
        void onPageStarted(String url);

        void onPageFinished(String url);

        boolean shouldOverrideUrlLoading(String url);

        void visiableWebView(WebView view);
    }
}
