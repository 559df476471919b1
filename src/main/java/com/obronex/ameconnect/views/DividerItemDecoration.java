/*
 * Draws a divider after each laid-out child of a recycler view except the last, so N visible rows
 * get N-1 dividers, using the drawable the context's theme gives for the list divider attribute.
 * The drawable is read once in the constructor; if the theme gives none, onDraw draws nothing.
 */
package com.obronex.ameconnect.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider between recycler view rows; orientation 1 is vertical (rows one
 * under another), 0 horizontal.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int VERTICAL = 1;

    private final Drawable mDivider;
    private final int mOrientation;

    public DividerItemDecoration(Context context, int orientation) {
        TypedArray ta = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = ta.getDrawable(0);
        ta.recycle();
        mOrientation = orientation;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // Any orientation other than 1 takes the horizontal branch, where the divider stands
            // at the child's right edge, as wide as its intrinsic width and as tall as the
            // parent's padded height.
            if (mOrientation == VERTICAL) {
                int top = child.getBottom();
                mDivider.setBounds(parent.getPaddingLeft(), top,
                        parent.getWidth() - parent.getPaddingRight(), top + mDivider.getIntrinsicHeight());
            } else {
                int left = child.getRight();
                mDivider.setBounds(left, parent.getPaddingTop(),
                        left + mDivider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            mDivider.draw(canvas);
        }
    }
}
