/*
 * Web fragment that loads the single URL passed as its "url" argument when its view is created. An
 * overload also accepts a string map alongside the URL. It serves as its own WWebClient listener
 * and passes the four callbacks to the hosting activity whenever that activity implements
 * OnWebViewClientIntercept.
 */
package rsea.app.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;

import rsea.app.R;
import rsea.app.component.WWebClient;

public class WebSingleFragment extends WebFragment implements WWebClient.OnWebViewClientIntercept {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater infl = LayoutInflater.from(getActivity());
        // A null parent means the XML root's layout parameters are dropped. The layout must
        // contain rsea_webview because WebFragment.onViewCreated looks it up.
        return infl.inflate(R.layout.fragment_web_single, null);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no "url" argument nothing loads here, and a caller can call initView later once the
        // view exists.
        if(getArguments() != null && getArguments().getString("url") != null) {
            String url = getArguments().getString("url");
            initView(url);
        }
    }


    /**
     * Only usable between onViewCreated and onDestroyView, because getWebView is null outside that
     * span.
     */
    public void initView(String url) {
        getWebView().initView(this, url);
    }

    public void initView(String url, Map<String, String> map) {
        getWebView().initView(this, url, map);
    }

    @Override
    public void onPageStarted(String url) {
        if(getActivity() instanceof WWebClient.OnWebViewClientIntercept) {
            WWebClient.OnWebViewClientIntercept ref = (WWebClient.OnWebViewClientIntercept)getActivity();
            ref.onPageStarted(url);
        }
    }

    @Override
    public void onPageFinished(String url) {
        if(getActivity() instanceof WWebClient.OnWebViewClientIntercept) {
            WWebClient.OnWebViewClientIntercept ref = (WWebClient.OnWebViewClientIntercept)getActivity();
            ref.onPageFinished(url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        if(getActivity() instanceof WWebClient.OnWebViewClientIntercept) {
            WWebClient.OnWebViewClientIntercept ref = (WWebClient.OnWebViewClientIntercept) getActivity();
            return ref.shouldOverrideUrlLoading(url);
        }
        // Returns false when the activity does not implement the interface.
        return false;
    }


    @Override
    public void visiableWebView(WebView view) {
        if(getActivity() instanceof WWebClient.OnWebViewClientIntercept) {
            WWebClient.OnWebViewClientIntercept ref = (WWebClient.OnWebViewClientIntercept)getActivity();
            ref.visiableWebView(view);
        }

    }



}
