package com.obronex.ameconnect.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.ameconnect.R;

/**
 * Obronex image button
 */

public class ObronexImageButton extends RelativeLayout {
    /** View click listener reference */
    private OnClickListener mListener;


    /**
     * Custom view constructor
     * @param context - activity context
     * @param attrs - attributes
     */
    public ObronexImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context c, AttributeSet attrs) {
        String title; // Custom view title
        int icon; // Image resource ID

        // The title is read from styleable index 0 and the icon from index 1, so the attribute
        // order in the styleable must stay the same.
        TypedArray ta = c.getTheme().obtainStyledAttributes(attrs, R.styleable.ObronexImageButton, 0 , 0);
        try {
            title = ta.getString(0);
            icon = ta.getResourceId(1, 0);
        } finally {
            ta.recycle();
        }

        // inflate layout with custom attributes
        View v = inflate(c, R.layout.obronex_image_button, this);
        // find title text view and value from style
        TextView textView = (TextView)v.findViewById(R.id.obronex_text_title);
        textView.setText(title);
        // if resource present find ImageView and set its value from style
        if (icon > 0) {
            ((ImageView)v.findViewById(R.id.obronex_image_icon)).setImageResource(icon);
        }
    }

    /**
     * Every ACTION_UP that reaches this layout fires the listener before the children get the
     * event. The event is then passed on unchanged, so child views still react to it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (mListener != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mListener.onClick(this);

            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (mListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Only a key-up of DPAD center or Enter counts as a click. Other keys are passed
                // through without firing the listener.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    mListener.onClick(this);
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * The listener is only stored, not handed to the superclass. Clicks therefore come only from
     * the two dispatch overrides above.
     */
    @Override
    public void setOnClickListener(OnClickListener listener)
    {
        mListener = listener;
    }
}
