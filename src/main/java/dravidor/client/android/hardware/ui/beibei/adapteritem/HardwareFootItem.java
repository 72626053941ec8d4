/*
 * Footer row of a pet list that shows either an add-pet button or a loading view. setLoading
 * toggles between the two and resizes the row. While loading, the row stretches over the screen
 * space below its top edge; otherwise it is fixed at 73dp. The stretch runs later from a Runnable
 * posted to the root view, which release cancels.
 */
package dravidor.client.android.hardware.ui.beibei.adapteritem;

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

public abstract class HardwareFootItem extends AdapterFootItem {
    private View    mAddPetLayout;
    private LoadingView mLoadingView;
    public HardwareFootItem(Activity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.hardware_list_item_add_pet;
    }
    @Override
    public void onBindViews(View root) {
        mAddPetLayout = root.findViewById(R.id.add_pets_layout);
        mLoadingView = (LoadingView) root.findViewById(R.id.loadingView);
    }

    @Override
    public void onSetViews() {
        mAddPetLayout.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                onClickAddPet();
            }
        });
    }

    @Override
    public void onUpdateViews() {

    }

    /**
     * Exactly one of the two views is visible after this call, and the same flag then picks the
     * height change.
     */
    public void setLoading(boolean loading) {
        mLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        mAddPetLayout.setVisibility(loading ? View.GONE : View.VISIBLE);
        mLoadingView.setLoading(loading);
        if (loading) {
            showLoadingView();
        } else {
            showAddView();
        }
    }

    public void showLoadingView() {
        // Posting defers the resize until the message queue reaches it, after any pending layout,
        // so root.getTop() reflects the row's current position.
        root.post(mRunnable);
    }

    public void showAddView() {
        // The resize is skipped when the root has no layout params yet; ScreenUtils.dp2px converts
        // 73dp to pixels for the current density.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) root.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = ScreenUtils.dp2px(root.getContext(), 73);
            root.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reuses the loading view as an empty-state message and hides the add-pet button; unlike
     * setLoading, this leaves the row height unchanged.
     */
    public void setNoDataVisible() {
        mLoadingView.setNoDataVisible(PetStringUtil.getString(R.string.pet_text_382));
        mLoadingView.setVisibility(View.VISIBLE);
        mAddPetLayout.setVisibility(View.GONE);
        mLoadingView.setLoadingViewBackgroundColor(ContextCompat.getColor(BaseApplication.app, R.color.f4f4f4));
    }

    abstract public void onClickAddPet();



    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) root.getLayoutParams();
            if (layoutParams != null) {
                int top = root.getTop();
                int titleHeight = TitleBar.getTitleBarAndStatusBarHeight(BaseApplication.app);
                int screenHeight = ScreenUtils.getScreenHeight(BaseApplication.app);
                // Fills the rest of the screen below the row: with a 1920px screen, top at 600 and
                // a 200px title plus status bar, the height becomes 1920 - (600 + 200) = 1120.
                layoutParams.height =  screenHeight -(top + titleHeight) ;
                root.setLayoutParams(layoutParams);
            }
        }
    };

    /**
     * Removes a resize that showLoadingView posted but that has not run yet, and does nothing if
     * root is null.
     */
    public void release() {
        if (root != null) {
            root.removeCallbacks(mRunnable);
        }
    }
}
