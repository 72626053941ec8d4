/*
 * Hosts an app-controlled H5 page in a WebView that the fragment builds in code, then hands it to
 * subclasses, which supply the layout, title-bar setup, command handlers and the first load.
 * onSafeViewCreated fixes the setup order: title bar, view binding, WebView settings and clients,
 * then the subclass hooks. Outgoing URLs pass through executeCommand first, so downloads, videos,
 * phone/SMS links and "youchong:" commands leave the page, and only the rest are loaded, possibly
 * after calculateSignUrl rewrites their query. Page callbacks drive the title bar, the progress
 * bar and the failure view. A JavaScript bridge sets mHaveJs, which then decides how the back
 * button behaves.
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
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import dravidor.client.android.hardware.PetstarFragment;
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

/** 自己的H5页面 */
public abstract class WebViewFragment extends PetstarFragment {
    /**
     * Log tag shared by every LogUtils call in this class.
     */
    public static final String WEBVIEWTAG = "DraviDorWebView";

    /**
     * Set by the JavaScript bridge when the loaded page's HTML contains "/js/petclient.js"; goBack
     * reads it and clears it. Bridge methods are called on a WebView background thread, not the UI
     * thread.
     */
    private boolean mHaveJs;

    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    private ProgressBar mProgressBar;
    private FrameLayout mWebLayout;
    /**
     * Created in bindViews rather than inflated, so it is null until onSafeViewCreated runs;
     * canGoBack checks for that.
     */
    private FixedWebView mWebView;

    /**
     * When true, every page start reads petTitle and petCallback from the URL to show or hide the
     * title bar's right button.
     */
    public abstract boolean isInterceptUrlShowRightButton();

    @Nullable
    @Override
    public View onSafeCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The subclass inflates the whole layout, which must contain the titleBar, loadingView,
        // progressBar and webLayout ids used below.
        return onGetContentViewLayoutId(inflater);
    }

    @Override
    public void onSafeViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onSafeViewCreated(view, savedInstanceState);
        // Order matters: bindViews creates mWebView, initializeViews configures it, and only then
        // do the subclass hooks run, so onLoadWebView always receives a fully set up WebView.
        initTitleBar(view);
        bindViews(view);
        initializeViews();
        onInitView();
        onLoadWebView(mWebView, mLoadingView);
    }

    /**
     * 继承实现
     */
    public abstract View onGetContentViewLayoutId(LayoutInflater inflater);

    public abstract void onInitView();

    public abstract void onInitTitleBar(TitleBar titleBar);

    /**
     * Hook called at the end of onPageFinished, after the title update and the bridge script; the
     * default does nothing.
     */
    public void onLoadUrlFinished(WebView view, String url) {

    }

    //是否使用网页标题作为标题栏标题
    public boolean isInterceptUrlTitle() {
        return true;
    }

    public abstract void onLoadWebView(WebView webView, LoadingView loadingView);

    @Override
    protected void onSafeCheckData() {
        super.onSafeCheckData();
        // When the failure view is showing, the fragment hides it and reloads the current URL;
        // otherwise it does nothing.
        if (mLoadingView.isLoadFail()) {
            mLoadingView.setLoading(false);
            reload();
        }
    }

    /**
     * Requires onSafeViewCreated to have run, since mWebView is used directly. Empty or null URLs
     * are ignored.
     */
    protected void loadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            FileLogUtils.wtf("WEBVIEW--->", "loadUrl--->" + url);
            // A URL handled as a command, for example an .apk link opened by another app, closes
            // the hosting activity instead of loading.
            if (executeCommand(url)) {
                getActivity().finish();
            } else {
                String newUrl = url;
                // Common params are added before signing, so calculateSignUrl reads them as query
                // params and they become part of the signed string.
                newUrl = WebUrlConfig.addCommonParams(newUrl);
                newUrl = calculateSignUrl(newUrl);
                LogUtils.d(WEBVIEWTAG, "WebView load url :"+url+" addParams and calculateSign : "+newUrl);
                mWebView.loadUrl(newUrl);
            }
        }
    }

    protected void loadHtml(String html) {
        if (!TextUtils.isEmpty(html)) {
            LogUtils.d(WEBVIEWTAG, "WebView load html :"+html);
            // A null base URL means relative links in the HTML have nothing to resolve against.
            mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    protected void reload() {
        // Reloads whatever the WebView reports as current, which already carries its params, and
        // skips executeCommand and signing.
        String url = mWebView.getUrl();
        LogUtils.d(WEBVIEWTAG, "WebView reload: "+url);
        mWebView.loadUrl(url);
    }

    private void initTitleBar(View view) {
        mTitleBar = view.findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        // The left back button runs the same goBack chain as the hardware back key.
        mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                goBack();
            }
        });
        onInitTitleBar(mTitleBar);
    }

    private void bindViews(View view) {
        mLoadingView = view.findViewById(R.id.loadingView);
        mProgressBar = view.findViewById(R.id.progressBar);
        mWebLayout = view.findViewById(R.id.webLayout);
        mWebView = new FixedWebView(getActivity());
        mWebLayout.addView(mWebView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initializeViews() {
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        // Exposes InJavaScriptLocalObj to page scripts as window.local_obj; the scripts injected
        // in onPageFinished and onProgressChanged call its showSource.
        mWebView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

        WebSettings settings = mWebView.getSettings();

        String ua = settings.getUserAgentString();

        // Appends a client marker plus the device model and name to the stock user agent, so
        // servers can tell in-app requests apart.
        settings.setUserAgentString(ua + ";Client-Android-1.2.1-" + DeviceUtils.getDeviceModel() + "-" + DeviceUtils.getDeviceName());

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(false);
        settings.setSaveFormData(false);
        settings.setUseWideViewPort(false);
        settings.setSupportMultipleWindows(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        try
        {
            settings.setJavaScriptEnabled(true);
        }
        catch (Exception e)
        {
        }
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);

        if (Build.VERSION.SDK_INT >= 17) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT >= 11) {
            settings.setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT >= 11) {
            settings.setAllowContentAccess(true);
        }

        if (Build.VERSION.SDK_INT >= 14) {
            settings.setTextZoom(100);
        }

        if (Build.VERSION.SDK_INT >= 8) {
            settings.setBlockNetworkLoads(false);
        }

        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
        }

        mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        mWebView.setScrollbarFadingEnabled(false);
        mWebView.setSoundEffectsEnabled(true);
        mWebView.setHorizontalFadingEdgeEnabled(false);
        mWebView.setVerticalFadingEdgeEnabled(false);
        // Requests focus on press and release so the WebView holds focus when touched; returning
        // false leaves the event to the WebView's own handling.
        mWebView.setOnTouchListener(new View.OnTouchListener()
        {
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
     * Both query values must be non-empty to show the button. For example,
     * "...?petTitle=Share&petCallback=doShare" shows "Share", and tapping it runs doShare() in the
     * page. A missing value hides the button.
     */
    protected void showRightTitleView(String url) {
        String petTitle = getQueryParameter(url, "petTitle");
        String petCallback = getQueryParameter(url, "petCallback");
        if (TextUtils.isEmpty(petTitle) || TextUtils.isEmpty(petCallback)) {
            mTitleBar.setRightViewIsGone();
        } else {
            setRightView(petTitle, petCallback);
        }
    }

    /**
     * Bridge object registered as local_obj; showSource receives the page HTML wrapped in head
     * tags and only ever sets mHaveJs to true, never back to false.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showSource(String html) {
            if (!TextUtils.isEmpty(html) && html.contains("/js/petclient.js")) {
                mHaveJs = true;
            }
        }
    }

    private void setRightView(String rightStr, final String mPetCallback) {
        mTitleBar.setRightViewIsVisible();
        mTitleBar.setRightView(rightStr);
        mTitleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // The callback name is inserted into a javascript: URL as is, so it must name a
                // global function in the current page.
                mWebView.loadUrl("javascript:" + mPetCallback + "()");
            }
        });
    }

    /**
     * Returns null when the parameter is absent and "" when parsing fails or getQueryParameter
     * throws (it throws for opaque URIs such as "tel:123"). Callers test with TextUtils.isEmpty,
     * which covers both.
     */
    public String getQueryParameter(String URL, String parameter) {
        Uri uri = UriUtils.parseUri(URL);
        if (null != uri) {
            try {
                return uri.getQueryParameter(parameter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private class MyWebViewClient extends FixedWebView.CustomWebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs at each page start, so the right button follows the params of the page now
            // loading.
            if (isInterceptUrlShowRightButton()) {
                showRightTitleView(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (isInterceptUrlTitle()) {
                mTitleBar.setTitleView(view.getTitle());
            }

            // Pushes the page HTML to local_obj.showSource so mHaveJs reflects whether
            // petclient.js is present.
            mWebView.loadUrl("javascript:window.local_obj.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            if (mWebView.canGoBack()) {
            }
            onLoadUrlFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Shows the failure text and replaces the retry listener on every error. A retry tap
            // reloads only when the network is available; otherwise the tap does nothing.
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
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {

            super.onReceivedSslError(view, handler, error);
        }

        /**
         * 重定向回调函数 回调方法: 当加载的网页需要重定向的时候就会回调这个函数告知我们应用程序 参数:
         * 控件本身 url : 重定向的url地址 返回值: false 控制重定向仍然在WebView控件中显示 true 由应用自行处理
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            FileLogUtils.wtf("WEBVIEW--->", "shouldOverrideUrlLoading--->" + url);

            // Returns true when a command handled the URL or when a re-signed copy was loaded
            // instead. Only an unchanged URL falls through to the superclass decision.
            if (!executeCommand(url)) {
                String newUrl = calculateSignUrl(url);
                if (url.equals(newUrl)) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else {
                    LogUtils.d(WEBVIEWTAG, "WebView load url :"+url+" calculateSigned : "+newUrl);
                    view.loadUrl(newUrl);
                }
            }
            return true;
        }
    }

    private class MyWebChromeClient extends FixedWebView.CustomWebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // A finished load reports 100, which is shown as 0 so the bar empties when loading
            // ends.
            mProgressBar.setProgress(progress == 100 ? 0 : progress);
            // An extra bridge call on top of the one in onPageFinished. It runs only if a progress
            // callback reports exactly 40.
            if (progress == 40) {
                mWebView.loadUrl("javascript:window.local_obj.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // A title equal to this string resource is blanked before it reaches the title bar.
            if (PetStringUtil.getString(R.string.pet_text_1368).equals(title)) {
                title = "";
            }

            if (isInterceptUrlTitle()) {
                mTitleBar.setTitleView(title);
            }
        }
    }

    public boolean executeCommand(String url) {
        boolean canExcute = false;
        if (!TextUtils.isEmpty(url)) {
            if (url.endsWith(".apk")) {
                // 下载APP
                Uri uri = Uri.parse(url);
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                    startActivity(intent);
                    canExcute = true;
                }
            } else if (url.endsWith(".mp4")) {
                // 播放视频
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), "video/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                    startActivity(intent);
                    canExcute = true;
                }
            } else if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:") || url.startsWith("mmsto:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                    startActivity(intent);
                    canExcute = true;
                }
            } else if (url.startsWith("youchong:")) {
                // For "youchong:" URLs the subclass handlers are tried in list order, and the
                // first that returns true stops the loop.
                List<CommandHandlers> commandHandlersList = onGetCommandHandlers();
                if (null != commandHandlersList && !commandHandlersList.isEmpty()) {
                    for (CommandHandlers commandHandlers : commandHandlersList) {
                        if (commandHandlers.executeCommand(url)) {
                            canExcute = true;
                            break;
                        }
                    }
                }

            }
        }
        return canExcute;
    }

    private boolean isNeedSignUrl(String url) {
        Uri uri = Uri.parse(url);
        return isNeedSignUrl(uri);
    }

    private boolean isNeedSignUrl(Uri uri) {
        // Returns false for every uri, so the signing block in calculateSignUrl is skipped and the
        // input URL comes back unchanged.
        return false;
    }

    private boolean isSigned(String url) {
        Uri uri = Uri.parse(url);
        return isSigned(uri);
    }

    private boolean isSigned(Uri uri) {
        if (null != uri) {
            String uriString = uri.toString();
            // Only the substring "&sign=" counts as already signed.
            if (uriString.contains("&sign=")) {
                return true;

            }
        }
        return false;
    }

    protected String calculateSignUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            // Signing happens only for URLs that need it and do not already carry a sign param;
            // every exception below falls back to the original URL.
            if (isNeedSignUrl(url) && !isSigned(url)) {
                long time = System.currentTimeMillis();

                // Insertion-ordered map that becomes the new query: fixed params first, then the
                // URL's own params, then sign. deviceId is signed but not sent.
                Map<String, String> newParams = new LinkedHashMap<String, String>();
                newParams.put("version", String.valueOf(121));
                newParams.put("plat", String.valueOf(1));
                newParams.put("packetId", String.valueOf(BaseApplication.app.getPackageChannel().channelCode));
                newParams.put("sessionKey", AccountManager.getInstance().getLoginAccount().getSessionKey());
                newParams.put("t", String.valueOf(time));

                // A TreeMap sorts keys in natural String order to build the signing string. For
                // "?b=2&a=1" it becomes
                // "a=1&b=2&deviceId=..&packetId=..&plat=1&sessionKey=..&t=..&version=121".
                Map<String, String> params = new TreeMap<String, String>();
                params.put("deviceId", String.valueOf(BaseApplication.app.getInstallationId()));
                params.put("version", String.valueOf(121));
                params.put("plat", String.valueOf(1));
                params.put("packetId", String.valueOf(BaseApplication.app.getPackageChannel().channelCode));
                params.put("sessionKey", AccountManager.getInstance().getLoginAccount().getSessionKey());
                params.put("t", String.valueOf(time));

                Set<String> keys = uri.getQueryParameterNames();
                if (null != keys && !keys.isEmpty()) {
                    for (String key : keys) {
                        String value = uri.getQueryParameter(key);
                        if (null != value) {
                            value = URLEncoder.encode(value);
                        }
                        // Empty values are dropped. A query key equal to a fixed one, for example
                        // plat, overwrites it in both maps, and LinkedHashMap keeps the original
                        // position.
                        if (!TextUtils.isEmpty(value)) {
                            params.put(key, value);
                            newParams.put(key, value);
                        }
                    }
                }

                StringBuilder stringBuilder = new StringBuilder();
                Set<String> sortKeys = params.keySet();
                for (String sortKey : sortKeys) {
                    stringBuilder.append(sortKey).append("=").append(params.get(sortKey)).append("&");
                }
                // Removes the trailing "&". The map always holds at least the six fixed entries,
                // so the builder is never empty here.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                String newUrl = stringBuilder.toString();
                Context context = BaseApplication.app.getApplicationContext();
                // The sorted string's bytes go through the native sign1; the result is Base64
                // encoded, and that text's MD5 becomes the sign value.
                byte[] signArray = NativeLibUtil.getInstance().sign1(context, false, newUrl.getBytes(), 2, 1);
                String signBase64 = Base64.encodeToString(signArray, 2);
                String signMd5 = MD5.md5(signBase64);
                newParams.put("sign", signMd5);

                StringBuilder stringBuilder1 = new StringBuilder(url);
                // Everything after the first "?" is dropped and rebuilt from newParams; a URL
                // without "?" gets one appended.
                if (url.indexOf("?")>0) {
                    stringBuilder1.delete(stringBuilder1.indexOf("?") + 1, stringBuilder1.length());
                } else {
                    stringBuilder1.append("?");
                }
                for (String sortKey : newParams.keySet()) {
                    if (null == sortKey) {
                        sortKey = "";
                    } else {
                        sortKey = URLEncoder.encode(sortKey);
                    }
                    stringBuilder1.append(sortKey).append("=").append(URLEncoder.encode(newParams.get(sortKey))).append("&");
                }
                stringBuilder1.deleteCharAt(stringBuilder1.length() - 1);

                return stringBuilder1.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public void onBackPressed() {
        goBack();
    }

    /**
     * Back handling goes through three stages in order: the command handlers can consume it, then
     * a page with petclient.js gets jumpUrl() called in its script, then WebView history is
     * popped. When none applies, nothing happens.
     */
    private void goBack() {
        //事件分发给handler处理
        List<CommandHandlers> commandHandlersList = onGetCommandHandlers();
        if (null != commandHandlersList && !commandHandlersList.isEmpty()) {
            for (CommandHandlers commandHandlers : commandHandlersList) {
                if (commandHandlers.onBackPressed()) {
                    return;
                }
            }
        }
        if (mHaveJs) {
            // Cleared before calling jumpUrl so the next back press uses history, unless the next
            // page's bridge call sets it again.
            mHaveJs = false;
            mWebView.loadUrl("javascript:jumpUrl()");
        } else if (mWebView.canGoBack()) {
            mHaveJs = false;
            try {
                mWebView.goBack();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Null-safe because hosts may ask before onSafeViewCreated has created the WebView.
     */
    public boolean canGoBack() {
        if (null == mWebView) {
            return false;
        }
        return mWebView.canGoBack();
    }

    /**
     * May return null or an empty list; both callers then skip handler dispatch.
     */
    public abstract List<CommandHandlers> onGetCommandHandlers();

    @Override
    public void onSafeDestroy() {
        super.onSafeDestroy();
        if (null != mWebLayout) {
            // Detaches the WebView from the layout before destroying it.
            mWebLayout.removeAllViews();
        }
        if (mWebView != null) {
            mWebView.onDestroy();
        }
    }
}
