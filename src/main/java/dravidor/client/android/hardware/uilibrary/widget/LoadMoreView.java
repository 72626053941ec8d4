/*
 * Footer for paged lists with two states. loadMoreText shows a loading caption and a spinning
 * wheel, and noMoreText hides both and collapses the whole view. The layout is inflated once in
 * init, which leaves the view in the loading state.
 */
package dravidor.client.android.hardware.uilibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import callara.client.android.uilibrary.materialishprogress.ProgressWheel;
import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;

/**
 * 分页加载更多
 */

public class LoadMoreView extends FrameLayout {

    private TextView mLoadMoreTitle;
    private ProgressWheel mProgressWheel;

    public LoadMoreView(Context context) {
        super(context);
        init();
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.load_more_layout, this);
        mLoadMoreTitle = (TextView) findViewById(R.id.load_more_title);
        mProgressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        // The bar width is 2 dp converted to pixels for the screen density.
        mProgressWheel.setBarWidth(ScreenUtils.dp2px(getContext(), 2));
        // A transparent background lets the list show through behind the footer.
        setBackgroundColor(0);
        setClickable(false);

        loadMoreText();
    }

    public void loadMoreText() {
        mLoadMoreTitle.setText("正在加载更多...");
        mLoadMoreTitle.setVisibility(View.VISIBLE);
        mProgressWheel.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }

    public void noMoreText() {
        mLoadMoreTitle.setText("");
        mLoadMoreTitle.setVisibility(View.GONE);
        mProgressWheel.setVisibility(View.GONE);
        // GONE rather than INVISIBLE, so the footer takes no layout space once paging ends.
        setVisibility(View.GONE);
    }
}
