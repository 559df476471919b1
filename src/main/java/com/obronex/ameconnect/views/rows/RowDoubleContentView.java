/*
 * Extends the single-value row with a second, right-hand value, reusing the parent's inflated
 * layout and its null-handling setText helpers so both values are set the same way.
 */
package com.obronex.ameconnect.views.rows;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.widget.TextView;

import com.obronex.ameconnect.R;

/**
 * Custom Row container displaying two values and a title.
 */

public class RowDoubleContentView extends RowSingleContentView {

    private final TextView rightTextView;

    public RowDoubleContentView(Context context, @StringRes int resId) {
        super(context, resId);

        // Looks up the right view in the layout the superclass constructor already inflated, so
        // that layout must exist first.
        rightTextView = (TextView) findViewById(R.id.text_data_right);

        rightTextView.setText(R.string.waiting_for_value);
    }

    public void setRightText(@Nullable String text) {
        setText(rightTextView, text);
    }

    public void setRightText(int text) {
        setText(rightTextView, String.valueOf(text));
    }

    public void setRightTextFormatted(@StringRes int formatStringId, @Nullable Object formatParam) {
        setText(rightTextView, formatStringId, formatParam);
    }

}
