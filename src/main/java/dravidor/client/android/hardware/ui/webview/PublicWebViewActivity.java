/*
 * Hosts a WebView page that either loads a URL (open type 1) or renders an HTML string (open type
 * 6), chosen by the open_type intent extra. onSafeCreate checks the extras and finishes the
 * activity when the type is neither of these or its content is empty; only then does it register
 * the share module. The base class's callbacks then read the stored fields: onInitTitleBar sets
 * the default title, onLoadWebView installs two command handler sets and loads the page, and
 * onGetCommandHandlers hands out that same list.
 */
package dravidor.client.android.hardware.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.commandhandler.CommandHandlers;
import dravidor.client.android.hardware.commandhandler.WebViewDraviDorCommandHandlers;
import dravidor.client.android.hardware.commandhandler.DraviDorCommandHandlers;
import dravidor.client.android.hardware.library.utils.FileLogUtils;
import dravidor.client.android.hardware.module.ThirdShareModule;
import dravidor.client.android.hardware.uilibrary.publicview.LoadingView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class PublicWebViewActivity extends WebViewActivity {

    /**
     * Shared with the base class through onGetCommandHandlers. It is filled in onLoadWebView, not
     * at construction.
     */
    private final List<CommandHandlers> mCommandHandlersList = new ArrayList<>();

    private static final String OPEN_TYPE = "open_type";
    private static final String TITLE = "default_title";
    private static final String URL = "url";
    private static final String HTML = "html";

    private static final String BREED_ID = "breed_id";

    private String mDefaultTitleString;

    private String mUrlString;
    private String mHtmlString;

    private int mOpenType;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra reads as 0, which falls to the last branch and closes the activity.
        mOpenType = intent.getIntExtra(OPEN_TYPE, 0);
        if(mOpenType == 1){
            mDefaultTitleString = intent.getStringExtra(TITLE);
            mUrlString = intent.getStringExtra(URL);
            if(TextUtils.isEmpty(mUrlString)){
                finish();
                return;
            }
        }else if(mOpenType == 6){
            mDefaultTitleString = intent.getStringExtra(TITLE);
            mHtmlString = intent.getStringExtra(HTML);
            if(TextUtils.isEmpty(mHtmlString)){
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        // Reached only for a valid type with non-empty content, because every other path returns
        // after finish.
        registerModule(ThirdShareModule.class);
    }

    @Override
    public int onGetContentViewLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    public void onInitTitleBar(TitleBar titleBar) {
        titleBar.setTitleView(mDefaultTitleString);
    }

    @Override
    public void onInitView() {
    }

    @Override
    public boolean isInterceptUrlTitle() {
        // HTML pages return false here, while URL pages leave the decision to the base class.
        if(mOpenType == 6){
            return false;
        }

        return super.isInterceptUrlTitle();
    }

    @Override
    public void onLoadWebView(WebView webview, LoadingView loadingView) {
        // Both handler sets are appended before the page load is started below.
        mCommandHandlersList.add(new DraviDorCommandHandlers(this));
        mCommandHandlersList.add(new WebViewDraviDorCommandHandlers(this));
        if(mOpenType == 1){
            loadUrl(mUrlString);
        }else if(mOpenType == 6){
            loadHtml(mHtmlString);
        }
    }

    @Override
    public List<CommandHandlers> onGetCommandHandlers() {
        return mCommandHandlersList;
    }

    /**
     * 是否拦截地址栏后要显示的右边按钮
     */
    @Override
    public boolean isInterceptUrlShowRightButton(){
        // True only in URL mode; HTML mode answers false.
        return (mOpenType == 1)? true : false;
    }

    public static void launch(Activity activity, String url, String title) {
        if (activity != null) {
            // Writes the title and URL to the file log before starting the activity. A null
            // activity skips both.
            FileLogUtils.wtf("WEBVIEW--->","PublicWebViewActivity launchFromBowl--->"+ title +" \nurl--->"+url);
            activity.startActivity(new Intent(activity, PublicWebViewActivity.class)
                    .putExtra(OPEN_TYPE, 1)
                    .putExtra(TITLE, title)
                    .putExtra(URL, url));
        }
    }

    public static void launchHtml(Activity activity, String html, String title) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PublicWebViewActivity.class)
                    .putExtra(OPEN_TYPE, 6)
                    .putExtra(TITLE, title)
                    .putExtra(HTML, html));
        }
    }

    public static void launchBreedWiki(Activity activity, long breedId, String defaultTitle) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PublicWebViewActivity.class)
                    .putExtra(OPEN_TYPE, 3)
                    .putExtra(BREED_ID, breedId)
                    .putExtra(TITLE, defaultTitle));
        }
    }
}
