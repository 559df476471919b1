package com.obronex.ameconnect.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obronex.ameconnect.R;

/**
 * Position Indicator View
 * This class:
 * - Extends the framelayout
 * - basic implementation of a set of controls and indicators
 */
public class PositionIndicatorView extends FrameLayout {

    private TextView mPercentIndicatorText;
    private TextView mValueIndicatorText;
    private TextView mPercentUnit;
    private TextView mValueUnit;

    /*
    Constructor: position indicator view
     */
    public PositionIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    /*
    method which initializes a custom indicator view from its layout and custom attributes.
     */
    private void init(Context c, AttributeSet attrs) {
        // inflate layout with custom attributes
        View v = inflate(c, R.layout.obronex_position_indicator, this);
        mPercentIndicatorText = (TextView)v.findViewById(R.id.text_percent_indicator);
        mValueIndicatorText = (TextView)v.findViewById(R.id.text_value_indicator);
        mPercentUnit = (TextView)v.findViewById(R.id.text_percent_unit);
        mValueUnit = (TextView)v.findViewById(R.id.text_value_unit);

        // hide the line when the first styleable attribute is set
        TypedArray ta = c.getTheme().obtainStyledAttributes(attrs, R.styleable.PositionIndicatorView, 0 , 0);
        if(ta.getBoolean(0, false))
            v.findViewById(R.id.view_line).setVisibility(INVISIBLE);
        ta.recycle();

    }


    /**
     * Method used when a different value should be written to the text
     * outside the view. The method alters the value of the position indicator
     * @param text
     */
    public void setPercentText(String text) {
        mPercentIndicatorText.setText(text);
    }

    public void setValueText(String text) {
        mValueIndicatorText.setText(text);
    }

    /**
     * Method which sets the unit of measure format of the indicator
     * @param text
     */
    public void setPercentUnit(String text) {
        mPercentUnit.setText(text);
    }

    /**
     * Sets the unit label shown next to the value text.
     */
    public void setValueUnit(String text) {
        mValueUnit.setText(text);
    }
}
