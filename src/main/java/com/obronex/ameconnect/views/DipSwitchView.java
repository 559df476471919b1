/*
 * A compound view for one numbered DIP switch: it inflates a layout holding a DIP toggle, a number
 * label and an arrow toggle, then looks up those three children. The number comes from the int
 * constructor or from the first DipSwitchView styleable attribute, and is shown as text. A tap
 * anywhere on the view calls the overridden setSelected(true), which checks the arrow and notifies
 * the registered listener. setChecked drives only the DIP toggle, independent of selection.
 */
package com.obronex.ameconnect.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obronex.ameconnect.R;

public class DipSwitchView extends RelativeLayout {

    private int mNumber = 0; // To store dip switch number
    private ToggleButton mDipButton;
    private TextView mNumberTextView;
    private ToggleButton mArrowButton;
    private OnDipSelectedListener mOnDipSelectedListener;

    public DipSwitchView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The delegating constructor inflates the layout first, so mNumberTextView exists before
     * updateNumberText writes to it.
     */
    public DipSwitchView(Context context, int number) {
        this(context);
        mNumber = number;
        updateNumberText();
    }

    /**
     * The superclass takes the XML attributes (id, background, padding, style); the switch number
     * is read here.
     */
    public DipSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        parseLayoutAttributes(attrs, 0);
    }

    public DipSwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        parseLayoutAttributes(attrs, defStyle);
    }

    /**
     * Inflation must precede the findViewById lookups; the ids must exist in view_dip_switch or
     * the fields stay null.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_dip_switch, this); // inflate our external layout into this view
        setClickable(true);

        mDipButton = (ToggleButton) findViewById(R.id.button_dip);
        mNumberTextView = (TextView) findViewById(R.id.text_number);
        mArrowButton = (ToggleButton) findViewById(R.id.button_arrow);

        // The click goes through this class's setSelected, so one tap both checks the arrow and
        // fires the listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(true);
            }
        });
    }

    private void updateNumberText() {
        String text = "" + mNumber; // make it to string
        mNumberTextView.setText(text);
    }

    private void parseLayoutAttributes(AttributeSet attrs, int defStyle) {
        // Index 0 is the first attribute in the DipSwitchView styleable, defaulting to 0 when
        // absent; e.g. a value of 3 shows "3".
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.DipSwitchView, defStyle, 0);
        try {
            mNumber = ta.getInt(0, 0);
            updateNumberText();
        } finally {
            ta.recycle(); // needs to be called!
        }
    }

    public int getDipNumber() {
        return mNumber;
    }

    @Override
    public void setSelected(boolean select) {
        mArrowButton.setChecked(select);
        if(select && mOnDipSelectedListener != null) {
            mOnDipSelectedListener.onDipSelected(this);
        }
    }

    public void setChecked(boolean checked) {
        mDipButton.setChecked(checked);
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnDipClickListener(OnDipSelectedListener listener) {
        this.mOnDipSelectedListener = listener;
    }

    public interface OnDipSelectedListener {
        void onDipSelected(DipSwitchView dipView);
    }
}
