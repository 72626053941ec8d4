/*
 * Draws a smooth curve through a list of data points, with a translucent filled area under it,
 * onto an inner child view that getAnimView hands to the base class. setPoints copies the points
 * and invalidates that child. The child's onDraw then calls drawShadow and drawCubicLines, both of
 * which build their path with getPointStrokePath. getPointX and getPointY turn data coordinates
 * into pixels, using the inherited height, text-band and margin fields.
 */
package dravidor.client.android.hardware.ui.liuliu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import callara.client.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.R;

public class CubicView extends BasicMapView {

    /**
     * Child view that the drawing actually happens on; setPoints invalidates this view rather than
     * the outer one.
     */
    private CubicChart mCubicChart;

    private Paint mCubicPaint;

    private Paint mShadowPaint;

    /**
     * Stays null until setPoints is first called, and the child draws only a transparent colour
     * while it is null.
     */
    private List<Point> mPoints;

    int mLineWidth;

    public CubicView(Context context) {
        super(context);

        initView();
    }

    public CubicView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        mLineWidth = ScreenUtils.dp2px(getContext(), 1);

        mCubicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCubicPaint.setStyle(Paint.Style.STROKE);
        mCubicPaint.setColor(0xfff78532);
        mCubicPaint.setStrokeWidth(mLineWidth);
        // The gradient end points are read from mHeight and mTextFiledHeight once, here during
        // construction, and the shader keeps them afterwards.
        LinearGradient lg = new LinearGradient(0, mHeight-mTextFiledHeight, 0, mTextFiledHeight, new int[]{0xffffbc82,0xfff2473d}, null, Shader.TileMode.CLAMP);
        mCubicPaint.setShader(lg);

        mShadowPaint = new Paint();
        mShadowPaint.setStyle(Paint.Style.FILL);
        mShadowPaint.setColor(ContextCompat.getColor(getContext(), R.color.c77ffbc82));
        LinearGradient shadowLg = new LinearGradient(0, mHeight-mTextFiledHeight, 0, mTextFiledHeight, new int[]{0x77ffbc82,0x77f2473d}, null, Shader.TileMode.CLAMP);
        mShadowPaint.setShader(shadowLg);

        mCubicChart = new CubicChart(getContext());
    }

    /**
     * A null argument becomes an empty list, which draws nothing. A non-null list is copied, so
     * later edits to the caller's list do not reach the drawing until setPoints is called again.
     */
    public void setPoints(List<Point> points) {
        if (points == null) {
            mPoints = new ArrayList<>();
        } else {
            mPoints = new ArrayList<>(points);
        }
        mCubicChart.invalidate();
    }

    /**
     * Adds one cubic segment per consecutive pair of points, with both control points at the
     * pair's middle x, so the curve is flat as it leaves and enters each point. For example,
     * (1,0.2) to (3,0.8) gets the controls (2,0.2) and (2,0.8). With shadow set, the path starts
     * at (first x, 0), rises to the first point, drops to (last x, 0) after the final segment and
     * is closed so it can be filled. With fewer than two points the loop never runs and the path
     * is empty.
     */
    private Path getPointStrokePath(List<Point> points, boolean shadow) {
        Path tempPath = new Path();

        for (int i=0; i<points.size() - 1; i++) {
            Point startPoint = points.get(i);
            Point endPoint = points.get(i+1);
            if (i == 0) {
                if (shadow) {
                    Point shadowPoint = new Point(startPoint.x, 0);
                    tempPath.moveTo(getPointX(shadowPoint), getPointY(shadowPoint));
                    tempPath.lineTo(getPointX(startPoint), getPointY(startPoint));
                } else {
                    tempPath.moveTo(getPointX(startPoint), getPointY(startPoint));
                }
            }
            // 父控制点，要求要水平
            float x = (startPoint.x + endPoint.x) / 2;
            Point linePoint1 = new Point(x, startPoint.y);
            Point linePoint2 = new Point(x, endPoint.y);
            tempPath.cubicTo(getPointX(linePoint1), getPointY(linePoint1),
                    getPointX(linePoint2), getPointY(linePoint2),
                    getPointX(endPoint), getPointY(endPoint));

            // i+2 equal to the size marks the last pair, where the shadow outline is finished.
            if (i+2 == points.size()) {
                if (shadow) {
                    Point shadowPoint = new Point(endPoint.x, 0);
                    tempPath.lineTo(getPointX(shadowPoint), getPointY(shadowPoint));
                    tempPath.close();
                }
                break;
            }
        }
        return tempPath;
    }

    /**
     * Filled with the translucent gradient paint; it is drawn before the line so the line sits on
     * top.
     */
    public void drawShadow(Canvas canvas, List<Point> points) {
        Path shadowPath = getPointStrokePath(points, true);
        canvas.drawPath(shadowPath, mShadowPaint);
    }

    public void drawCubicLines(Canvas canvas, List<Point> points) {
        Path cubicPath = getPointStrokePath(points, false);
        canvas.drawPath(cubicPath, mCubicPaint);
    }

    /**
     * A y of 0 maps to the top of the text band (mHeight - mTextFiledHeight), and a y of 1 maps to
     * 10dp below the top edge. For example, with mHeight 300, a text band of 40 and 10dp = 30px,
     * maxHeight is 230 and y 0.5 gives 300 - 115 - 40 = 145.
     */
    @Override
    public float getPointY(Point p) {
        int maxHeight = mHeight - mTextFiledHeight - ScreenUtils.dp2px(getContext(), 10);
        return mHeight - p.y * maxHeight - mTextFiledHeight;
    }

    /**
     * The inner width is split into 288 slots, and an x of 1 lands on the left margin. For
     * example, with a width of 1000 and a margin of 20, each slot is 960/288 ≈ 3.33px, so x 145
     * gives 20 + 144 × 3.33 = 500.
     */
    @Override
    public float getPointX(Point p) {

        // 24 * 6 * 2 = 288
        float pointWith = (getWidth() - mLeftMargin * 2) / 288f;
        return mLeftMargin + (float)(p.x - 1) * pointWith;
    }

    @Override
    public View getAnimView() {
        return mCubicChart;
    }

    class CubicChart extends View {

        public CubicChart(Context context) {
            super(context);

            // Renders the chart through a hardware layer.
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The shadow is drawn before the line so the stroke stays visible above the fill.
            if (mPoints != null) {
                canvas.save();
                drawShadow(canvas, mPoints);
                drawCubicLines(canvas, mPoints);

                canvas.restore();
            } else {
                canvas.drawColor(Color.TRANSPARENT);
            }
        }
    }

}
