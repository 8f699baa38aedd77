package rsea.app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import rsea.app.component.BridgeEvent;
import rsea.app.component.WChromeClient;
import rsea.app.component.WWebClient;
import rsea.app.core.tools.WInfo;

/**
 * 베이스 웹뷰 : 웹뷰 기본 활용 코드 정리
 * TIP : 웹페이지 로딩중 다른 페이지로 이동 눌렀을때 처리 방법에대한 이해
 * 1. 큐를 관리하며 처리요청후 추가 처리요청이 있을때 큐에 넣는다
 * 2. 기존 요청 url 을 남기지 않고 들어온 url 로 교체하는 방법
 */
@SuppressLint("SetJavaScriptEnabled")
public class WWebView extends WebView implements WWebClient.WWebViewClientListener {
    //인터페이스들
    private List<WWebViewScrollListener> wlinsters = new ArrayList<>();
    private List<WWebViewPageListener> pageWlinsters = new ArrayList<>();

    private Queue<String> moveQueue = new LinkedList<>(); //움직이기 큐
    private BridgeEvent bridgeEvent;//브릿지이벤트
    private WWebClient wWebClient;//웹클라이언트
    private WChromeClient chromeClient;

    //웹뷰 설정 인자 (외부 입력)
    private Fragment fragment;
    private String homeUrl;//홈 경로
    private String lastUrl;//마지막 처리된 URL

    private boolean pageLoading = false;//페이지 로딩중
    private boolean isError = false;//페이지 에러


    public WWebView(Context context) {
        super(context);
    }

    public WWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 페이지 시작
     */
    @Override
    public void onPageStarted(String currentUrl) {
        isError = false;
        pageLoading = true;
        this.lastUrl = currentUrl;
        Log.d("TAG", "onPageStarted ");
    }

    /**
     * 페이지 종료
     *
     * @param url
     */
    @Override
    public void onPageFinished(String url) {
        pageLoading = false;
        /*로딩 큐에 내용이 있을때만 랜더링*/
        Log.d("TAG", "pageFinished " + moveQueue.toString());
        if (!moveQueue.isEmpty())
            move_url_internal(moveQueue.poll());
    }

    /**
     * 에러 발생
     * 에러페이지를 임의로 만들려고 하면 여기서 구현 해야함.
     */
    @Override
    public void onReceivedHttpError() {
        pageLoading = false;
        isError = true;
    }

    /**
     * 페이지 로딩여부
     *
     * @return
     */
    public Boolean isPageLoading() {
        return pageLoading;
    }

    /**
     * 가장 최근에 열린 페이지 정보
     *
     * @return
     */
    public String getLastUrl() {
        return lastUrl;
    }

    /**
     * 웹뷰 설정 밑 시작
     *
     * @param fragment 메인화면
     */
    public void initView(Fragment fragment) {
        initView(fragment, null, null, null);
    }

    /**
     * 웹뷰 설정 및 시작
     *
     * @param fragment 메인화면
     * @param home     홈 url 주소
     */
    public void initView(Fragment fragment, String home, Map<String, String> headers) {
        initView(fragment, home, home, headers);
    }

    public void initView(Fragment fragment, String home) {
        initView(fragment, home, home, null);
    }

    public void initView(Fragment fragment, String home, String initUrl) {
        initView(fragment, home, initUrl, null);
    }

    public void initView(Fragment fragment, String home, String initUrl, Map<String, String> headers) {
        WebViewSetting.load(fragment.getContext(), this);
        this.fragment = fragment;
        this.homeUrl = home;

        /*브릿지 이벤트 기본 초기화*/
        bridgeEvent = new BridgeEvent(fragment, this);
        addJavascriptInterface(bridgeEvent, "$rseaApp");
        /*크롬 클라이언트*/
        setWebChromeClient(new WChromeClient(fragment));
        /*웹 클라이언트*/
        setWebViewClient(new WWebClient(this, fragment));

        if (headers == null)
            loadUrl(initUrl);
        else
            loadUrl(initUrl, headers);

        /*인터셉트 연결*/
        if (fragment instanceof WWebClient.OnWebViewClientIntercept) {
            wWebClient.setIntercept((WWebClient.OnWebViewClientIntercept) fragment);
        }
        /*페이지 상태 체크*/
        wWebClient.addWClientListener(this);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        this.chromeClient = (WChromeClient) client;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        this.wWebClient = (WWebClient) client;
        for (WWebViewPageListener inter : pageWlinsters) {
            inter.onPageStart(wWebClient);
        }
    }

    /**
     * 스크롤 변화 모션 감지
     *
     * @param l
     * @param t
     * @param oldl
     * @param oldt
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int dy = t - oldt;
        for (WWebViewScrollListener inter : wlinsters) {
            inter.onScrollDy(dy);
        }
    }

    /**
     * 캐시로 부터 읽게 할 리스트
     *
     * @param key
     * @param val
     */
    public void appendCssMap(String key, String val) {
        wWebClient.appendCssMap(key, val);
    }

    //위/아래 스크롤 이벤트 등록
    public void addWScrollListener(WWebViewScrollListener inter) {
        wlinsters.add(inter);
    }

    //페이지 이벤트 등록
    public void addWPageListener(WWebViewPageListener inter) {
        pageWlinsters.add(inter);
    }

    /*웹크롬 클라이언트*/
    public WChromeClient getChromeClient() {
        return chromeClient;
    }

    /*웹클라이언트*/
    public WWebClient getWebClient() {
        return wWebClient;
    }

    /**
     * 뒤로
     */
    public void back() {
        if (canGoBack()) {
            goBack();
        } else {
            ((WBaseActivity) fragment.getActivity()).toast("이동할 페이지가 없습니다.");
        }
    }

    /**
     * 앞으로
     */
    public void next() {
        if (canGoForward()) {
            goForward();
        } else {
            ((WBaseActivity) fragment.getActivity()).toast("이동할 페이지가 없습니다.");
        }
    }

    /**
     * 홈으로
     */
    public void home() {
        if (this.homeUrl != null) {
            loadUrl(homeUrl);
            /*탭 클릭시에는 백키 정책을 수정 해야 함으로 히스토리 컨트롤은 탭상태만 변화시키기 위하여*/
            wWebClient.clearHistory();
        }
    }

    /**
     * 푸시 이동 로직
     *
     * @param url url 주소값
     */
    public void move_url_internal(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            loadUrl(url);
        } else if (url.startsWith("javascript")) {
            loadUrl(url);
        } else if (url.startsWith("/")) {
            loadUrl(WInfo.SITE_URL + url);
        } else {
            loadUrl(WInfo.SITE_URL + "/" + url);
        }
    }

    /**
     * 웹뷰 렌더링중 다른 페이지로 이동을 요청할떄
     * 로딩중이면 큐에 넣어두고 페이지 로딩이 끝난 뒤 처리한다.
     *
     * @param clickUrl 클릭 경로
     */
    public void move_url(String clickUrl) {
        if (pageLoading) { //페이지 로딩 처리중에만 큐에 넣어둔다.
            moveQueue.add(clickUrl);
        } else {//페이지가 로딩중이 아닐때만 처리해준다.
            move_url_internal(clickUrl);
        }
    }

    /**
     * 액티비티 결과 전달
     *
     * @param requestCode 요청 코드
     * @param resultCode  결과 코드
     * @param data        데이터
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        bridgeEvent.onActivityResult(requestCode, resultCode, data);
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 권한 요청 결과 전달
     *
     * @param requestCode  요청코드
     * @param permissions  퍼미션 리스트
     * @param grantResults 결과 리스트
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        bridgeEvent.onRequestPermissionsResult(requestCode, permissions, grantResults);
        chromeClient.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 웹뷰 스크롤 변화시
     */
    public interface WWebViewScrollListener {
        void onScrollDy(int dy);
    }

    /**
     * 상태 프로세스
     */
    public interface WWebViewPageListener {
        void onPageStart(WWebClient wWebClient);//초기화전 시작
    }


    /**
     * 웹뷰 재개
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
