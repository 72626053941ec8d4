/*
 * Footer row of a RecyclerView that switches between a loading indicator, an add-pet entry and a
 * no-data message. setLoading shows one of the two views and resizes the row: while loading it is
 * stretched to fill the screen below its top, otherwise it gets a fixed height of 73 dp. The
 * stretch is posted to the root view, and release removes that pending post.
 */
package dravidor.client.android.hardware.ui.bowl.adapteritem;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.publicview.LoadingView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class BowlMainFootItem extends AdapterFootItem {

    private LoadingView mLoadingView;
    private View mAddPetLayout;

    public BowlMainFootItem(Activity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_bowl_add_pet;
    }

    @Override
    public void onBindViews(View root) {
        // onBindViews must run before onSetViews, setLoading or setNoDataVisible, which use these
        // views without null checks.
        mLoadingView = (LoadingView) root.findViewById(R.id.loadingView);
        mAddPetLayout = root.findViewById(R.id.add_pets_layout);
    }

    @Override
    public void onSetViews() {
        // The click is forwarded to onClickItem, which does nothing here unless a subclass
        // overrides it.
        mAddPetLayout.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                onClickItem();
            }
        });
    }

    public void onClickItem() {

    }

    @Override
    public void onUpdateViews() {

    }

    public void setLoading(boolean isLoading) {
        mLoadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mAddPetLayout.setVisibility(isLoading ? View.GONE : View.VISIBLE);

        mLoadingView.setLoading(isLoading);
        if (isLoading) {
            // Posting defers the stretch until after the pending layout, so root.getTop reflects
            // where the row has been placed.
            showLoadingView();
        } else {
            showAddView();
        }
    }

    public void showAddView() {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) root.getLayoutParams();
        if (lp != null) {
            // When the row has no layout params yet, its height is left unchanged.
            lp.height = ScreenUtils.dp2px(root.getContext(), 73);
            root.setLayoutParams(lp);
        }
    }

    public void showLoadingView() {
        root.post(mRunnable);
    }

    // stretches the item to fill the screen below its current top
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) root.getLayoutParams();
            if (lp != null) {
                int top = root.getTop() + TitleBar.getTitleBarAndStatusBarHeight(BaseApplication.app);
                // Example: screen height 1920, row top 300 and title plus status bar 200 give 1920
                // - (300 + 200) = 1420 px.
                lp.height = ScreenUtils.getScreenHeight(BaseApplication.app) - top;
                root.setLayoutParams(lp);
            }
        }
    };

    public void setNoDataVisible() {
        // Unlike setLoading, this leaves the row height as it was.
        mLoadingView.setNoDataVisible(PetStringUtil.getString(R.string.pet_text_382));
        mLoadingView.setVisibility(View.VISIBLE);
        mAddPetLayout.setVisibility(View.GONE);
        mLoadingView.setLoadingViewBackgroundColor(ContextCompat.getColor(BaseApplication.app, R.color.f4f4f4));
    }

    public void release() {
        // root is null if views were never bound; otherwise a stretch still queued by
        // showLoadingView is dropped so it cannot run after release.
        if (root != null) {
            root.removeCallbacks(mRunnable);
        }
    }
}
