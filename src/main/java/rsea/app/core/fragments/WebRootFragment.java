/*
 * Main web screen of the app. go() runs the appBadgeUpdate hook and then loads the first page.
 * That page comes from WMainActivity.page_process on the launch intent, or defaults to
 * WInfo.SITE_URL. The first time the web client reports the WebView visible, the launch intent
 * goes to push_notification_process and the intro is faded out. The fade waits for the minimum
 * time set by StartIntroFragment.intro_expire_process. The other intercept hooks here do nothing,
 * and shouldOverrideUrlLoading always returns false.
 */
package rsea.app.core.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import rsea.app.R;
import rsea.app.component.WWebClient;
import rsea.app.core.WMainActivity;
import rsea.app.core.tools.WInfo;

public class WebRootFragment extends WebFragment implements WWebClient.OnWebViewClientIntercept  {



    private Context mContext;

    /**
     * These flags only decide when executeWithActivity reassigns mContext.
     */
    private boolean isVisibleToUser = false;
    private boolean isExecutedOnce = false;
    private boolean once = false;   // 인트로 화면을 한번만 숨겨주기 위한 솔루션

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater infl = LayoutInflater.from(getActivity());
        View view = infl.inflate(R.layout.fragment_web_root, container, false);

        if(isVisibleToUser && !isExecutedOnce) {
            executeWithActivity(getActivity());
        }
        return view;
    }



    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        this.isVisibleToUser = visible;
        if(visible) {
            if(getActivity() != null) {
                isExecutedOnce = true;
                executeWithActivity(getActivity());
            }
        }
    }

    private void executeWithActivity(Activity mContext) {
        this.mContext = mContext;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    public void go() {
        appBadgeUpdate();
        completeInit();
    }

    /**
     * Empty here, and go() calls it before completeInit, so an override runs before the page load
     * starts.
     */
    public void appBadgeUpdate(){ }




    private void completeInit() {

        // Once detached, getActivity returns null and nothing is loaded.
        WMainActivity mainForActivity = (WMainActivity) getActivity();

        if(mainForActivity != null) {

            String firstUrl = WInfo.SITE_URL;

            // A null result keeps SITE_URL as the first page. A non-null result, such as SITE_URL
            // + "/notice", becomes the page that is loaded.
            if(mainForActivity.page_process(mainForActivity.getIntent()) != null) {
                firstUrl = mainForActivity.page_process(mainForActivity.getIntent());
            }

            getWebView().initView(this, WInfo.SITE_URL, firstUrl);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }




    @Override
    public void onPageStarted(String url) {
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

        // visiableWebView can be called more than once. The flag is set after this block whatever
        // happens in it, so later calls do nothing even if the activity was missing on the first
        // call.
        if(!once) {
            WMainActivity activity = (WMainActivity) getActivity();

            // Activity.isDestroyed exists only from API 17, so older releases run the same steps
            // without that check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity != null && ! activity.isDestroyed()) {

                    // push data receive process
                    activity.push_notification_process(activity.getIntent());

                    // 부드럽게 intro 몰입 감소
                    StartIntroFragment introLayer = activity.introFragment();
                    // The fade starts at once if more than 3000 ms have passed since the intro
                    // ended, and otherwise after the remaining time.
                    introLayer.intro_expire_process(() -> hideIntro(introLayer));
                }
            }else {

                // push data receive process
                activity.push_notification_process(activity.getIntent());

                StartIntroFragment introLayer = activity.introFragment();
                introLayer.intro_expire_process(() -> hideIntro(introLayer));
            }

            once = true;
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    public void hideIntro(StartIntroFragment introLayer) {

        if(getView() != null) {

            // alpha(0) replaces the pending alphaBy on the same property, so the view fades from
            // its current alpha to 0 over 1200 ms.
            introLayer.getView().animate().alphaBy(1).alpha(0).setDuration(1200).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The intro is removed only while this fragment still has a fragment manager.
                    // Committing with state loss allowed keeps the removal from failing after
                    // state has been saved.
                    if(getFragmentManager() != null && getFragmentManager().beginTransaction() != null) {
                        getFragmentManager().beginTransaction().remove(introLayer).commitAllowingStateLoss();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();


        }
    }




}
