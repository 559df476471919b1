/*
 * A canvas view that draws two horizontal lines in the primary colour with stroke width 2, one at
 * the top-limit button and one at the bottom-limit button. Callers position them through the
 * setters, which only store coordinates in fields that onDraw reads on its next pass. Each line
 * starts at its stored X and ends at the horizontal centre of the canvas, at its stored Y.
 */
package com.obronex.ameconnect.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.obronex.ameconnect.R;

/**
 * Hand written view (Canvas) showing the limit positions/states of the device.
 */
public class LimitationsIndicatorView extends View {

    /**
     * One paint is shared by both lines; each constructor sets its colour and stroke width.
     */
    private Paint mPaint = new Paint();

    /**
     * All coordinates start at 0, so before any setter runs both lines begin at the top-left
     * corner.
     */
    private int mTopLimitButtonX = 0;
    private int mTopLimitButtonY = 0;
    private int mTopLimitShadowX = 0;
    private int mTopLimitShadowY = 0;

    private int mBottomLimitButtonX = 0;
    private int mBottomLimitButtonY = 0;
    private int mBottomLimitShadowX = 0;
    private int mBottomLimitShadowY = 0;

    private int mVerticalLineX = 0;
    private int mVerticalLineY = 0;

    /**
     * Custom view constructor
     * @param context - activity context
     */
    public LimitationsIndicatorView(Context context) {
        super(context);

        mPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        mPaint.setStrokeWidth(2);
    }

    /**
     * Custom view constructor
     *
     * @param context - activity context
     * @param attrs   - attributes
     */
    public LimitationsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        mPaint.setStrokeWidth(2);
    }

    /**
     * Example: top X 20, Y 40 on a 300 px wide canvas draws from (20,40) to (150,40); an X beyond
     * the centre draws the line leftward.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //draw the top line
        canvas.drawLine(mTopLimitButtonX, mTopLimitButtonY, canvas.getWidth() / 2, mTopLimitButtonY, mPaint);
        //draw the bottom line
        canvas.drawLine(mBottomLimitButtonX, mBottomLimitButtonY, canvas.getWidth() / 2, mBottomLimitButtonY, mPaint);

        invalidate();
    }

    /**
     * The setters do not call invalidate themselves; new values appear when the view is next
     * drawn.
     */
    public void setTopLimitButtonX(int topLimitButtonX) {
        mTopLimitButtonX = topLimitButtonX;
    }

    public void setTopLimitButtonY(int topLimitButtonY) {
        mTopLimitButtonY = topLimitButtonY;
    }

    public void setTopLimitShadowX(int topLimitShadowX) {
        mTopLimitShadowX = topLimitShadowX;
    }

    public void setTopLimitShadowY(int topLimitShadowY) {
        mTopLimitShadowY = topLimitShadowY;
    }

    public void setBottomLimitButtonX(int bottomLimitButtonX) {
        mBottomLimitButtonX = bottomLimitButtonX;
    }

    public void setBottomLimitButtonY(int bottomLimitButtonY) {
        mBottomLimitButtonY = bottomLimitButtonY;
    }

    public void setBottomLimitShadowX(int bottomLimitShadowX) {
        mBottomLimitShadowX = bottomLimitShadowX;
    }

    public void setBottomLimitShadowY(int bottomLimitShadowY) {
        mBottomLimitShadowY = bottomLimitShadowY;
    }

    public void setVerticalLineX(int verticalLineX) {
        mVerticalLineX = verticalLineX;
    }

    public void setVerticalLineY(int verticalLineY) {
        mVerticalLineY = verticalLineY;
    }
}
