/*
 * Header of a location list with one text view that shows the GPS-derived location. onSetViews
 * attaches an internal click listener that forwards taps to the subclass's onGpsLocationClick.
 * setLocationOnClickListener can replace that listener. setLocation writes the province and city
 * names in the login account's language, and setLocationFail writes a fixed failure text. Every
 * setter uses mGpsLocationTv, so it must run after onBindViews.
 */
package dravidor.client.android.hardware.ui.me.adapteritem;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.location.ClientLocation;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public abstract class ChoiceLocationHeadItem extends AdapterHeadItem {
	public ChoiceLocationHeadItem(Activity activity, RecyclerView recyclerView) {
		super(activity, recyclerView);
	}

	public ChoiceLocationHeadItem(Activity activity, ListView listView) {
		super(activity, listView);
	}

	/**
	 * Assigned in onBindViews and null before it; it is public, so callers outside can write to it
	 * directly.
	 */
	public TextView mGpsLocationTv;

	@Override
	public int getLayoutResId() {
		return R.layout.space_edit_location_list_head;
	}

	@Override
	public void onBindViews(View root) {
		super.onBindViews(root);
		mGpsLocationTv=(TextView) root.findViewById(R.id.gps_location);
	}

	@Override
	public void onSetViews() {
		super.onSetViews();
		// A view holds one click listener, so a later setLocationOnClickListener call replaces
		// this one and onGpsLocationClick is then no longer called.
		mGpsLocationTv.setOnClickListener(mClickListener);
}
	@Override
	public void onUpdateViews() {
		super.onUpdateViews();
	}

	/**
	 * 设置GPS定位点击监听器
	 */
	public void setLocationOnClickListener(View.OnClickListener onClickListener) {
		mGpsLocationTv.setOnClickListener(onClickListener);
	}

	/**
	 * Gets the header's text view, so the subclass can update it, for example by calling
	 * setLocation or setLocationFail.
	 */
	public abstract void onGpsLocationClick(TextView mGpsLocationTv);

	private View.OnClickListener mClickListener = new OnNotFastClickListener() {

		@Override
		public void onSafeClickNotFast(View v) {
			// Reacts only when the clicked view is this header's text view.
			if (v == mGpsLocationTv) {
				onGpsLocationClick(mGpsLocationTv);
			}
		}
	};

	/**
	 * 设置定位名称
	 */
	public void setLocation(ClientLocation clientLocation) {
		Account account = AccountManager.getInstance().getLoginAccount();
		// Empty or null names become "", and a single space always separates the parts. Province
		// "P" with city "C" gives "P C"; an empty province gives " C"; both empty give " ".
		mGpsLocationTv.setText((TextUtils.isEmpty(clientLocation
				.getProviceNameByLanguage(account)) ? ""
				: clientLocation.getProviceNameByLanguage(account))
				+ " "
				+ (TextUtils.isEmpty(clientLocation.getCityNameByLanguage(account)) ? ""
				: clientLocation.getCityNameByLanguage(account)));
	}

	/**
	 * 定位失败
	 */
	public void setLocationFail() {
		mGpsLocationTv.setText(PetStringUtil.getString(R.string.locate_fail));
	}
}
