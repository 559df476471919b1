/*
 * Feeds each intercepted touch to a gesture detector; onSingleTapUp returns true, so the detector
 * returns true on the up event of a tap and onInterceptTouchEvent then reports a click on the row
 * under it. Long presses are reported from the detector's own callback. Interception always
 * returns false, so the recycler view keeps scrolling and its rows still get their touches.
 */
package com.obronex.ameconnect.helpers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.obronex.ameconnect.interfaces.ClickListener;

/**
 * Turns taps and long presses on a recycler view's rows into ClickListener calls with the row's
 * position.
 */
public class RecyclerViewTouchListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector mGestureDetector;
    private final ClickListener mClickListener;

    public RecyclerViewTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
        mClickListener = clickListener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // This true is what onInterceptTouchEvent checks before calling onClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Null when the press falls between rows, and then nothing is reported.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && mClickListener != null) {
                    // getChildAdapterPosition returns NO_POSITION, -1, while the row's adapter
                    // position is not known, for example during a layout change.
                    mClickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && mClickListener != null && mGestureDetector.onTouchEvent(e)) {
            mClickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
        }
        // Never claims the gesture, so the recycler view never sends events to the empty
        // onTouchEvent below.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
