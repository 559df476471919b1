package com.obronex.ameconnect.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.obronex.ameconnect.R;

/**
 * Wrapper class for an Edittext field that adds the digits after the precision as-well as outputs the specified unit.
 */

public class PositionEditText extends AppCompatEditText {
    private String mFormat;
    private String mUnit;

    /**
     * Set after a programmatic setText or setSelection, so the following onSelectionChanged leaves
     * the cursor where it is. Every onSelectionChanged clears it again.
     */
    private boolean mProgrammaticChange; // used to determine if the change is programmatic

    /**
     * Custom view constructor
     * @param context - activity context
     * @param attrs - attributes
     */
    public PositionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PositionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context c, AttributeSet attrs) {
        int accuracy; // number of digits after comma

        TypedArray ta = c.getTheme().obtainStyledAttributes(attrs, R.styleable.PositionEditText, 0 , 0);
        // Index 1 is the number of decimal places, with -1 when absent. Index 0 is the unit, which
        // is empty when not set.
        accuracy =  ta.getInt(1, -1);
        try {
            mUnit = ta.getString(0) != null ? ta.getString(0) : "";
        } catch (RuntimeException e) {
            mUnit = "";
        } finally {
            ta.recycle();
        }
        mProgrammaticChange = false;
        // generate format according to desired precision
        if (accuracy >= 0) {
            // For example, accuracy 2 gives "%.2f", so 3.14159 becomes "3.14". String.format
            // follows the default locale, so the separator may be a comma, which isCalculable
            // accepts.
            mFormat = "%." + accuracy + "f";
        } else {
            mFormat = "%f";
        }
    }

    /**
     * False while a decimal is still being typed. "12." and "12.50" are rejected, while "120" and
     * "12.5" pass; a trailing unit is ignored first.
     */
    public boolean isCalculable() {
        String text = getText().toString();
        if(text.endsWith(mUnit))
            text = text.substring(0, text.length() - mUnit.length());
        return !(text.endsWith(".") || text.endsWith(","))
                && ((!text.contains(".") && !text.contains(",")) || !text.endsWith("0"));
    }

    /**
     * Clears the text and shows the placeholder plus the unit as the hint.
     */
    public void setToPlaceholder(String placeholder) {
        setText("");
        setHint(placeholder + mUnit);
    }

    public void setToPlaceholder(double placeholder) {
        setToPlaceholder(String.format(mFormat, placeholder));
    }

    public void resetField() {
        setToPlaceholder("");
    }

    /**
     * The cursor goes just before the unit, which assumes previousText ends with it.
     */
    public void fallbackText(String previousText) {
        setText(previousText);
        if(mUnit != null)
            setSelection(previousText.length() - mUnit.length());
    }

    public void autoSetSelection() {
        if(mUnit != null) {
            String current = getText().toString();
            if(current.endsWith(mUnit))
                setSelection(current.length() - mUnit.length());
        }
    }

    public String getHintValue() {
        String hint = getHint().toString();
        if(hint.endsWith(mUnit))
            return hint.substring(0, hint.length() - mUnit.length());
        else
            return hint;
    }

    /**
     * A leading "00" loses one zero, so "005mm" with unit "mm" returns "05".
     */
    public String getValue() {
        String text = getText().toString();
        if(text.startsWith("00"))
            text = text.substring(1, text.length());
        if(text.endsWith(mUnit))
            text = text.substring(0, text.length() - mUnit.length());
        return text;
    }

    /**
     * The cursor goes before the unit. The flag stays set, so the next selection change is left
     * alone and then clears it.
     */
    public void setValue(String value) {
        String text = value + mUnit;
        setText(text);
        setSelection(value.length());
        mProgrammaticChange = true;
    }

    /**
     * Keeps the cursor out of the unit. With text "12mm" and unit "mm", a tap at position 4 moves
     * the cursor to 2. The nested call ends before the unit, so it does not move the cursor again.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if(mUnit != null) {
            int unitLength = mUnit.length();

            // When the selection would reach into the unit: and this isn't programmatically changed.
            if(!mProgrammaticChange && selEnd > getText().length() - unitLength) {
                String text = getText().toString();
                int length = text.length();
                if(text.endsWith(mUnit)) { // having a selection inside the unit
                    setSelection(length - unitLength);
                }
            }
        }
        mProgrammaticChange = false;
    }

    /**
     * The flag is set only after the move, so the selection change fired by this call is still
     * checked against the unit.
     */
    @Override
    public void setSelection(int index) {
        super.setSelection(index);
        mProgrammaticChange = true;
    }
}
