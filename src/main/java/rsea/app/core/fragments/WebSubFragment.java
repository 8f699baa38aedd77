/*
 * Secondary web screen with its own title bar. It hosts either a WWebView handed in through
 * setWebView or a newly created one, placed inside rsea_webview_wrap. The title shows the first
 * page title that does not start with "http", or a fixed app name once a "/files/" URL has
 * started. The finish button clears history and performs a back press. The opener is only stored
 * for callers to read.
 */
package rsea.app.core.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import rsea.app.R;
import rsea.app.component.WWebClient;
import rsea.app.core.WWebView;

public class WebSubFragment extends WebFragment implements WWebClient.OnWebViewClientIntercept {

    private TextView titleView;
    private TextView urlView;
    private Boolean isFileViewer = false;


    /**
     * Stored by setOpener and returned by opener(), and not otherwise used in this class.
     */
    private WebFragment opener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater infl = LayoutInflater.from(getActivity());
        View root = infl.inflate(R.layout.fragment_web_sub, null);

        // A view passed in gets the rsea_webview id, so the lookup in WebFragment.onViewCreated
        // finds the same view again.
        if(webView == null) webView = new WWebView( getContext());
        else webView.setId(R.id.rsea_webview);

        FrameLayout frame = root.findViewById(R.id.rsea_webview_wrap);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frame.addView(webView, layoutParams);

        return root;
    }


    /**
     * Must be called before onCreateView to take effect, because that method creates a new view
     * only when none is set.
     */
    public void setWebView(WWebView wWebView){
        webView = wWebView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = view.findViewById(R.id.rsea_subnavi_title);
        urlView = view.findViewById(R.id.rsea_subnavi_url);

        view.findViewById(R.id.rsea_subnavi_finish).setOnClickListener(v -> {
            // History is cleared before the back press, so this WebView keeps no earlier pages.
            getWebView().clearHistory();
            getActivity().onBackPressed();
        });

        titleView.setText("");
        urlView.setVisibility(View.GONE);

        getWebView().initView(this);
        webView.getChromeClient().setTitleReceivedCallback(title -> {
            Log.d("TAG", "onViewCreated: " + title);

            if(!title.startsWith("http")) {
                if(isFileViewer){
                    // isFileViewer is set by onPageStarted on any URL containing "/files/", so
                    // file pages show this fixed name instead of the page title.
                    titleView.setText("안전공단앱");
                }else {
                    titleView.setText(title);
                }
                webView.getChromeClient().setTitleReceivedCallback(null);
            }

        });
    }


    public WebFragment opener(){
        return opener;
    }

    public void setOpener(WebFragment opener) {
        this.opener = opener;
    }



    @Override
    public void onPageStarted(String url) {

        if(url.contains("/files/"))  isFileViewer = true;
    }

    @Override
    public void onPageFinished(String url) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        return false;
    }

    @Override
    public void visiableWebView(WebView view) {
    }



}
