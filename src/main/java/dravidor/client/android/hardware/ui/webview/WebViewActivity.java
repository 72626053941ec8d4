/*
 * Hosts a WebView inside an abstract activity; subclasses supply the layout, title-bar setup,
 * command handlers and the first page to load. Creation runs in a fixed order: onSafeCreate sets
 * the layout, then onSafePostCreate finds the title bar, binds the views and configures the
 * WebView before handing it to onLoadWebView. Every URL, whether loaded through loadUrl or clicked
 * inside a page, first goes through executeCommand, which may pass it to another app or to the
 * subclass's command handlers. Otherwise the URL gets an optional signature before it loads. Page
 * scripts report back through the local_obj JavaScript bridge, which sets mHaveJs; goBack reads
 * that flag to choose between the page's jumpUrl function, WebView history and closing the
 * activity.
 */
package dravidor.client.android.hardware.ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.webview.FixedWebView;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.code.Base64;
import callara.client.android.utils.code.MD5;
import callara.client.android.utils.java.UriUtils;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.commandhandler.CommandHandlers;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.WebUrlConfig;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.utils.FileLogUtils;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.publicview.LoadingView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;
import dravidor.client.android.sign.NativeLibUtil;

public abstract class WebViewActivity extends PetstarActivity{

    /**
     * Tag used for every LogUtils debug line written by this activity.
     */
    public static final String WEBVIEWTAG = "DraviDorWebView";

    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    private FrameLayout mWebLayout;
    private ProgressBar mProgressBar;
    /**
     * Created in code by bindViews rather than inflated, added to mWebLayout, and removed and
     * destroyed in onSafeDestroy.
     */
    private FixedWebView mWebView;
    /**
     * Set to true by the JavaScript bridge when the page HTML references /js/petclient.js. goBack
     * clears it after calling jumpUrl once, and also when it steps back through history.
     */
    private boolean mHaveJs;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        // The layout must contain the titleBar, loadingView, progressBar and webLayout ids,
        // because initTitleBar and bindViews look them up and use the results without null checks.
        setContentView(onGetContentViewLayoutId());
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        initTitleBar();
        bindViews();
        initializeViews();
        onInitView();
        // Runs last, so the subclass receives a WebView that already has its clients, bridge and
        // settings.
        onLoadWebView(mWebView, mLoadingView);
    }

    @Override
    protected void onSafeCheckData() {
        super.onSafeCheckData();
        // Retries automatically after a failed load. reload reuses mWebView.getUrl(), so the URL
        // is not passed through the common-parameter or signing steps again.
        if (mLoadingView.isLoadFail()) {
            mLoadingView.setLoading(false);
            reload();
        }
    }

    /**
     * Empty URLs are ignored. If executeCommand handles the URL, for example "tel:123" opening the
     * dialer, the activity finishes instead of showing a page.
     */
    protected void loadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {

            FileLogUtils.wtf("WEBVIEW--->","loadUrl--->"+url);
            if (executeCommand(url)) {
                finish();
            } else {
                String newUrl = url;
                // Common parameters are added before signing, so when a signature is built, its
                // query string includes them.
                newUrl = WebUrlConfig.addCommonParams(newUrl);
                newUrl = calculateSignUrl(newUrl);

                LogUtils.d(WEBVIEWTAG, "WebView load url :" + url + " addParams and calculateSign : " + newUrl);
                mWebView.loadUrl(newUrl);
            }
        }
    }

    protected void loadHtml(String html){
            if(!TextUtils.isEmpty(html)){
                LogUtils.d(WEBVIEWTAG, "WebView load html :" + html);
                // The HTML is loaded with no base URL and bypasses executeCommand and signing,
                // unlike loadUrl.
                mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
    }

    protected void reload() {
        String url = mWebView.getUrl();
        LogUtils.d(WEBVIEWTAG, "WebView reload: " + url);
        mWebView.loadUrl(url);
    }

    private void initTitleBar(){
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        // The back arrow shares the goBack path with the hardware back key.
        mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                goBack();
            }
        });
        onInitTitleBar(mTitleBar);
    }

    private void bindViews() {
        mLoadingView = (LoadingView)findViewById(R.id.loadingView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mWebLayout = (FrameLayout) findViewById(R.id.webLayout);
        mWebView = new FixedWebView(getActivity());
        mWebLayout.addView(mWebView);
    }

    /**
     * 初始化
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initializeViews() {
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());

        // The name local_obj must match the javascript: URLs injected in onPageFinished and
        // onProgressChanged, which call window.local_obj.showSource.
        mWebView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

        WebSettings settings = mWebView.getSettings();
        String ua = settings.getUserAgentString();
        // Appends a client marker plus the device model and name to the default user agent, so
        // served pages can identify this client.
        settings.setUserAgentString(ua + ";Client-Android-1.2.1-"+DeviceUtils.getDeviceModel()+"-"+DeviceUtils.getDeviceName());

        settings.setSupportZoom(false);// 设置是否可以缩放
        settings.setBuiltInZoomControls(false);// 设置内置的缩放控件
        settings.setAllowFileAccess(true);// 设置可以访问文件
        settings.setLoadWithOverviewMode(false);// 设置全载入页面
        settings.setSaveFormData(false);// 设置表格是否自动保存数据
        settings.setUseWideViewPort(false);// 设置是否使用宽视口
        settings.setSupportMultipleWindows(false);// 设置是否支持多窗口
        settings.setLoadsImagesAutomatically(true);// 设置是否自动加载图片
        settings.setBlockNetworkImage(false);// 设置是否阻止图片加载
        try {
            settings.setJavaScriptEnabled(true);// 设置是否加载执行Javascript
        } catch (Exception e) {
        }
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);// 视频请求
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setAllowContentAccess(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            settings.setTextZoom( 100 );
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            settings.setBlockNetworkLoads( false );// 允许从网络加载资源
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
        }
        mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        mWebView.setScrollbarFadingEnabled(false);// 设置滚动条是否是一直显示的（自动消失）
        mWebView.setSoundEffectsEnabled(true);
        mWebView.setHorizontalFadingEdgeEnabled(false);
        mWebView.setVerticalFadingEdgeEnabled(false);
        // Requests focus for the WebView on touch down and up. Returning false lets the WebView
        // still process the event itself.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        // Returning true consumes every long press, so the WebView's default long-press handling
        // never runs.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * The right button appears only when both petTitle and petCallback are present and the
     * callback is a plain dotted name. For example, "app.share" passes, while "share()" fails
     * because parentheses are outside the pattern; otherwise the button is hidden.
     */
    protected void showRightTitleView(String url){
        final String petTitle = getQueryParameter(url,"petTitle");//从url获取标题
        final String petCallback = getQueryParameter(url,"petCallback");//从url获取点击跳转js
        if(!TextUtils.isEmpty(petTitle) && !TextUtils.isEmpty(petCallback) && petCallback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")){
            setRightView(petTitle, petCallback);//有标题和点击跳转方法才显示右侧title
        }else{
            mTitleBar.setRightViewIsGone();
        }
    }

    private void setRightView(final String rightStr, final String mPetCallback){
        mTitleBar.setRightViewIsVisible();
        mTitleBar.setRightView(rightStr);
        mTitleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // Calls the page function with no arguments through a javascript: URL, using the
                // name checked in showRightTitleView.
                mWebView.loadUrl("javascript:" + mPetCallback + "()");
            }
        });
    }

    /**
     * Returns "" when UriUtils.parseUri yields null or the lookup throws, as Uri.getQueryParameter
     * does for opaque URIs such as "tel:". An absent parameter comes back as null, and callers
     * handle both cases with TextUtils.isEmpty.
     */
    public String getQueryParameter(String URL, String parameter){
        Uri uri = UriUtils.parseUri(URL);
        if (uri != null) {
            try {
                return uri.getQueryParameter(parameter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public boolean executeCommand(String url) {
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            if (url.endsWith(".apk")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                    startActivity(intent);
                    result = true;
                }
            } else if (url.endsWith(".mp4")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                    startActivity(intent);
                    result = true;
                }
            } else if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                    startActivity(intent);
                    result = true;
                }
            } else if (url.startsWith("youchong:")) {
                List<CommandHandlers> commandHandlersList = onGetCommandHandlers();
                if (commandHandlersList != null && !commandHandlersList.isEmpty()) {
                    for (CommandHandlers commandHandlers : commandHandlersList) {
                        if (commandHandlers.executeCommand(url)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    private boolean isNeedSignUrl(String url) {
        Uri uri = Uri.parse(url);
        return isNeedSignUrl(uri);
    }

    private boolean isNeedSignUrl(Uri uri) {
        return false;
    }

    private boolean isSigned(String url){
        Uri uri = Uri.parse(url);
        return isSigned(uri);
    }

    private boolean isSigned(Uri uri){
        // Detection is a substring check for "&sign=", so a URL whose only parameter is "?sign=x"
        // counts as unsigned.
        return uri != null && uri.toString().contains("&sign=");
    }

    /**
     * Returns the URL unchanged unless isNeedSignUrl accepts it and it has no sign parameter. Any
     * exception also leaves the input URL as the result.
     */
    protected String calculateSignUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (isNeedSignUrl(url) && (!isSigned(url))) {
                // A single timestamp fills both maps, so the signed value of t matches the value
                // sent.
                long t = System.currentTimeMillis();

                // newParams keeps insertion order and becomes the outgoing query. params is a
                // TreeMap so the signature string is key-sorted, and it also holds deviceId, which
                // is signed but never sent.
                Map<String, String> newParams = new LinkedHashMap<>();
                newParams.put("version", String.valueOf(121));
                newParams.put("plat", String.valueOf(1));
                newParams.put("packetId", String.valueOf(BaseApplication.app.getPackageChannel().channelCode));
                newParams.put("sessionKey", AccountManager.getInstance().getLoginAccount().getSessionKey());
                newParams.put("t", String.valueOf(t));

                Map<String, String> params = new TreeMap<>();
                params.put("deviceId", String.valueOf(BaseApplication.app.getInstallationId()));
                params.put("version", String.valueOf(121));
                params.put("plat", String.valueOf(1));
                params.put("packetId", String.valueOf(BaseApplication.app.getPackageChannel().channelCode));
                params.put("sessionKey", AccountManager.getInstance().getLoginAccount().getSessionKey());
                params.put("t", String.valueOf(t));

                // Existing query parameters are URL-encoded and override common entries with the
                // same key. Parameters with empty values are dropped from both maps, so they
                // vanish from the rebuilt URL.
                Set<String> keys = uri.getQueryParameterNames();
                if (keys != null && !keys.isEmpty()) {
                    for (String key : keys) {
                        String value = uri.getQueryParameter(key);
                        if (value == null) {
                            value = null;
                        } else {
                            value = URLEncoder.encode(value);
                        }
                        if (!TextUtils.isEmpty(value)) {
                            params.put(key, value);
                            newParams.put(key, value);
                        }
                    }
                }

                // Joins the sorted entries as key=value pairs; for example {plat=1, t=5,
                // version=121} gives "plat=1&t=5&version=121". The trailing '&' removal is sound
                // because params always holds the six fixed entries.
                StringBuilder stringBuilder = new StringBuilder();
                Set<String> sortKeys = params.keySet();
                for (String sortKey : sortKeys) {
                    stringBuilder.append(sortKey).append("=").append(params.get(sortKey)).append("&");
                }
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                String newUrl = stringBuilder.toString();
                Context context = BaseApplication.app.getApplicationContext();
                // The native sign1 result over the sorted string is Base64-encoded, and the MD5 of
                // that text becomes the sign parameter.
                String signBase64 = Base64.encodeToString(NativeLibUtil.getInstance().sign1(context, false, newUrl.getBytes(), 2, 1), 2);
                String signMd5 = MD5.md5(signBase64);
                newParams.put("sign", signMd5);

                StringBuilder stringBuilder1 = new StringBuilder(url);
                // Everything after the first '?' is replaced by the rebuilt query, including any
                // fragment. A URL without '?' gets one appended.
                if (url.indexOf("?") > 0) {
                    stringBuilder1.delete(stringBuilder1.indexOf("?") + 1, stringBuilder1.length());
                } else {
                    stringBuilder1.append("?");
                }
                for (String sortKey : newParams.keySet()) {
                    if (sortKey == null) {
                        sortKey = "";
                    } else {
                        sortKey = URLEncoder.encode(sortKey);
                    }
                    stringBuilder1.append(sortKey).append("=").append(URLEncoder.encode(newParams.get(sortKey))).append("&");
                }
                stringBuilder1.deleteCharAt(stringBuilder1.length() - 1);
                url = stringBuilder1.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Order matters. Command handlers get the first chance to consume back. Next, if the loading
     * view is showing, the activity closes. Otherwise the page's jumpUrl runs once if petclient.js
     * was seen, then WebView history is tried, and finally the activity closes.
     */
    private void goBack() {
        List<CommandHandlers> commandHandlersList = onGetCommandHandlers();
        if (commandHandlersList != null && !commandHandlersList.isEmpty()) {
            for (CommandHandlers commandHandlers : commandHandlersList) {
                if (commandHandlers.onBackPressed()) {
                    return;
                }
            }
        }
        if (mLoadingView.isShowLoadingView()) {
            super.onBackPressed();
        } else if (mHaveJs) {
            mHaveJs = false;
            // Clearing the flag first means a second back press falls through to history or
            // closing, even if the page does not navigate.
            mWebView.loadUrl("javascript:jumpUrl()");
        } else if (mWebView.canGoBack()) {
            mHaveJs = false;
            try {
                mWebView.goBack();
            } catch (Exception e) {
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSafeDestroy() {
        super.onSafeDestroy();
        // The WebView is detached from its parent before FixedWebView.onDestroy runs.
        if (mWebLayout != null) {
            mWebLayout.removeAllViews();
        }
        if (mWebView != null) {
            mWebView.onDestroy();
        }
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        // Forwards activity results to FixedWebView so it can finish any request it started.
        mWebView.onActivityResult(requestCode, resultCode, data);
    }

    //根据url参数决定是否显示右侧按钮
    public abstract boolean isInterceptUrlShowRightButton();

    public abstract int onGetContentViewLayoutId();

    public abstract List<CommandHandlers> onGetCommandHandlers();

    public abstract void onInitTitleBar(TitleBar titleBar);

    public abstract void onInitView();

    public abstract void onLoadWebView(WebView webView, LoadingView loadingView);

    private class MyWebViewClient extends FixedWebView.CustomWebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Subclasses opt in to having the right title button driven by the query parameters of
            // each page URL.
            if(isInterceptUrlShowRightButton()){
                showRightTitleView(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(isInterceptUrlTitle()){//使用网页标题
                mTitleBar.setTitleView(view.getTitle());
            }
            // Sends the page's html innerHTML to showSource so the bridge can detect petclient.js.
            // The same script is also injected at 40% progress.
            mWebView.loadUrl("javascript:window.local_obj.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            // Whenever history exists, a second left button is shown that closes the activity
            // directly, without stepping back page by page.
            if(mWebView.canGoBack()){
                mTitleBar.setLeftView2(PetStringUtil.getString(R.string.pet_text_492));
                mTitleBar.setLeftViewOnClickListener2(new OnNotFastClickListener() {
                    @Override
                    public void onSafeClickNotFast(View view) {
                        finish();
                    }
                });
            }else {
                mTitleBar.setLeftView2IsGone();
            }
            onLoadUrlFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows the failure view. The retry click reloads only when NetworkUtils reports a
            // network; otherwise the click does nothing.
            mLoadingView.setLoadFailVisible(PetStringUtil.getString(R.string.load_fail));
            mLoadingView.setOnLoadFailListener(new LoadingView.OnLoadingViewClickFailListener() {
                @Override
                public void onClickFailView() {
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        mLoadingView.setLoading(false);
                        reload();
                    }
                }
            });
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Channels that do not set isIgnoreWebViewSSL get the parent client's SSL handling;
            // channels that set it cancel the load.
            if (!BaseApplication.app.getPackageChannel().isIgnoreWebViewSSL) {
                super.onReceivedSslError(view, handler, error);
            } else {
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            FileLogUtils.wtf("WEBVIEW--->","shouldOverrideUrlLoading--->"+url);

            boolean result = true;
            if (!executeCommand(url)) {
                String newUrl = calculateSignUrl(url);
                // Unchanged URLs are left to the parent client to decide.
                if (url.equals(newUrl)) {
                    result = super.shouldOverrideUrlLoading(view, url);
                } else {
                    LogUtils.d(WEBVIEWTAG, "WebView load url :" + url + " calculateSigned : " + newUrl);
                    view.loadUrl(newUrl);
                }
            }
            return result;
        }
    }

    /**
     * Hook called at the end of onPageFinished; empty by default.
     */
    public void onLoadUrlFinished(WebView view, String url){
    }

    /**
     * Defaults to true, which lets both the page title callbacks and onPageFinished overwrite the
     * title bar text.
     */
    public boolean isInterceptUrlTitle(){
        return true;
    }

    private class MyWebChromeClient extends FixedWebView.CustomWebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // A finished load (100) is shown as 0, so the bar empties once the page completes.
            if (newProgress == 100) {
                newProgress = 0;
            }
            mProgressBar.setProgress(newProgress);
            // The source probe fires only when a callback reports exactly 40, so a load that skips
            // that value relies on the probe in onPageFinished.
            if (newProgress == 40) {
                mWebView.loadUrl("javascript:window.local_obj.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // A title equal to the pet_text_1368 string resource is shown as blank.
            if(PetStringUtil.getString(R.string.pet_text_1368).equals(title)){
                title = "";
            }
            if(isInterceptUrlTitle()){
                mTitleBar.setTitleView(title);//使用网页标题
            }
        }
    }

    /**
     * 与JS从交互执行方法
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            if (!TextUtils.isEmpty(html)) {
                if (html.contains("/js/petclient.js")) {
                    mHaveJs = true;
                }
            }
        }
    }
}
