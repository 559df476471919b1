/*
 * Row that inflates a shared layout, shows a title from a string resource and a left value that
 * starts as a waiting placeholder; public setters route through protected setText helpers that
 * subclasses reuse for their own views.
 */
package com.obronex.ameconnect.views.rows;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.ameconnect.R;

/**
 * Custom Row container displaying single left value and title.
 */

public class RowSingleContentView extends RelativeLayout {

    private final TextView titleTextView;
    private final TextView leftTextView;

    public RowSingleContentView(Context context, @StringRes int resId) {
        super(context);

        // Inflating into this container must happen before the findViewById lookups below.
        inflate(context, R.layout.item_data_display, this);

        titleTextView = (TextView) findViewById(R.id.text_data_title);
        leftTextView = (TextView) findViewById(R.id.text_data_left);

        titleTextView.setText(resId);
        leftTextView.setText(R.string.waiting_for_value);
    }

    protected void setText(TextView view, @Nullable String text) {
        // Null is shown as empty text rather than passed on.
        if (text == null)
            text = "";
        view.setText(text);
    }

    protected void setText(TextView view, @StringRes int formatStringId, @Nullable Object formatParam) {

        // A null parameter swaps in the waiting placeholder, so the row returns to its initial
        // state instead of formatting null.
        if (formatParam == null)
            formatStringId = R.string.waiting_for_value;

        String text = getResources().getString(formatStringId, formatParam);
        setText(view, text);
    }

    public void setLeftText(@Nullable String text) {
        setText(leftTextView, text);
    }

    public void setLeftText(int text) {
        setText(leftTextView, String.valueOf(text));
    }

    public void setLeftTextFormatted(@StringRes int formatStringId, @Nullable Object formatParam) {
        setText(leftTextView, formatStringId, formatParam);
    }
}
