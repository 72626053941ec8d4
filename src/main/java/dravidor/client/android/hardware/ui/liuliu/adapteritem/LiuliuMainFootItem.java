/*
 * Footer for a list that switches between a loading or no-data view and an add-pet entry.
 * setLoading shows one and hides the other, then resizes the footer: the add view gets a fixed
 * 73dp height, while loading posts a runnable that stretches the footer to the screen space below
 * it. Subclasses override onClickItem to handle taps on the add-pet layout. release removes a
 * pending posted runnable.
 */
package dravidor.client.android.hardware.ui.liuliu.adapteritem;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.publicview.LoadingView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public abstract class LiuliuMainFootItem extends AdapterFootItem {

    private LoadingView mLoadingView;
    private View mAddPetLayout;

    public LiuliuMainFootItem(Activity activity, ListView listView) {
        super(activity, listView);
    }

    public LiuliuMainFootItem(Activity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_liuliu_add_pet;
    }

    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        mLoadingView = (LoadingView) root.findViewById(R.id.loadingView);
        mAddPetLayout = root.findViewById(R.id.add_pets_layout);
    }

    @Override
    public void onSetViews() {
        super.onSetViews();
        // Taps on the add-pet layout go to onClickItem, which does nothing here unless a subclass
        // overrides it.
        mAddPetLayout.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                onClickItem();
            }
        });
    }

    @Override
    public void onUpdateViews() {
        super.onUpdateViews();
    }

    public void onClickItem() {

    }

    public void setLoading(boolean loading){
        mLoadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        mAddPetLayout.setVisibility(loading ? View.GONE : View.VISIBLE  );
        // Visibility is set before resizing, so the height change applies to whichever view is now
        // shown.
        mLoadingView.setLoading(loading);
        if(loading){
            showLoadingView();
        }else{
            showAddView();
        }
    }

    public void showAddView(){
        // The cast assumes the footer sits in a RecyclerView; before the root has layout params
        // nothing is resized.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) root.getLayoutParams();
        if(layoutParams!= null){
            layoutParams.height = ScreenUtils.dp2px(root.getContext(), 73);
            root.setLayoutParams(layoutParams);
        }
    }

    public void showLoadingView(){
        // Posted rather than run directly so it executes after layout, when root.getTop() holds
        // the footer's position.
        root.post(mRunnable);
    }

    public void setNoDataVisible(){
        // Shows the no-data text in the loading view, hides the add-pet entry and sets the loading
        // view's background colour, without resizing the footer.
        mLoadingView.setNoDataVisible(PetStringUtil.getString(R.string.pet_text_382));
        mLoadingView.setVisibility(View.VISIBLE);
        mAddPetLayout.setVisibility(View.GONE);
        mLoadingView.setLoadingViewBackgroundColor(ContextCompat.getColor(BaseApplication.app, R.color.f4f4f4));
    }

    public void release(){
        if(root != null){
            // Removes a pending resize so the runnable does not run once the owner has released
            // this item.
            root.removeCallbacks(mRunnable);
        }
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Height is screen height minus the footer top plus title and status bar height,
            // clamped to at least 200dp: with a 1920px screen, top 600 and bars 200 the height is
            // 1120px; with top 1800 it would be -80 and becomes 200dp.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) root.getLayoutParams();
           if(layoutParams != null){
               int top = root.getTop();
               top += TitleBar.getTitleBarAndStatusBarHeight(BaseApplication.app);
               layoutParams.height = ScreenUtils.getScreenHeight(BaseApplication.app) - top;

               int minHeight = ScreenUtils.dp2px(BaseApplication.app, 200);
               if(layoutParams.height < minHeight){
                   layoutParams.height = minHeight;
               }
               root.setLayoutParams(layoutParams);
           }
        }
    };
}
