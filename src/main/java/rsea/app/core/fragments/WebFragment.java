/*
 * Base class for fragments that host a WWebView. The view is found under R.id.rsea_webview once
 * the fragment's view exists, and getWebView returns it. Activity results and permission results
 * are handed on to that WebView. When the view is destroyed, its web clients are detached and the
 * reference is dropped. isOpenNewWindow is a plain flag that is only stored and read back.
 */
package rsea.app.core.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import rsea.app.R;
import rsea.app.core.WWebView;

public class WebFragment extends BaseFragment {


    /**
     * Protected so that subclasses such as WebSubFragment can supply their own instance.
     */
    protected WWebView webView;
    private boolean isOpenNewWindow = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater infl = LayoutInflater.from(getActivity());
        // The inflated layout must contain R.id.rsea_webview, or webView stays null after
        // onViewCreated.
        return infl.inflate(R.layout.fragment_web_root, null);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Until this runs, and again after onDestroyView, getWebView returns null.
        webView = getView().findViewById(R.id.rsea_webview);
    }


    public WWebView getWebView() {
        return webView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        webView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }




    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(webView != null) {
            // The clients are removed before the reference is dropped, so the detached view no
            // longer calls back into this fragment's listeners.
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView = null;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    public boolean isOpenNewWindow() {
        return isOpenNewWindow;
    }

    public void setOpenNewWindow(boolean openNewWindow) {
        isOpenNewWindow = openNewWindow;
    }

}
