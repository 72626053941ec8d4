/*
 * Gives other modules helpers that tolerate nulls for setting the visibility and click handlers of
 * views in the activity layout, and for turning color strings into color ints. The layout root is
 * captured in onActivityCreateView; the helpers that take only an id act on it, so calling them
 * before that hook does nothing. Each helper has an overload that takes an explicit root for views
 * outside that layout.
 */
package dravidor.client.android.hardware.module;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.utils.Helper;

import dravidor.client.android.hardware.R;

/**
 * 系统UI模块
 */
public class UIModule extends BaseModule {

	private ModuleManager mModuleManager;
	/**
	 * Root view captured at view creation. It stays null until then, and every helper that takes
	 * only an id skips its work while it is null.
	 */
	private View mContentView;

	public UIModule(ModuleManager moduleManager){
		mModuleManager = moduleManager;
	}

	@Override
	public void onActivityCreateView(View contentView) {
		mContentView = contentView;
	}

	@Override
	public void onActivityCreate() {
	}

	@Override
	public void onActivityRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResume() {
	}

	@Override
	public void onActivityPause() {
	}

	@Override
	public void onActivityFinish() {
	}

	@Override
	public void onActivitySaveInstanceState(Bundle outState) {
	}

	@Override
	public void onActivityRelease() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public String getModuleName() {
		return "UIModule";
	}

	public void setViewVisibility(int id, int visibility){
		if(mContentView != null){
			View view = mContentView.findViewById(id);
			// A missing id is ignored rather than thrown, so callers cannot tell whether the view
			// existed.
			if(view != null){
				view.setVisibility(visibility);
			}
		}
	}

	public void setViewVisibility(View contentView, int id, int visibility){
		if(contentView != null){
			View view = contentView.findViewById(id);
			if(view != null){
				view.setVisibility(visibility);
			}
		}
	}

	public void setViewOnClickListener(int id, View.OnClickListener onClickListener){
		if(mContentView != null){
			View view = mContentView.findViewById(id);
			if(view != null){
				view.setOnClickListener(onClickListener);
			}
		}
	}

	public void setViewOnClickListener(View contentView, int id, View.OnClickListener onClickListener){
		if(contentView != null){
			View view = contentView.findViewById(id);
			if(view != null){
				view.setOnClickListener(onClickListener);
			}
		}
	}

	/**
	 * Works like setViewOnClickListener but is typed to OnNotFastClickListener, so only that kind
	 * of listener can be attached.
	 */
	public void setViewInertOnClickListener(int id, OnNotFastClickListener onClickListener){
		if(mContentView != null){
			View view = mContentView.findViewById(id);
			if(view != null){
				view.setOnClickListener(onClickListener);
			}
		}
	}

	public void setViewInertOnClickListener(View contentView, int id, OnNotFastClickListener onClickListener){
		if(contentView != null){
			View view = contentView.findViewById(id);
			if(view != null){
				view.setOnClickListener(onClickListener);
			}
		}
	}

	public int parseColor(String colorStr){
		// The fallback color comes from the activity's R.color.vi resource, so this overload needs
		// an attached activity; Helper interprets the color string.
		return Helper.parseColor(colorStr, mModuleManager.getActivity().getResources().getColor(R.color.vi));
	}

	public int parseColor(String colorStr, int defColor){
		return Helper.parseColor(colorStr, defColor);
	}
}
