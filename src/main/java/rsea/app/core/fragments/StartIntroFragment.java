/*
 * Runs the startup intro and decides what follows it. On a first run, judged by
 * WInfo.firstProcess, it overlays a TutorialFragment loading SITE_URL + "/tutorial.do". The
 * tutorial callback removes that overlay, clears the first-run flag and calls go() again.
 * Otherwise it asks WMainActivity for permissions, clears the session cookie and, if an autologin
 * key is stored, posts it. Success saves the new refresh key and sets a session cookie, and
 * failure clears the key. Each of these paths ends in exitIntro. Its timestamp lets
 * intro_expire_process delay the intro's removal until 3000 ms after that call.
 */
package rsea.app.core.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import rsea.app.R;
import rsea.app.core.WMainActivity;
import rsea.app.core.tools.CookieTools;
import rsea.app.core.tools.OnCookieCallback;
import rsea.app.core.tools.WInfo;
import rsea.app.http.ResourceAutologin;
import rsea.tool.http.RSHttp;
import rsea.tool.http.resource.HttpBaseResource;

public class StartIntroFragment extends Fragment {

    private ViewGroup intro_view;
    /**
     * Set in onAttach and cleared in onDetach. The asynchronous callbacks in go() test it for null
     * because they can return after detachment.
     */
    Context mContext;

    /**
     * The visibility flags only decide when executeWithActivity runs, and that method just
     * reassigns mContext.
     */
    private boolean isVisibleToUser = false;
    private boolean isExecutedOnce = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with mContext, which onAttach has already set before onCreateView runs, instead
        // of the inflater passed in.
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.view_intro, container, false);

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

        // intro_view provides the handler for the postDelayed call in intro_expire_process, so it
        // must be set before that method runs.
        intro_view = getView().findViewById(R.id.rsea_intro_splash);
        go();
    }


    public void go() {

        if(WInfo.firstProcess(mContext)) {

            //  튜토리얼 페이지
            TutorialFragment fragment = new TutorialFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url", WInfo.SITE_URL + "/tutorial.do");
            fragment.setArguments(bundle);
            // After the tutorial is removed and the flag is cleared, the second go() takes the
            // else branch and continues into login.
            fragment.setTutorialCallback(() -> {
                getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                WInfo.firstProcess(mContext, false);
                go();
            });
            // Committing with state loss allowed lets the transaction run even after the activity
            // has saved its state.
            getFragmentManager().beginTransaction().add(R.id.main_fragment, fragment,"tutorial").commitAllowingStateLoss();

        }else {
            ((WMainActivity)mContext).initPermission(() -> {

                CookieTools.clearSessionCookie(mContext, clear -> {
                    // The fragment can be detached before the cookie store reports back.
                    if(mContext == null) return;
                    Log.d("TAG", "xxxx go");
                    // An empty stored key skips the network call and ends the intro at once.
                    if(!WInfo.autologinKey(mContext).isEmpty()) {

                        RSHttp.session(mContext, "autologin")
                                .progress(false)
                                .showError(false)
                                .callback(new RSHttp.RSHttpCallback() {
                                    @Override
                                    public void cbRSHttpSuccess(String procName, HttpBaseResource... resource) {

                                        if(mContext == null) return;

                                        // The response is read as {"status": ..., "body":
                                        // {"token", "sessionName", "refresh"}}, and any status
                                        // other than "success" counts as a failure.
                                        JSONObject jsonObject = resource[0].body();

                                        String status = jsonObject.optString("status");
                                        if(status.equals("success")) {
                                            JSONObject body = jsonObject.optJSONObject("body");
                                            String token = body.optString("token");
                                            String sessionName = body.optString("sessionName");
                                            String refresh = body.optString("refresh");
                                            // The refresh value replaces the stored key, so the
                                            // next launch logs in with it.
                                            WInfo.autologinKey(mContext, refresh);

                                            // Builds the cookie as name=value, for example
                                            // sessionName "SID" and token "abc" give "SID=abc".
                                            // The intro ends after the cookie callback whatever
                                            // its result.
                                            CookieTools.createCookie(mContext, sessionName+"="+ token , new OnCookieCallback() {
                                                @Override
                                                public void cbCookieCallback(String txt, boolean result) {
                                                    if(mContext == null) return;
                                                    exitIntro();
                                                }
                                            });

                                        }else {
                                            // Clearing the key makes later launches skip autologin
                                            // until a new key is saved.
                                            WInfo.autologinKey(mContext, "");
                                            exitIntro();
                                        }
                                    }

                                    @Override
                                    public void cbRSHttpFail(String procName, int code, HttpBaseResource... resource) {

                                        if(mContext == null) return;
                                        WInfo.autologinKey(mContext, "");
                                        exitIntro();

                                    }


                                }).req(new ResourceAutologin(WInfo.autologinKey(mContext)));

                    }else {
                        exitIntro();
                    }

                });

            });
        }


    }


    /**
     * Minimum time in milliseconds that the intro stays up after exitIntro.
     */
    private final int SLEEP = 3000;
    private long gapStartTime;

    /**
     * Example: exitIntro at t=1000 and this call at t=2200 give a gap of 1200, so the callback
     * runs 1800 ms later at t=4000. A call at t=4500 has a gap of 3500 and runs at once. If
     * exitIntro never ran, gapStartTime is 0, so the gap is huge and the callback runs
     * immediately.
     */
    public void intro_expire_process(Runnable callback) {
        long gap = System.currentTimeMillis() - gapStartTime;
        // SLEEP 이상 경과하였으면 딜레이 없이 바로 실행
        if(gap > SLEEP) {
            callback.run();
        }
        // SLEEP 미만 경과하였으면 남은 시간만큼 지연 후 실행
        else {
            intro_view.postDelayed(() -> {
                callback.run();
            }, SLEEP - gap);
        }
    }


    /**
     * The time is recorded before onEndedIntro, so any intro_expire_process call triggered from
     * there already sees it.
     */
    final void exitIntro() {
        // intro 종료 시점을 기록해 둔다.
        gapStartTime = System.currentTimeMillis();

        ((WMainActivity) mContext).onEndedIntro();
    }


}
