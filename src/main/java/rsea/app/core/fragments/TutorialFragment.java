/*
 * Shows the tutorial web page on top of the intro and holds the TutorialCallback that
 * StartIntroFragment sets to remove it. The callback is only stored here and handed out by
 * getTutorialCallback. The page URL comes from the "url" argument once the view exists. Each of
 * the four WWebClient hooks is passed to the hosting activity when that activity implements
 * OnWebViewClientIntercept, and otherwise does nothing.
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

public class TutorialFragment extends WebSingleFragment implements WWebClient.OnWebViewClientIntercept {


    private TutorialCallback callback;

    public interface TutorialCallback{
        void reqStartApp();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater infl = LayoutInflater.from(getActivity());
        // Inflated with a null parent, so layout parameters from the XML root are not applied. The
        // layout must still contain rsea_webview for WebFragment's lookup.
        return infl.inflate(R.layout.fragment_web_single, null);

    }

    public void setTutorialCallback(TutorialCallback callback) {
        this.callback = callback;
    }

    public TutorialCallback getTutorialCallback() {
        return callback;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a "url" argument no page is loaded.
        if(getArguments() != null && getArguments().getString("url") != null) {
            String url = getArguments().getString("url");
            initView(url);
        }
    }


    @Override
    public void initView(String url) {

        // Passes this fragment as the client listener, which routes the page callbacks through the
        // overrides below.
        getWebView().initView(this, url);
    }

    @Override
    public void initView(String url, Map<String,String> map) {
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

        // With no activity handler the result is always false.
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
