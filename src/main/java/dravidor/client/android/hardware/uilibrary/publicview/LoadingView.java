/*
 * Shows a loading, no-data or load-failed panel in place of a content view, and switches between
 * the two as the caller reports state. The switcher's first child is an InnerView built in init.
 * The second child, normally the content declared inside this view in XML, triggers a switch to
 * content once it is added. Each state setter first sets up the matching panel inside InnerView,
 * then calls showNext only when the displayed child differs from the one the state needs. Taps on
 * the fail text and on the no-data button go through one shared listener to the two callback
 * interfaces.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;

import callara.client.android.support.FrescoUtils;
import callara.client.android.uilibrary.materialishprogress.ProgressWheel;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;

import dravidor.client.android.hardware.R;

public class LoadingView extends ViewSwitcher {
    private InnerView loadingView;
    /**
     * Shared by the fail text and the no-data button, which it tells apart by view id; a tap is
     * dropped while the matching callback is unset.
     */
    private View.OnClickListener mOnClickListener = new callara.client.android.uilibrary.utils.OnClickListener() {
        @Override
        public void onSafeClick(View v) {
            if (v.getId() == R.id.load_fail_text) {
                if (mOnLoadingViewListener != null) {
                    mOnLoadingViewListener.onClickFailView();
                }
            } else if (v.getId() == R.id.no_data_btn) {
                if (mOnNoDataViewListener != null) {
                    mOnNoDataViewListener.onClickNoData();
                }
            }
        }
    };
    /**
     * Callback for taps on the fail text; it stays null until setOnLoadFailListener is called.
     */
    private OnLoadingViewClickFailListener mOnLoadingViewListener;
    private OnLoadingViewClickNoDataListener mOnNoDataViewListener;

    public LoadingView(Context context) {
        super(context);
        init(null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * In the layout editor no InnerView is built, so loadingView stays null there. Being added
     * first, the InnerView is the child displayed at start.
     */
    private void init(AttributeSet attrs) {
        if (!isInEditMode()) {
            loadingView = new InnerView(getContext());
            loadingView.setLoadFailViewOnClickListener(mOnClickListener);
            loadingView.setNoDataViewOnClickListener(mOnClickListener);
            addView(loadingView);
        }
    }

    /**
     * A ViewSwitcher holds two children. Once the second (the content) arrives, setLoading(false)
     * hides the loading text and animation, and because the InnerView is still displayed it flips
     * to the content. For example, a content child declared in XML becomes child 2 and is shown
     * right away.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        int count = getChildCount();
        if (count == 2) {
            setLoading(false);
        }
    }

    /**
     * Each state check also requires the InnerView to be displayed, because its panels keep their
     * last visibility after the switcher flips back to content. So isLoading is false on the
     * content view even if the loading panel was left visible.
     */
    public boolean isLoading() {
        return getCurrentView() == loadingView && loadingView.isLoading();
    }

    public boolean isLoadFail() {
        return getCurrentView() == loadingView && loadingView.isLoadFail();
    }

    public boolean isNoData() {
        return getCurrentView() == loadingView && loadingView.isNoData();
    }

    public boolean isShowLoadingView() {
        return getCurrentView() == loadingView;
    }

    /**
     * Swaps between the GIF and the progress wheel at once, and decides which of them later
     * loading calls show.
     */
    public void setProgressLoadingStyle(boolean isProgressLoadingStyle) {
        loadingView.setProgressLoadingStyle(isProgressLoadingStyle);
    }

    /**
     * true shows the loading panel; false clears the loading text and hides the animation. The
     * flip rule, traced: with state true while content is shown, loading is false, the two differ
     * and showNext moves to the InnerView. With state true while the InnerView is already shown,
     * nothing flips. With two children, showNext toggles between them.
     */
    public void setLoading(boolean state) {
        if (state) {
            loadingView.setLoadingViewVisible();
        } else {
            loadingView.setLoading("");
        }

        boolean loading = getCurrentView() == loadingView;
        if (loading != state) {
            showNext();
        }
    }

    /**
     * The text is set before setLoading(true), which then makes the label and the animation
     * visible. An empty text is cleared first, so the panel shows the animation over a blank
     * label.
     */
    public void setLoading(String loadingText) {
        loadingView.setLoading(loadingText);
        setLoading(true);
    }

    /**
     * false only clears the no-data text and hides the loading animation before flipping to
     * content. The no-data panel itself keeps its visibility, which is why isNoData also checks
     * the displayed child.
     */
    public void setNoDataVisible(boolean state) {
        if (state) {
            loadingView.setNoDataViewVisible();
        } else {
            loadingView.setNoDataViewVisible("");
        }
        boolean blank = getCurrentView() == loadingView;
        if (blank != state) {
            showNext();
        }
    }

    /**
     * Sets the label first, then setNoDataVisible(true) reveals the no-data panel and shows the
     * InnerView; the drawable and button setters below follow the same order.
     */
    public void setNoDataVisible(String loadingText) {
        loadingView.setNoDataViewVisible(loadingText);
        setNoDataVisible(true);
    }

    public void setNoDataDrawable(int imageResId) {
        loadingView.setNoDataViewDrawable(imageResId);
        setNoDataVisible(true);
    }


    public void setNoDataButtonVisible(String loadingText) {
        loadingView.setNoDataButtonVisible(loadingText);
        setNoDataVisible(true);
    }

    public void setNoDataButtonVisible(String loadingText, int textColor, int drawableId) {
        loadingView.setNoDataButtonVisible(loadingText, textColor, drawableId);
        setNoDataVisible(true);
    }

    public void setOnNoDataViewListener(OnLoadingViewClickNoDataListener l) {
        mOnNoDataViewListener = l;
    }

    /**
     * Uses the same flip rule as setLoading. false hides the fail label, the loading animation and
     * the loading label, then returns to content if the InnerView is displayed.
     */
    public void setLoadFailVisible(boolean state) {
        if (state) {
            loadingView.setLoadFailViewVisible();
        } else {
            loadingView.setLoadFailViewVisible("");
        }

        boolean loading = getCurrentView() == loadingView;
        if (loading != state) {
            showNext();
        }
    }

    /**
     * An empty text leaves the panel shown with its label hidden, and that label is the only view
     * wired to the fail callback.
     */
    public void setLoadFailVisible(String loadingText) {
        loadingView.setLoadFailViewVisible(loadingText);
        setLoadFailVisible(true);
    }

    public void setOnLoadFailListener(OnLoadingViewClickFailListener l) {
        mOnLoadingViewListener = l;
    }

    public void setLoadingViewBackgroundColor(int color) {
        loadingView.setBackgroundColor(color);
    }

    /**
     * Holds three panels (loading, no data and load failed) from one inflated layout. Each
     * no-argument show method makes one panel visible and hides the other two, while the text
     * setters change only labels and the animation.
     */
    public static class InnerView extends LinearLayout {
        private final LinearLayout loadingView;
        private final FrescoImageView loadingGif;
        private final ProgressWheel loadingProgress;
        private final TextView loadingTextView;
        private final LinearLayout noDataView;
        private final TextView noDataTextView;
        private final Button noDataButton;
        private final LinearLayout loadFailView;
        private final TextView loadFailTextView;
        /**
         * Picks the progress wheel over the GIF in setLoadingVisible; it is false at construction,
         * so the GIF is the default animation.
         */
        private boolean isProgressLoadingStyle;

        public InnerView(Context context) {
            super(context);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setOrientation(HORIZONTAL);

            // Inflating with attachToRoot true makes the layout's views children of this view, so
            // the findViewById calls below find them within it.
            LayoutInflater.from(context).inflate(R.layout.loadingview_layout, this, true);
            loadingView = (LinearLayout) findViewById(R.id.loading_layout);
            noDataView = (LinearLayout) findViewById(R.id.no_data_layout);
            loadFailView = (LinearLayout) findViewById(R.id.load_fail_layout);
            loadingGif = (FrescoImageView) findViewById(R.id.loading_gif);
            loadingProgress = (ProgressWheel) findViewById(R.id.loading_progress);

            loadingTextView = (TextView) findViewById(R.id.loadingView_text);
            noDataTextView = (TextView) findViewById(R.id.no_data_text);
            noDataButton = (Button) findViewById(R.id.no_data_btn);
            loadFailTextView = (TextView) findViewById(R.id.load_fail_text);

            ImageDecodeOptionsBuilder imageDecodeOptionsBuilder = ImageDecodeOptions.newBuilder();
            imageDecodeOptionsBuilder.setDecodePreviewFrame(true);
            // The GIF starts hidden and is revealed by setLoadingViewVisible or
            // setProgressLoadingStyle(false); its image comes from the loading.gif asset.
            loadingGif.setVisibility(GONE);
            final float aspectRatio = 0.846f;
            loadingGif.setAspectRatio(aspectRatio);
            Uri uri = FrescoUtils.getUriFromAsset(context, "loading.gif");
            loadingGif.setGifImageURI(uri);
        }

        /**
         * The label is made visible whatever its current text, which may be empty.
         */
        public void setLoadingViewVisible() {
            loadingView.setVisibility(VISIBLE);
            noDataView.setVisibility(GONE);
            loadFailView.setVisibility(GONE);

            setLoadingVisible(true);
            loadingTextView.setVisibility(VISIBLE);
        }

        public void setProgressLoadingStyle(boolean isProgressLoadingStyle) {
            this.isProgressLoadingStyle = isProgressLoadingStyle;
            if (isProgressLoadingStyle) {
                loadingGif.setVisibility(GONE);
                loadingProgress.setVisibility(VISIBLE);
            } else {
                loadingGif.setVisibility(VISIBLE);
                loadingProgress.setVisibility(GONE);
            }
        }

        /**
         * loading 动画（GIF 或进度条）
         */
        private void setLoadingVisible(boolean isVisible) {
            // Only the current style's animation changes; the other one keeps whatever visibility
            // setProgressLoadingStyle gave it.
            if (isProgressLoadingStyle) {
                loadingProgress.setVisibility(isVisible ? VISIBLE : GONE);
            } else {
                loadingGif.setVisibility(isVisible ? VISIBLE : GONE);
            }
        }

        /**
         * An id of 0 or below counts as no text: it clears and hides the label and also stops the
         * animation. A positive id is read as a string resource.
         */
        public void setLoading(int id) {
            if (id <= 0) {
                loadingTextView.setText("");
                loadingTextView.setVisibility(GONE);
                setLoadingVisible(false);

                loadingTextView.setVisibility(GONE);
            } else {
                loadingTextView.setText(id);
                loadingTextView.setVisibility(VISIBLE);
            }
        }

        /**
         * An empty or null text hides the label and the animation together, which is how
         * LoadingView.setLoading(false) clears the loading panel.
         */
        public void setLoading(String text) {
            if (TextUtils.isEmpty(text)) {
                loadingTextView.setText("");
                loadingTextView.setVisibility(GONE);
                setLoadingVisible(false);
                loadingTextView.setVisibility(GONE);
            } else {
                loadingTextView.setText(text);
                loadingTextView.setVisibility(VISIBLE);
            }
        }

        /**
         * Shows the no-data panel and hides the other panels, the loading animation and the
         * loading label; the no-data label and button keep their last state.
         */
        public void setNoDataViewVisible() {
            noDataView.setVisibility(VISIBLE);
            loadFailView.setVisibility(GONE);
            loadingView.setVisibility(GONE);
            setLoadingVisible(false);
            loadingTextView.setVisibility(GONE);
        }

        /**
         * Changes only the label and leaves the panel as it was, so LoadingView pairs this with
         * setNoDataVisible(true).
         */
        public void setNoDataViewVisible(String text) {
            if (TextUtils.isEmpty(text)) {
                noDataTextView.setText("");
                noDataTextView.setVisibility(GONE);
                setLoadingVisible(false);
            } else {
                noDataTextView.setText(text);
                noDataTextView.setVisibility(VISIBLE);
            }
        }

        public void setNoDataViewDrawable(int imageResId) {
            ViewUtils.setTopDrawable(noDataTextView, imageResId);
        }

        public void setNoDataButtonVisible(String text) {
            if (TextUtils.isEmpty(text)) {
                noDataButton.setText("");
                noDataButton.setVisibility(GONE);
            } else {
                noDataButton.setText(text);
                noDataButton.setVisibility(VISIBLE);
            }
        }

        /**
         * Text color and background resource are applied only with a non-empty text; an empty text
         * hides the button and keeps its previous styling.
         */
        public void setNoDataButtonVisible(String text, int textColor, int resId) {
            if (TextUtils.isEmpty(text)) {
                noDataButton.setText("");
                noDataButton.setVisibility(GONE);
            } else {
                noDataButton.setText(text);
                noDataButton.setVisibility(VISIBLE);
                noDataButton.setTextColor(textColor);
                noDataButton.setBackgroundResource(resId);
            }
        }

        /**
         * The button's id matches R.id.no_data_btn in LoadingView's shared listener.
         */
        public void setNoDataViewOnClickListener(OnClickListener listener) {
            noDataButton.setOnClickListener(listener);
        }

        public void setLoadFailViewVisible() {
            loadFailView.setVisibility(VISIBLE);
            loadingView.setVisibility(GONE);
            noDataView.setVisibility(GONE);
            setLoadingVisible(false);
            loadingTextView.setVisibility(GONE);
        }

        /**
         * An empty text hides the label without clearing it. A non-empty text gets a line break
         * and a fixed prompt appended below it.
         */
        public void setLoadFailViewVisible(String text) {
            if (TextUtils.isEmpty(text)) {
                loadFailTextView.setVisibility(GONE);
                setLoadingVisible(false);
                loadingTextView.setVisibility(GONE);
            } else {
                loadFailTextView.setText(text + "\n \u8bf7\u70b9\u51fb\u91cd\u8bd5");
                loadFailTextView.setVisibility(VISIBLE);
            }
        }

        /**
         * The fail label itself is the click target that is routed to onClickFailView.
         */
        public void setLoadFailViewOnClickListener(OnClickListener listener) {
            loadFailTextView.setOnClickListener(listener);
        }

        /**
         * Each check reads only this panel's visibility; LoadingView adds the displayed-child
         * check.
         */
        public boolean isLoading() {
            return loadingView.getVisibility() == VISIBLE;
        }

        public boolean isNoData() {
            return noDataView.getVisibility() == VISIBLE;
        }

        public boolean isLoadFail() {
            return loadFailView.getVisibility() == VISIBLE;
        }
    }

    /**
     * Fires when the fail label is tapped.
     */
    public interface OnLoadingViewClickFailListener {
        public void onClickFailView();
    }

    /**
     * Fires when the no-data button is tapped.
     */
    public interface OnLoadingViewClickNoDataListener {
        public void onClickNoData();
    }
}
