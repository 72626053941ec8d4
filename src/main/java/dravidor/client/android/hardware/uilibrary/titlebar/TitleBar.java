package dravidor.client.android.hardware.uilibrary.titlebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.uilibrary.materialishprogress.ProgressWheel;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;

/**
 * Title bar inflated in a dark or light layout by the theme attribute, with left, title and right
 * slots plus a progress wheel and status bar spacer.
 */
public class TitleBar extends LinearLayout {
	private TextView mLeftTextView, mLeftTextView2, mRightTextView;
	private TextView mTitleTextView;
	private ImageView mRightView;
	private View mLeftViewLayout;
	private View mStatusBarFlag;
	private LinearLayout mTitleView;
	private ImageView mTitleRightImageView;
	private TextView mRightTextView2;
	
	private int mTheme = 0;

	private ProgressWheel mProgressWheel;
	/**
	 * Height of the bar alone, without the status bar spacer.
	 */
	public static int getTitleBarHeight(Context context){
		return context.getResources().getDimensionPixelOffset(R.dimen.height_48);
	}
	
	public TitleBar(Context context) {
		this(context, null);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	/**
	 * Adds the status bar spacer height only when the app is full screen, matching when init shows
	 * the spacer.
	 */
	public static int getTitleBarAndStatusBarHeight(Context context){
		if(Helper.isFullScreen()){
			return context.getResources().getDimensionPixelOffset(R.dimen.height_48)+context.getResources().getDimensionPixelOffset(R.dimen.height_25);
		}else{
			return context.getResources().getDimensionPixelOffset(R.dimen.height_48);
		}
	}
	
	private void init(AttributeSet attrs) {
		if(attrs != null) {
			TypedArray t = getContext().obtainStyledAttributes(attrs,R.styleable.TitleBar);
			// Reads the first attribute of the TitleBar styleable as the theme; 0 or no attributes
			// selects the dark layout.
			mTheme = t.getInt(0, 0);
			t.recycle();
		}
		if(mTheme == 0) {
			LayoutInflater.from(getContext()).inflate(R.layout.titlebar_view_dark, this);
			mRightView= (ImageView) findViewById(R.id.rightImageView);
		}else {
			LayoutInflater.from(getContext()).inflate(R.layout.titlebar_view_light, this);
			mRightView= (ImageView) findViewById(R.id.rightImageView);
		}
		// In the layout editor only the right image view is looked up, so other setters would fail
		// on null views there.
		if (!isInEditMode()) {
			mStatusBarFlag=(View) findViewById(R.id.statusbar_flag);
			mLeftViewLayout=(View) findViewById(R.id.left_view_layout);
			mLeftTextView = (TextView) findViewById(R.id.leftTextView);
			mLeftTextView2=(TextView) findViewById(R.id.leftTextView2);
			mTitleTextView = (TextView) findViewById(R.id.titleTextView);
			mRightTextView = (TextView) findViewById(R.id.rightTextView);
			mRightTextView2= (TextView) findViewById(R.id.rightTextView2);
			mTitleRightImageView=(ImageView) findViewById(R.id.titleRightIcon);
			mTitleView=(LinearLayout) findViewById(R.id.title_layout);
			mProgressWheel = (ProgressWheel) findViewById(R.id.title_progress_wheel);
			// The progress wheel bar width is set in code to 2dp.
			mProgressWheel.setBarWidth(ScreenUtils.dp2px(getContext(), 2));
			if(Helper.isFullScreen()) {
				mStatusBarFlag.setVisibility(View.VISIBLE);
			}else {
				mStatusBarFlag.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Passing true always hides the spacer; false restores the visibility that follows the global
	 * full-screen state.
	 */
	public void setFullScreen(boolean isFullScreen){
		if(isFullScreen){
			mStatusBarFlag.setVisibility(View.GONE);
		}else{
			if(Helper.isFullScreen()) {
				mStatusBarFlag.setVisibility(View.VISIBLE);
			}else {
				mStatusBarFlag.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set left view.
	 * 
	 * @param text
	 *            the text to set
	 */
	public void setLeftView(String text) {
		mLeftTextView.setText(text);
		ViewUtils.clearCompoundDrawable(mLeftTextView);
	}

	public void setLeftView2(String text){
		mLeftTextView2.setVisibility(View.VISIBLE);
		mLeftTextView2.setText(text);
		ViewUtils.clearCompoundDrawable(mLeftTextView2);		
	}
	
	/**
	 * This sets empty text but leaves the view visible, since setLeftView2 always makes it
	 * visible.
	 */
	public void setLeftView2IsGone(){
		setLeftView2("");
	}
	/**
	 * Set the color of the left TextView.
	 */
	public void setLeftViewTextColor(int textColor) {
		mLeftTextView.setTextColor(textColor);
	}

	
	public void setLeftView(@DrawableRes int drawableId) {
		mLeftTextView.setText("");
		ViewUtils.setLeftDrawable(mLeftTextView, getResources().getDrawable(drawableId));
	}
	
	/**
	 * Set left view with both text and icon.
	 * 
	 * @param text
	 *            the text to set
	 * @param drawableId
	 *            icon drawable resource id
	 */
	public void setLeftView(String text, @DrawableRes int drawableId) {
		mLeftTextView.setText(text);
		ViewUtils.setLeftDrawable(mLeftTextView, getResources().getDrawable(drawableId));
	}

	/**
	 * Set left view with just icon.
	 * 
	 * @param bm
	 *            Bitmap
	 */
	public void setLeftView(Bitmap bm) {
		// The bitmap is placed in the right drawable slot of the left text view, and bounds are
		// set to its pixel size.
		mLeftTextView.setText("");
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
		drawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());
		ViewUtils.setRightDrawable(mLeftTextView, drawable);
	}

	/**
	 * Set left view with just icon.
	 * 
	 * @param drawable
	 *            drawable resource to set
	 */
	public void setLeftView(Drawable drawable) {
		mLeftTextView.setText("");
		ViewUtils.setRightDrawable(mLeftTextView, drawable);
	}

	/**
	 * Set left view to the back icon.
	 */
	public void setLeftViewIsBack() {
		// Both themes use the same back icon.
		if(mTheme == 0) {
			setLeftView(R.drawable.selector_ic_back);
		}else {
			setLeftView(R.drawable.selector_ic_back);
		}
	}
	
	/**
	 * Set the background of the left TextView.
	 * 
	 * @param resId
	 *            background resource id
	 */
	public void setLeftViewBackground(int resId) {
		if (mLeftTextView != null) {
			
			mLeftTextView.setBackgroundResource(resId);
		}
	}
	/**
	 * Assumes the left text view sits in a LinearLayout, since its layout params are cast to that
	 * type.
	 */
	public void setLeftViewWidthHeight(int w,int h){
		if (mLeftTextView != null) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mLeftTextView.getLayoutParams();
			lp.width=w;
			lp.height=h;
			lp.gravity=Gravity.CENTER;
			mLeftTextView.setLayoutParams(lp);
			mLeftTextView.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * Clears the text only; the view stays visible and keeps any drawable.
	 */
	public void setLeftViewIsGone() {
		setLeftView("");

	}

	/**
	 * Set left view click listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void setLeftViewOnClickListener(OnClickListener listener) {
		// The listener goes on the surrounding left layout, not on the text view, so the whole
		// left area is clickable.
		mLeftViewLayout.setOnClickListener(listener);
	}

	//第二个左侧view的点击事件
	public void setLeftViewOnClickListener2(OnClickListener listener) {
		mLeftTextView2.setOnClickListener(listener);
	}
	
	
	/**
	 * Set the right view with text.
	 * 
	 * @param text
	 *            text on the right view
	 */
	public void setRightView(String text) {
		mRightTextView.setText(text);
		ViewUtils.clearCompoundDrawable(mRightTextView);
		// Every right text setter also makes the right view visible again.
		setRightViewIsVisible();
	}

	/**
	 * Set the color of the right TextView.
	 */
	public void setRightViewTextColor(int textColor) {
		mRightTextView.setTextColor(textColor);
		setRightViewIsVisible();
	}
	
	/**
	 * Set the background of the right TextView.
	 */
	public void setRightViewsetBackground(int resId) {
		// A positive resource id adds 8dp side padding around the background; any other value
		// clears the padding.
		if(resId>0){
			mRightTextView.setBackgroundResource(resId);
			mRightTextView.setPadding(getResources().getDimensionPixelSize(R.dimen.margin_8), 
					0, getResources().getDimensionPixelSize(R.dimen.margin_8), 0);
		}else{
			mRightTextView.setBackgroundResource(resId);
			mRightTextView.setPadding(0, 0, 0, 0);
		}
		setRightViewIsVisible();
	}
	
	
	/**
	 * Get the right TextView.
	 */
	public TextView getRightView() {
		return mRightTextView;
	}
	
	/**
	 * Get the title TextView.
	 */
	public TextView getTitleView() {
		return mTitleTextView;
	}
	
	/**
	 * Get the title layout.
	 */
	public View getTitleLayoutView(){
		return mTitleView;
	}

	/**
	 * Set the right view with just icon.
	 * 
	 * @param drawableId
	 *            drawable resource Id
	 */
	public void setRightView(@DrawableRes int drawableId) {
		// Keeps any existing text, unlike the Bitmap and Drawable versions, which clear it.
		ViewUtils.setRightDrawable(mRightTextView, getResources().getDrawable(drawableId));
		setRightViewIsVisible();
	}

	/**
	 * Set the right view with both text and icon.
	 * 
	 * @param text
	 *            text on the right view
	 * @param drawableId
	 *            drawable resource Id
	 */
	public void setRightView(String text, @DrawableRes int drawableId) {
		mRightTextView.setText(text);
		ViewUtils.setRightDrawable(mRightTextView, getResources().getDrawable(drawableId));
		setRightViewIsVisible();
	}
	
	public void setRightImageView(int resId) {
		if(mRightView != null) {
			mRightView.setVisibility(VISIBLE);
			mRightView.setImageResource(resId);
		}
	}
	
	public void setRightImageViewOnClickListener(OnClickListener onClickListener){
		if(mRightView != null){
			mRightView.setOnClickListener(onClickListener);
		}
	}
	
	/**
	 * Set the right view with text.
	 * 
	 * @param text
	 *            text on the right view
	 */
	public void setRightView2(String text) {
		mRightTextView2.setText(text);
		ViewUtils.clearCompoundDrawable(mRightTextView2);
		setRightView2IsVisible();
	}
	
	public void setRightView2TextColor(int color) {
		mRightTextView2.setTextColor(color);
	}
	
	/**
	 * The value is passed straight to setTextSize, which takes a size in scaled pixels rather than
	 * a resource id.
	 */
	public void setRightView2TextSize(int sizeresId){
		mRightTextView2.setTextSize(sizeresId);
	}
	
	public void setRightView2Background(int resId){
		mRightTextView2.setBackgroundResource(resId);
	}
	
	public void setRightView2DrawLeft(int resId){
		Drawable drawable = getResources().getDrawable(resId);
		if(drawable!=null && mRightTextView2!=null){
			mRightTextView2.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}
	}
	
	public void setRightView2Padding(int left,int top,int right,int bottom){
		if(mRightTextView2!=null){
			mRightTextView2.setPadding(left, top, right, bottom);
		}
	}
	
	public void setRightView2OnClickListener(OnClickListener onClickListener){
		if(mRightTextView2!=null){
			mRightTextView2.setOnClickListener(onClickListener);
		}
	}
	
	public void setRightView2IsVisible() {
		mRightTextView2.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Set the right view with just icon.
	 * 
	 * @param bm
	 *            Bitmap
	 */
	public void setRightView(Bitmap bm) {
		mRightTextView.setText("");
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
		drawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());
		ViewUtils.setRightDrawable(mRightTextView, drawable);
		setRightViewIsVisible();
	}

	/**
	 * Set the right view with just icon.
	 * 
	 * @param drawable
	 *            drawable resource
	 */
	public void setRightView(Drawable drawable) {
		mRightTextView.setText("");
		ViewUtils.setRightDrawable(mRightTextView, drawable);
		setRightViewIsVisible();
	}

	/**
	 * Set the right view click listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void setRightViewOnClickListener(OnClickListener listener) {
		mRightTextView.setOnClickListener(listener);
	}

	/**
	 * Uses INVISIBLE, so the right view still takes up its space in the layout.
	 */
	public void setRightViewIsGone() {
		mRightTextView.setVisibility(View.INVISIBLE);
	}

	public void setRightViewIsVisible() {
		mRightTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Set title view with a TextView.
	 * 
	 * @param text
	 *            title text
	 */
	public void setTitleView(String text) {
		mTitleTextView.setText(text);
		ViewUtils.clearCompoundDrawable(mTitleTextView);
	}
	
	/**
	 * Set title view Color with a TextView.
	 * 
	 * @param color
	 *            int color
	 */
	public void setTitleViewColor(int color){
		if(mTitleTextView!=null){
			mTitleTextView.setTextColor(color);
		}
	}
	
	/**
	 * Show the icon to the right of the title.
	 * 
	 * @param drawbleId
	 *            background resource id of the icon
	 */
	public void setTitleRightImageView(int drawbleId) {
		// The icon is set as the background, so it stretches to the view bounds.
		mTitleRightImageView.setBackgroundResource(drawbleId);
		mTitleRightImageView.setVisibility(View.VISIBLE);
	}
	
	public ImageView getTitleRightImageView(){
		return mTitleRightImageView;
	}
 
	/**
	 * Set title view click listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void setTitleViewOnClickListener(OnClickListener listener) {
		// The listener goes on the whole title layout, not only the text.
		mTitleView.setOnClickListener(listener);
	}

	/**
	 * Uses INVISIBLE, so the title keeps its space and the layout stays the same.
	 */
	public void setTitleViewIsGone() {
		mTitleTextView.setVisibility(View.INVISIBLE);
	}

	public void setTitleViewIsVisible() {
		mTitleTextView.setVisibility(View.VISIBLE);
	}

	public void setProgressWheelVisible(boolean visible) {
		if (visible) {
			mProgressWheel.setVisibility(VISIBLE);
		} else {
			mProgressWheel.setVisibility(GONE);
		}
	}

	//状态栏点击事件
	public void setStatusBarOnClickListener(OnClickListener listener) {
		mStatusBarFlag.setOnClickListener(listener);
	}
	
}
