/*
 * Shows a mall tab that has no real content yet: it sets up a title bar and puts a loading view
 * straight into its no-data state with a placeholder message and image. When the base class
 * already holds a root view, that view is returned as is, and the mIsNeedInitView flag stops
 * onSafeViewCreated from setting it up again.
 */
package dravidor.client.android.hardware.ui.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dravidor.client.android.hardware.PetstarFragment;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.publicview.LoadingView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class MallFragment extends PetstarFragment {
    private View mFragmentView;
    private LoadingView mLoadingView;

    /**
     * Set in onSafeCreateView and read in onSafeViewCreated; it is true only when a new layout was
     * inflated.
     */
    private boolean mIsNeedInitView = false;
    private LayoutInflater mInflater;

    public static MallFragment newInstance() {
        MallFragment fragment = new MallFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onSafeCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        if(getRootView() != null) {
            mIsNeedInitView = false;
            // The reused view keeps the title bar and loading view it was given the first time, so
            // nothing is set up again.
            return mFragmentView = getRootView();
        } else {
            mIsNeedInitView = true;
            return mFragmentView = inflater.inflate(R.layout.fragment_mall, null, false);
        }
    }

    @Override
    public void onSafeViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onSafeViewCreated(view, savedInstanceState);
        // Without this check, a reused root view would run initTitleBar and initView a second
        // time.
        if(mIsNeedInitView) {
            initTitleBar();
            initView();
        }
    }

    private void initView() {
        mLoadingView = (LoadingView) mFragmentView.findViewById(R.id.loadingView);
        // No data is requested here; the view only ever shows this no-data message and drawable.
        mLoadingView.setNoDataVisible(PetStringUtil.getString(R.string.on_the_line_please_look_forward_to));
        mLoadingView.setNoDataDrawable(R.drawable.mall_no_data_bg);
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) mFragmentView.findViewById(R.id.titleBar);
        titleBar.setLeftViewIsGone();
        titleBar.setTitleView(PetStringUtil.getString(R.string.index_mall));
    }
}
