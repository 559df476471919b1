/*
 * Section heading row that inflates its own title layout into itself and sets the heading text
 * once from the given string resource, with no setter afterwards.
 */
package com.obronex.ameconnect.views.rows;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.ameconnect.R;

/**
 * Custom title Row used for categorizing data section information parts.
 */

public class RowTitleView extends RelativeLayout {

    public RowTitleView(Context context, @StringRes int stringResourceId) {
        super(context);

        inflate(context, R.layout.item_data_display_title, this);

        TextView textDataTitle = (TextView) findViewById(R.id.text_data_section_title);

        textDataTitle.setText(stringResourceId);

    }
}
