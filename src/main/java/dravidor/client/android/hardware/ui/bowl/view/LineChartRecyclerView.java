/*
 * Draws a filled area and a connecting line for the visible item cells of a horizontal list. Each
 * visible child holds a LineChartItemView that reports its point height. onDraw collects one point
 * per child at the child's horizontal centre. For each neighbouring pair it fills the shape down
 * to a shared baseline and strokes the line between the two points. The owner turns this drawing
 * off with setIsNoData.
 */
package dravidor.client.android.hardware.ui.bowl.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import callara.client.android.uilibrary.widget.FixedRecyclerView;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;

public class LineChartRecyclerView extends FixedRecyclerView {

    private boolean mIsNoData;
    private Paint mLinePaint;
    private Paint mPathPaint;
    /**
     * Every draw overwrites these with the values of the last child that yields a point, and
     * together they set the baseline y of viewHeight - dayHeight shared by every filled segment.
     */
    int viewHeight;
    int dayHeight;

    public LineChartRecyclerView(Context context) {
        super(context);
        init(null);
    }

    public LineChartRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public LineChartRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }


    private void init(AttributeSet attrs) {
        // attrs is null from the one-argument constructor; index 0 of the styleable gives the line
        // colour, falling back to a colour resource.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LineChartRecyclerView);
        int color = a.getColor(0, ContextCompat.getColor(BaseApplication.app, R.color.fba458));
        mLinePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStrokeWidth(2);
        mLinePaint.setColor(color);
        mPathPaint = new Paint();
        mPathPaint.setStyle(Paint.Style.FILL);
        mPathPaint.setColor(ContextCompat.getColor(BaseApplication.app, R.color.f9f9f9));
    }

    public void setIsNoData(boolean isNoData) {
        this.mIsNoData = isNoData;
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        if (!mIsNoData) {
            int count = this.getChildCount();
            List<Integer> xList = new ArrayList<>();
            List<Integer> yList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                View view = this.getChildAt(i);
                LineChartItemView lineChartItemView = (LineChartItemView) view.findViewById(R.id.lineChartItemView);
                float drawPointHeight = lineChartItemView.getDrawPointHeight(lineChartItemView.getHeight());
                // weight items whose point sits on the day baseline are skipped
                if (!lineChartItemView.getIsWeight() || drawPointHeight != lineChartItemView.getDayHeightAndMarginTop()) {
                    viewHeight = view.getHeight();
                    dayHeight = lineChartItemView.getDayHeightAndMarginTop();
                    // drawPointHeight counts up from the child's bottom, so it is turned into a
                    // canvas y: a 300 px child with a point height of 160 gives y 140.
                    int pointHeight = (int) (viewHeight - drawPointHeight);
                    int x = (int) (view.getX() + view.getWidth() / 2);
                    xList.add(x);
                    yList.add(pointHeight);
                }
            }
            if (xList.size() > 1) {
                for (int i = 0; i < xList.size() - 1; i++) {
                    Path path = new Path();
                    path.moveTo(xList.get(i), yList.get(i));
                    // Each segment fills the shape from point i down to the baseline, across to
                    // point i+1 and up to it; with viewHeight 300 and dayHeight 40 the baseline is
                    // y 260. The fill is drawn before the line so the line stays on top.
                    path.lineTo(xList.get(i), viewHeight - dayHeight);
                    path.lineTo(xList.get(i + 1), viewHeight - dayHeight);
                    path.lineTo(xList.get(i + 1), yList.get(i + 1));
                    c.drawPath(path, mPathPaint);
                    c.drawLine(xList.get(i), yList.get(i), xList.get(i + 1), yList.get(i + 1), mLinePaint);
                }
            }
        }
    }
}
