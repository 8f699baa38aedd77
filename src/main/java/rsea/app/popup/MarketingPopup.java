/*
 * Shows a dialog that the user cannot dismiss with back or an outside tap, whose body is a WebView
 * loading the page given at construction, and turns that page's link clicks into a yes or no
 * answer. In onCreate the layout and the WebView are resolved by resource name. The WebView client
 * catches links whose authority is "marketing". For click=yes it calls the ok listener, for
 * click=no the cancel listener, then dismisses. Callers set both listeners before the page can be
 * clicked, as each is called without a null check.
 */
package rsea.app.popup;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MarketingPopup extends Dialog {

    private OnClickListener okListener;
    private OnClickListener cancelListener;
    private WebView webView;
    private String url;

    public MarketingPopup(Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // The layout is looked up by name in the host app's package, so the app must ship a layout
        // called d_push_agree.
        setContentView(getContext().getResources().getIdentifier("d_push_agree" , "layout", getContext().getPackageName()));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The WebView id is also resolved by name from the host app's package.
        webView = findViewById(getContext().getResources().getIdentifier("wisa_marketing_webview", "id", getContext().getPackageName()));
        webView.setWebViewClient(new WebViewClient() {
            // Links with the "marketing" authority carry the user's answer in the "click" parameter
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if ("marketing".equals(uri.getAuthority())) {
                    if ("yes".equals(uri.getQueryParameter("click"))) {
                        okListener.onClick(MarketingPopup.this, 0);
                        MarketingPopup.this.dismiss();
                    } else if ("no".equals(uri.getQueryParameter("click"))) {
                        cancelListener.onClick(MarketingPopup.this, 1);
                        MarketingPopup.this.dismiss();
                    }
                    // A marketing link with any other click value is still consumed, so the
                    // WebView keeps its page and the dialog stays open.
                    return true;
                } else {
                    // All other links load inside the WebView as usual.
                    return false;
                }
            }
        });
        webView.loadUrl(url);
    }

    public void setOkListener(OnClickListener listener) {
        this.okListener = listener;
    }

    public void setCancelListener(OnClickListener listener) {
        this.cancelListener = listener;
    }

    @Override
    public void show() {
        super.show();
        // Writes full width and wrapped height into the window attributes once shown, in addition
        // to the setLayout call in onCreate.
        getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

}
