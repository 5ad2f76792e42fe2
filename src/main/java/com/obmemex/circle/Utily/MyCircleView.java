/*
 * Draws a grey ring with a black progress arc over it, where a value of 100 maps to a full turn
 * starting at the top and running clockwise. setProgressValue stores the value and triggers a
 * redraw. onDraw paints the ring first and then the arc. onMeasure uses the parent's size, or 200
 * px when the size is unconstrained.
 */
package com.obmemex.circle.Utily;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MyCircleView extends View {

    /**
     * Stroke width in pixels. It insets the arc's bounds and shrinks the ring's radius.
     */
    private static final int mStrokeWidth = 10;
    private static final int mMaxVal = 100;
    /**
     * Not clamped: values above 100 sweep past a full circle, and negative values sweep
     * counterclockwise.
     */
    private int mVal = 0;

    public MyCircleView(Context context) {
        super(context);
    }

    public MyCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 设置进度值并重绘
    public void setProgressValue(int val) {
        mVal = val;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        drawBGCircle(canvas, width, height);
        drawFGArc(canvas, width, height);
        drawText(canvas, width, height);
    }

    private void drawText(Canvas canvas, int width, int height) {
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.rgb(255, 0, 0));
        textPaint.setTextSize(120);
    }

    private void drawFGArc(Canvas canvas, int width, int height) {
        Paint mPaint = new Paint();
        mPaint.setColor(Color.rgb(0, 0, 0));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setAntiAlias(true); // 抗锯齿

        // The arc bounds are inset by the stroke width.
        int right = width - mStrokeWidth;
        RectF rect = new RectF(mStrokeWidth, mStrokeWidth, right, height
                - mStrokeWidth);
        // Canvas angles run clockwise from three o'clock, so -90 starts the arc at twelve o'clock.
        // A value of 25 gives a 90-degree sweep.
        canvas.drawArc(rect, -90, (int) (mVal * 360 / (float) mMaxVal), false, mPaint);
    }

    private void drawBGCircle(Canvas canvas, int width, int height) {
        int x = width / 2;
        int y = height / 2;
        // The radius comes only from the width, while the arc's bounds also use the height, so on
        // a non-square view the two shapes differ.
        int radius = (width - mStrokeWidth * 2) / 2;
        Paint mpaint = new Paint();
        mpaint.setColor(Color.rgb(155,155, 155));
        mpaint.setStyle(Paint.Style.STROKE);
        mpaint.setStrokeWidth(mStrokeWidth);
        mpaint.setAntiAlias(true);
        canvas.drawCircle(x, y, radius, mpaint);

    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // AT_MOST, as with wrap_content, takes the whole available size; only UNSPECIFIED falls
        // back to 200.
        int width = getSize(widthMeasureSpec, 200);
        int height = getSize(heightMeasureSpec, 200);

        setMeasuredDimension(width, height);
    }

    private int getSize(int measureSpec, int defaultSize) {

        int result = defaultSize;
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);

        switch(mode){
            case View.MeasureSpec.EXACTLY :
            case View.MeasureSpec.AT_MOST :
                result = size;
                break;
            case View.MeasureSpec.UNSPECIFIED:
                result = defaultSize ;
                break;
        }
        return  result;
    }
}
