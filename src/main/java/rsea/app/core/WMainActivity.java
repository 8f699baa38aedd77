/*
 * Hosts the app's fragments in one container and routes back presses, deep links, push intents and
 * permission results to them. On creation it registers a receiver for push badge updates and a
 * debugging action, then shows the intro fragment; onEndedIntro later tells the web root fragment
 * to start. How a back press is handled depends on the current fragment and on the URL the root
 * web view last loaded; with an empty back stack, process_back needs two presses within five
 * seconds to exit. initPermission stores a follow-up task that runs once every missing permission
 * is granted, and any denial closes the activity.
 */
package rsea.app.core;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rsea.app.R;
import rsea.app.core.fragments.StartIntroFragment;
import rsea.app.core.fragments.WebRootFragment;
import rsea.app.core.fragments.WebSubFragment;
import rsea.app.core.tools.WInfo;

public class WMainActivity extends WBaseActivity {
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "WMainActivity";

    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at zero,
     * the first press always shows it.
     */
    private Long bpTime = 0L;
    /**
     * Task stored by initPermission while a system permission request is pending, run from
     * onRequestPermissionsResult when all are granted.
     */
    private Runnable permissionAfter;
    /**
     * 기본 필요 퍼미션
     */
    public static final String[] CHECK_PERMISSION = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // One receiver handles both actions; onReceive tells them apart by the action string.
        IntentFilter filter = new IntentFilter("rsea.PUSH");
        filter.addAction(DEBUGGING_APP);
        // Only senders holding the app's signature permission reach it: the app itself and apps signed like it.
        registerReceiver(pushUpdateReceiver, filter, "rsea.app.permission.BROADCAST", null);

        // This add records no back-stack entry.
        StartIntroFragment fragment = (StartIntroFragment) Fragment.instantiate(this, StartIntroFragment.class.getName());
        getSupportFragmentManager().beginTransaction().add(R.id.main_fragment, fragment).commit();


    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: ");
        super.onNewIntent(intent);
        // 링크(data)로 들어온 페이지 처리
        if (page_process(intent) != null) {
            // If no root web fragment is attached the link is dropped; otherwise move_url queues
            // it while a page is still loading.
            WebRootFragment webRootFragment = webRootFragment();
            if (webRootFragment != null)
                webRootFragment.getWebView().move_url(page_process(intent));
        }
        // 푸시 처리
        push_notification_process(intent);
    }

    @Override
    public void onBackPressed() {
        // A hardware back press takes the path that lets the web page handle back itself.
        onBackPressProcess(false);
    }

    /**
     * @param refresh true 이면 웹 스크립트 백 처리 없이 웹뷰 뒤로가기
     */
    public void onBackPressProcess(boolean refresh) {
        Fragment currentFragment = currentFragment();
        /* 현재 프레그먼트 없기 때문에 종료요청 */
        if (currentFragment == null) {
            // With no fragment, process_back shows the exit toast if the back stack is empty and
            // otherwise runs the default back handling.
            process_back(currentFragment);
            return;
        }

        /*서브뷰 */
        if (currentFragment instanceof WebSubFragment) {
            // Sub web views skip the URL checks; process_back closes them through window.close()
            // when the back stack has entries.
            process_back(currentFragment);
            return;
        }

        /*루트 웹뷰 */
        WWebView wWebView = null;
        // Any other fragment type leaves wWebView null and falls through to process_back.
        if (currentFragment instanceof WebRootFragment) {
            WebRootFragment fragment = (WebRootFragment) currentFragment;
            wWebView = fragment.getWebView();
        }

        if (wWebView != null && wWebView.getLastUrl() != null) {
            /* 메인/로그인 페이지일때 */
            if (wWebView.getLastUrl().equals(WInfo.SITE_URL)
                    || wWebView.getLastUrl().equals(WInfo.SITE_URL + "/")
                    || wWebView.getLastUrl().equals(WInfo.SITE_URL + "/main.do")
                    || wWebView.getLastUrl().startsWith(WInfo.SITE_URL + "/login/form.do")) {
                // On the site root, main or login pages, back does not walk web history but goes
                // straight to the exit or back-stack logic.
                process_back(currentFragment);
            } else {
                // 사이트 내부 페이지면 웹에 백 처리를 요청하고, 그 외에는 웹뷰 뒤로가기
                if (refresh) {
                    // With refresh set, back is a plain history step, or process_back when there
                    // is no history.
                    if (wWebView.canGoBack())
                        wWebView.back();
                    else
                        process_back(currentFragment);
                } else {
                    // For pages under SITE_URL (a prefix match) the page handles back in script:
                    // it tries $safeApp.nativeBack and, if that throws, calls onBackPressed on the
                    // $rseaApp bridge object that WWebView registers.
                    if (wWebView.getLastUrl() != null && wWebView.getLastUrl().startsWith(WInfo.SITE_URL))
                        wWebView.evaluateJavascript("try{  $safeApp.nativeBack() }catch(e){  $rseaApp.onBackPressed(); }", null);
                    else
                    if (wWebView.canGoBack())
                        wWebView.back();
                    else
                        process_back(currentFragment);
                }
            }
        } else {
            // Reached when the root web view has loaded no URL yet or the current fragment is not
            // a root web fragment.
            process_back(currentFragment);
        }
    }

    /**
     * 백키 눌렀을때 프로세스 처리
     *
     * @param fragment 현재 프레그먼트
     */
    public void process_back(Fragment fragment) {
        /*백퀴 스택이 없는 경우*/
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // Example: a press at 100000 ms shows the toast and stores it; a press at 103000 gives
            // 3000, not over 5000, so the activity finishes; a press at 106000 instead gives 6000
            // and shows the toast again.
            Long time = System.currentTimeMillis();
            if (time - bpTime > 5000) {
                Toast.makeText(this, "뒤로 버튼을 한번더 누르시면 종료됩니다.", Toast.LENGTH_LONG).show();
                bpTime = time;
            } else {
                finish();
            }
        } else
            //서브뷰일때 특수한 경우 처리 (백버튼에서)
            if (fragment instanceof WebSubFragment) {
                /*화면을 닫는다*/
                WebSubFragment webSubFragment = (WebSubFragment) fragment;
                // A sub view is closed by asking its page to close itself in script rather than by
                // popping the fragment.
                webSubFragment.getWebView().loadUrl("javascript:window.close();");
            } else
                super.onBackPressed();
    }


    /**
     * 푸시에 대한 업데이트 수신기
     */
    private BroadcastReceiver pushUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A push broadcast refreshes the app badge on the root web fragment, if one is
            // attached.
            if (intent.getAction().equals("rsea.PUSH")) {
                /*앱 배지 숫자 갱신*/
                WebRootFragment webRootFragment = webRootFragment();
                if (webRootFragment != null)
                    webRootFragment.appBadgeUpdate();
            }

            if (intent.getAction().equals(DEBUGGING_APP)) {
                // Web content debugging is a process-wide switch, so once turned on it applies to
                // every web view in the app; the call exists from KitKat on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any exception from unregistering is ignored so destruction carries on.
        try {
            unregisterReceiver(pushUpdateReceiver);
        } catch (Exception e) {

        }

    }

    /**
     * 푸시 페이지 처리
     *
     * @param intent
     * @return
     */
    public String page_process(Intent intent) {
        // A missing intent or intent data gives null.
        if (intent == null)
            return null;
        Uri data = intent.getData();
        String host = null;
        if (data != null) {
            host = data.getHost();
        }

        if ("page".equals(host)) {
            return WInfo.SITE_URL + "/" + intent.getData().getQuery();
        } else {
            return null;
        }
    }

    /**
     * 푸시 인텐트 처리
     *
     * @param intent 처리된 인텐트를 전달
     * @return 처리여부
     */
    public boolean push_notification_process(Intent intent) {
        if (intent == null)
            return false;
        // 푸시 인텐트는 type, link 로 구성되어 있으므로
        String type = intent.getStringExtra("type");
        String link = intent.getStringExtra("link");
        // 푸시 위치 이동
        Log.e("TAG", "type " + type + " , link " + link);
        // A link that starts with "javascript", ignoring case and surrounding spaces, is not
        // loaded and the method returns false.
        if (link != null && !isScriptLink(link)) {
            WebRootFragment webRootFragment = webRootFragment();
            if (webRootFragment != null)
                webRootFragment.getWebView().move_url(link);
            // Returns true even when no root web fragment is attached to receive the link.
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param link 이동 경로
     * @return 스크립트 실행 경로 여부
     */
    private static boolean isScriptLink(String link) {
        // Example: "  JavaScript:foo()" trims and lowercases to "javascript:foo()", so it matches;
        // Locale.ROOT keeps the lowercasing independent of the device language.
        return link.trim().toLowerCase(Locale.ROOT).startsWith("javascript");
    }

    /**
     * 인트로 종료후 호출
     */
    public void onEndedIntro() {
        // Requires a root web fragment to be attached by now, since webRootFragment returns null
        // otherwise.
        webRootFragment().go();
    }

    /**
     * 권한 요청
     *
     * @param after 이후 처리할 작업들
     */
    public void initPermission(Runnable after) {
        // Only permissions not yet granted are collected for the request.
        List<String> request_permission = new ArrayList<>();
        for (String permission : CHECK_PERMISSION) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                //퍼미션없는 항목 입력
                request_permission.add(permission);
            }
        }

        if (request_permission.size() == 0) {
            // With nothing to ask for, the task runs at once on the UI thread and permissionAfter
            // is left as it was.
            runOnUiThread(after);
        } else {
            // Stored before the request so the result callback can run it; a second call before
            // the result replaces it.
            permissionAfter = after;
            String[] permissions = request_permission.toArray(new String[request_permission.size()]);
            ActivityCompat.requestPermissions(this, permissions, ActivityReq.REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // One denial finishes the activity; otherwise the stored task runs. An empty grantResults
        // leaves bNotGranted false, so the task runs then too.
        if (requestCode == ActivityReq.REQUEST_PERMISSION) {
            boolean bNotGranted = false;
            for (int aGrantResult : grantResults)
                if (aGrantResult != PackageManager.PERMISSION_GRANTED)
                    bNotGranted = true;
            if (bNotGranted) {
                finish();
            } else {
                //권한이 있을때 이후 작업 실행
                runOnUiThread(permissionAfter);
            }
        }

        // Script-triggered requests run no follow-up here; a denial still closes the activity.
        if (requestCode == ActivityReq.REQUEST_PERMISSION_SCRIPT) {
            boolean bNotGranted = false;
            for (int aGrantResult : grantResults)
                if (aGrantResult != PackageManager.PERMISSION_GRANTED)
                    bNotGranted = true;
            if (bNotGranted) {
                finish();
            }
        }
    }

    /**
     * @return 웹 루트 프레그먼트
     */
    public WebRootFragment webRootFragment() {
        // Scans attached fragments in order and returns the first root web fragment, or null if
        // none is attached.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof WebRootFragment)
                return (WebRootFragment) fragment;
        }
        return null;
    }

    /**
     * @return 받은 인트로 프레그먼트
     */
    public StartIntroFragment introFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof StartIntroFragment)
                return (StartIntroFragment) fragment;
        }
        return null;
    }

    /**
     * 현재 프레그먼트 정보
     *
     * @return 현재 프레그먼트
     */
    private Fragment currentFragment() {
        // Whatever fragment sits in the main container now, or null if it is empty.
        return getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /**
     * Instance field, so its initializer has run by the time onCreate adds it to the filter.
     */
    private final String DEBUGGING_APP = "kr.co.wisa.ACTION.DEBUGGING";

}
