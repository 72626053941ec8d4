/*
 * Fragment form of the public web page. As built by newInstance, it loads a URL with a default
 * title and can hide the title bar's back view. onSafeCreate copies the arguments into fields that
 * the base class's callbacks read afterwards: onInitTitleBar applies the title and back-view
 * visibility, and onLoadWebView loads by open type. Unlike the activity, it adds nothing to the
 * command handler list that onGetCommandHandlers returns.
 */
package dravidor.client.android.hardware.ui.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.commandhandler.CommandHandlers;
import dravidor.client.android.hardware.module.ThirdShareModule;
import dravidor.client.android.hardware.uilibrary.publicview.LoadingView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class PublicWebViewFragment extends WebViewFragment {

    private final List<CommandHandlers> mCommandHandlersList = new ArrayList<>();

    private static final String OPEN_TYPE = "open_type";
    private static final String TITLE = "default_title";
    private static final String URL = "url";
    private static final String HTML = "html";

    private String mDefaultTitleString;

    private String mUrlString;
    private String mHtmlString;

    private int mOpenType;

    private static final String IS_TITLE_LEFT_VIEW_VISIABLE = "is_title_left_view_visiable";

    private boolean mIsTitleLeftViewVisiable = true;

    public static PublicWebViewFragment newInstance(String url, String title, boolean isTitleLeftViewVisiable) {
        PublicWebViewFragment fragment = new PublicWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        // The title is stored as a CharSequence but read back with getString, which works here
        // because the value is a String.
        bundle.putCharSequence(TITLE, title);
        bundle.putInt(OPEN_TYPE, 1);
        bundle.putBoolean(IS_TITLE_LEFT_VIEW_VISIABLE, isTitleLeftViewVisiable);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null){
            // With arguments present, a missing open type defaults to 6. Without arguments the
            // type stays 0, so onLoadWebView loads nothing.
            mOpenType = bundle.getInt(OPEN_TYPE, 6);
            mUrlString = bundle.getString(URL);
            mDefaultTitleString = bundle.getString(TITLE);
            mIsTitleLeftViewVisiable = bundle.getBoolean(IS_TITLE_LEFT_VIEW_VISIABLE);
        }

        registerModule(ThirdShareModule.class);
    }

    @Override
    public View onGetContentViewLayoutId(LayoutInflater inflater) {
        return inflater.inflate(R.layout.activity_web_view, null, false);
    }

    @Override
    public void onInitTitleBar(TitleBar titleBar) {
        titleBar.setTitleView(mDefaultTitleString);
        // Hides the back view when the flag is false. The flag keeps its true default only when
        // the fragment has no arguments, since a bundle without the key reads as false.
        if(!mIsTitleLeftViewVisiable){
            titleBar.setLeftViewIsGone();
        }
    }

    @Override
    public void onInitView() {
    }

    @Override
    public boolean isInterceptUrlTitle() {
        if(mOpenType == 6){
            return false;
        }

        return super.isInterceptUrlTitle();
    }

    @Override
    public void onLoadWebView(WebView webview, LoadingView loadingView) {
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
        // True only in URL mode.
        return (mOpenType == 1)? true : false;
    }
}
