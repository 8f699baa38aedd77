/*
 * Handles browser events for a WebFragment's web view. Page progress drives an animated progress
 * bar, titles go to an optional callback, and JavaScript alert and confirm become native dialogs.
 * window.open creates a WebSubFragment holding a new WWebView, file inputs launch a media picker,
 * and page geolocation requests are tied to Android location permissions. Two flows span several
 * calls: runChooser saves the pending file callback that onActivityResult later completes, and
 * onGeolocationPermissionsShowPrompt saves the origin and callback that onRequestPermissionsResult
 * later answers. Both result methods rely on the fragment passing its results here.
 */
package rsea.app.component;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import rsea.app.R;
import rsea.app.core.ActivityReq;
import rsea.app.core.WWebView;
import rsea.app.core.fragments.WebFragment;
import rsea.app.core.fragments.WebSubFragment;
import rsea.app.util.AppUtils;

public class WChromeClient extends WebChromeClient {
    private static final String TAG = "WChromeClient";

    /**
     * The constructor casts to WebFragment, so passing any other Fragment fails with
     * ClassCastException.
     */
    private WebFragment fragment;
    private ProgressBar progress_bar;
    /**
     * The pending file-input callback and the element type it expects (Uri or Uri[]); at most one
     * is outstanding, and it is cleared after delivery.
     */
    private ValueCallback<?> mFilePathCallback;
    private Class mGenericType;

    /**
     * Held while location permission is requested, so the page's geolocation prompt can be
     * answered afterwards.
     */
    private GeolocationPermissions.Callback gpsPermission;
    private String gpsOrigin;


    private ValueCallback<String> titleReceivedCallback;

    public WChromeClient(Fragment fragment) {
        this.fragment = (WebFragment) fragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        Log.d(TAG, "onProgressChanged: "+newProgress);
        if (progress_bar == null) {
            // Looked up lazily on the first progress event, since the fragment's view may not
            // exist at construction; getView() must be non-null by then.
            progress_bar = fragment.getView().findViewById(R.id.rsea_webview_progress);
        }

        // A lower value means a new load has started, and resetting to 0 keeps the bar from
        // animating backwards. Example: at 90, a new value of 10 snaps the bar to 0 and then
        // animates it from 0 to 10 over 500 ms.
        if (newProgress < progress_bar.getProgress()) {
            progress_bar.setProgress(0);
        }

        ObjectAnimator animation = ObjectAnimator.ofInt(progress_bar, "progress", newProgress);
        animation.setDuration(500);
        animation.start();
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if(titleReceivedCallback != null){
            titleReceivedCallback.onReceiveValue(title);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Returning true tells WebView the dialog is handled; because it is not cancelable, OK is
        // the only way to close it, which calls result.confirm and unblocks the page's alert.
        new AlertDialog.Builder(fragment.getContext())
                .setTitle(AppUtils.getApplicationName(fragment.getContext()))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // Cancelable false forces a choice between OK, where confirm makes JavaScript's confirm
        // return true, and Cancel, where cancel makes it return false.
        new AlertDialog.Builder(fragment.getContext())
                .setTitle(AppUtils.getApplicationName(fragment.getContext()))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.d(TAG, "onCreateWindow: " + fragment.isOpenNewWindow() + " " + fragment);
        // Only one child window is allowed per fragment: while the flag is set, returning false
        // refuses further window.open calls until onCloseWindow clears it.
        if (fragment.isOpenNewWindow()) {
            return false;
        }
        fragment.setOpenNewWindow(true);

        WWebView webView = new WWebView(fragment.getContext());
        String tag = WebSubFragment.class.getSimpleName();
        Log.d(TAG, "onCreateWindow: " + view.getUrl() + view.getOriginalUrl());
        WebSubFragment newFragment = (WebSubFragment) Fragment.instantiate(fragment.getActivity(), WebSubFragment.class.getName());
        // The child fragment keeps a reference to its opener so that closing it can reset the
        // opener's flag.
        newFragment.setOpener(fragment);
        newFragment.setWebView(webView);

        // commitAllowingStateLoss lets the transaction run even after state is saved; the entry
        // goes on the back stack so onCloseWindow and the back button can pop it.
        fragment.getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.window_enter, 0, 0, R.anim.window_exit)
                .add(R.id.main_fragment, newFragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();


        // WebView supplies a WebViewTransport in resultMsg.obj; setting the new web view and
        // sending the message attaches it as the popup.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        if(transport != null) {
            transport.setWebView(webView);
            resultMsg.sendToTarget();
            return true;
        }
        return false;
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        // Pops the top back-stack entry, which is the child window added in onCreateWindow.
        fragment.getFragmentManager()
                .popBackStack();
        // When this client belongs to a child window, the opener's flag is cleared so the opener
        // can open a new window, and the link to it is dropped.
        if(fragment instanceof WebSubFragment){
            if(((WebSubFragment) fragment).opener() != null){
                ((WebSubFragment) fragment).opener().setOpenNewWindow(false);
                ((WebSubFragment) fragment).setOpener(null);
            }

        }
        Log.d(TAG, "onCloseWindow: "+fragment.isOpenNewWindow() +" " +fragment);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);

    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true promises WebView the callback will be invoked; onActivityResult does so
        // with the chosen URI or an empty array.
        runChooser(filePathCallback, Uri[].class);
        return true;
    }

    /**
     * Takes a single-Uri callback, recorded with Uri.class so onActivityResult delivers one Uri
     * rather than an array; acceptType and capture are ignored.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                String acceptType) {
        runChooser(uploadMsg, Uri.class);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                String acceptType, String capture) {
        runChooser(uploadMsg, Uri.class);
    }

    private void runChooser(ValueCallback<?> filePathCallback, Class genericType){
        // A still-pending callback is answered with null first, so the earlier file input is
        // released before it is replaced.
        if(mFilePathCallback != null){
            mFilePathCallback.onReceiveValue(null);
        }
        this.mFilePathCallback = filePathCallback;
        this.mGenericType = genericType;

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("*/*");
        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*","video/*"});

        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, galleryIntent);

        // The result returns through the fragment with REQUEST_CODE_INPUT_FILE and must be passed
        // to onActivityResult.
        fragment.startActivityForResult(chooser, ActivityReq.REQUEST_CODE_INPUT_FILE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == ActivityReq.REQUEST_CODE_INPUT_FILE){
            // Returns without acting if no chooser is pending, for example on a duplicate result.
            if(mFilePathCallback == null || mGenericType == null){
                return;
            }

            Uri resultUri = null;
            // A cancellation or a result without data leaves resultUri null; only the data string
            // is read, so just one URI is ever delivered.
            if(resultCode == Activity.RESULT_OK){
                String dataString = intent.getDataString();
                if(dataString != null){
                    resultUri = Uri.parse(dataString);
                }
            }

            if(mGenericType.equals(Uri.class)){
                ((ValueCallback<Uri>)(mFilePathCallback)).onReceiveValue(resultUri);
            }else if(mGenericType.equals(Uri[].class)){
                // The array form receives an empty array on cancellation instead of null.
                if(resultUri == null){
                    ((ValueCallback<Uri[]>)(mFilePathCallback)).onReceiveValue(new Uri[0]);
                }else{
                    ((ValueCallback<Uri[]>)(mFilePathCallback)).onReceiveValue(new Uri[]{resultUri});
                }
            }
            // Cleared so a later runChooser does not answer this finished callback again with
            // null.
            mFilePathCallback = null;
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        Log.d(TAG, "onGeolocationPermissionsShowPrompt: "+origin);
        if(ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            Log.d(TAG, "onGeolocationPermissionsShowPrompt: grant");
            // The third argument, false, means the grant is not retained, so WebView asks again on
            // later requests from that origin.
            callback.invoke(origin, true, false);
        }else{
            Log.d(TAG, "onGeolocationPermissionsShowPrompt: request");
            this.gpsPermission = callback;
            this.gpsOrigin = origin;
            fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, ActivityReq.REQUEST_CODE_GPS);
        }
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == ActivityReq.REQUEST_CODE_GPS){
            // Counts as granted only when exactly two results come back and both are granted; the
            // origin's callback is answered either way, with true or false.
            boolean grant = grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED;
            if(this.gpsPermission != null){
                this.gpsPermission.invoke(gpsOrigin, grant, false);
            }
        }
    }

    /**
     * Receives each page title from onReceivedTitle; passing null stops the notifications.
     */
    public void setTitleReceivedCallback(ValueCallback<String> callback){
        titleReceivedCallback = callback;
    }
}
