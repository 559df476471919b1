package com.obronex.ameconnect.views.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.helpers.ObronexResponseHelper;
import com.obronex.ameconnect.helpers.LocaleCompat;
import com.obronex.ameconnect.interfaces.FragmentCommunicationInterface;
import com.obronex.ameconnect.views.PositionEditText;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Two linked fields for the valve position, percent of full height and actual length. Editing one
 * recalculates the other, and OK returns the abstract length.
 */
public class ValvePositionInputDialog extends InputDialog
        implements TextWatcher, View.OnFocusChangeListener {

    private PositionEditText mPercentEditText;
    private PositionEditText mValueEditText;
    private FragmentCommunicationInterface mFragmentCommunicationInterface;
    // Help variables for controlling total procedure (not individual touch event controls)
    // mFocusedField: 0 -> no input field focused; 1 -> percent field; 2 -> value field;
    // -1/-2 -> the percent/value field is waiting for its own programmatic text change
    private int mFocusedField;
    /**
     * Text as it was before the latest change of either field, restored when a percent above 100
     * is typed.
     */
    private String mFallbackString = "";

    public ValvePositionInputDialog(Context context,
                                    FragmentCommunicationInterface fragmentCommunicationInterface) {
        super(context, context.getResources().getString(R.string.text_dialog_title_valve_position),
                R.layout.dialog_content_valve_position);
        mFragmentCommunicationInterface = fragmentCommunicationInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPercentEditText = (PositionEditText) findViewById(R.id.input_position_percent);
        mValueEditText = (PositionEditText) findViewById(R.id.input_position_value);
        mPercentEditText.addTextChangedListener(this);
        mValueEditText.addTextChangedListener(this);
        mPercentEditText.setOnFocusChangeListener(this);
        mValueEditText.setOnFocusChangeListener(this);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Runs for both fields, so it always holds the text of whichever field changed last.
        mFallbackString = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Use to calculate new value or actual length on text changed.
     * @param s edited text
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Without system data there is no full height, so edits pass through without any
        // calculation.
        if (mFragmentCommunicationInterface.getSystemData() != null) {
            // Fetch full height
            double fullHeight = ObronexResponseHelper.calculateActualLength(mFragmentCommunicationInterface.
                    getConnectedActuator(), mFragmentCommunicationInterface.getSystemData().
                    getFullHeight());
            // Check which field is changed
            // -> changed actual length percentage field
            if (s == mPercentEditText.getEditableText()) {
                // Check for already calculated event
                if (mFocusedField == 1) {
                    String input = mPercentEditText.getValue();
                    if (mPercentEditText.isCalculable()) {
                        // Stays -1 if parsing fails, which leads to resetInputs below. Exactly 100
                        // is accepted; anything above reverts to the previous text.
                        double percentOut = -1;
                        try {
                            percentOut = Double.valueOf(input);
                        } catch (NumberFormatException e) {
                            //Ignore; check mPercentEditText.isCalculable() for verification
                        }

                        // Can't have more than 100 %
                        if (percentOut > 100) {
                            // Reset mPercentEditText String
                            mPercentEditText.fallbackText(mFallbackString);
                        } else {
                            // Change focus
                            mFocusedField = -1;
                            // mFocusedField is already -1, so the text change from setValue only
                            // sets it back to 1 instead of recalculating. Any callback from the
                            // value field matches neither 2 nor -2 and is ignored. Example: full
                            // height 20 and 50 % put 10 in the value field.
                            if (percentOut >= 0) {
                                mValueEditText.setToPlaceholder(percentOut * fullHeight / 100);
                                // Reformats the typed text, e.g. 50.0 becomes "50".
                                mPercentEditText.setValue(formatInput(percentOut));
                            }
                            else {
                                // Invalid input, reset all fields
                                resetInputs();
                            }
                        }
                    }
                }
                // Else turned focus to percent field, waiting for event
                else if (mFocusedField == -1) {
                    // Update focus from mutex procedure
                    mFocusedField = 1;
                }
            }
            // <- changed actual length value field
            else if (s == mValueEditText.getEditableText()) {
                // Check for already calculated event
                if (mFocusedField == 2) {
                    // Get edited string
                    String input = mValueEditText.getValue();
                    // Check for valid number
                    if (mValueEditText.isCalculable()) {
                        // Parse input string (may lead to exception)
                        double actualLength;
                        // A parse failure maps to -1, which resets both fields.
                        try {
                            actualLength=Double.valueOf(input);
                        } catch (NumberFormatException e) {
                            //Ignore; check mValueEditText.isCalculable() for verification
                            actualLength = -1;
                        }

                        // Change focus
                        mFocusedField = -2;
                        // Example: full height 20 and a length of 5 give 25 %. mFocusedField is
                        // already -2, so the reformat below only sets it back to 2.
                        if (actualLength >= 0) {
                            // Update corresponding fields
                            mPercentEditText.setToPlaceholder(actualLength / fullHeight * 100);
                            // Set to flipped format
                            mValueEditText.setValue(formatInput(actualLength));
                        }
                        else {
                            // Invalid input, reset all fields
                            resetInputs();
                        }
                    }
                }
                // Else turned focus to value field, waiting for event
                else if (mFocusedField == -2) {
                    // Update focus from mutex procedure
                    mFocusedField = 2;
                }
            }
        }
    }

    /**
     * On focus change, reset position input fields
     * @param v View that got focus
     * @param hasFocus has focus or lost focus
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Entering a field from elsewhere clears both fields. The negative state makes a text
        // change from the reset on this field switch mFocusedField to the positive value instead
        // of triggering a calculation.
        if (hasFocus && v.getId() == mPercentEditText.getId()) {
            // Clear other field
            if (mFocusedField != 1) {
                // Change focus and reset all
                mFocusedField = -1;
                resetInputs();
            }
            // Set the selection in the focused field
            mPercentEditText.autoSetSelection();
        }
        else if (hasFocus && v.getId() == mValueEditText.getId()) {
            // Clear other field
            if (mFocusedField != 2) {
                // Change focus and reset all
                mFocusedField = -2;
                resetInputs();
            }
            // Set the selection in the focused field
            mValueEditText.autoSetSelection();
        }
        // When neither of the input fields has focus
        else {
            // With no field focused, afterTextChanged calculates nothing until a field gains focus
            // again.
            mFocusedField = 0;
        }

    }

    @Override
    void onOkButtonClicked() {
        // Take entered value
        String output = mValueEditText.getValue();
        // Typed text is read with a dot, as afterTextChanged reads it and formatInput writes it
        Locale locale = Locale.ROOT;
        // Check for empty field
        if (output.isEmpty()) {
            // An empty field falls back to the value shown as hint.
            output = mValueEditText.getHintValue();
            // The hint is formatted in the configuration locale, which may use a decimal comma.
            locale = LocaleCompat.getLocale(getContext().getResources().getConfiguration());
        }
        NumberFormat format = NumberFormat.getInstance(locale);
        try {
            // Set AbstractLength
            double actualLength = format.parse(output).doubleValue();
            int abstractLength = ObronexResponseHelper.calculateAbstractLength(mFragmentCommunicationInterface.
                    getConnectedActuator(), actualLength);
            // The result is the abstract length as a decimal integer string.
            mDialogResult.returnResult(String.valueOf(abstractLength));
        }
        // Shouldn't happen
        catch (Exception nfe) {
            // Any parse or conversion failure is reported as the string "NaN" rather than thrown.
            mDialogResult.returnResult("NaN");
        }
    }

    /**
     * Resets all inputs to initial state
     */
    private void resetInputs() {
        // Reset both fields in case of invalid input
        mPercentEditText.resetField();
        mValueEditText.resetField();
    }

    /**
     * Formats double value to either integer or floating point string based on integrity
     * @param value double to format to printable String
     * @return formatted String value based on integrity
     */
    private String formatInput(double value) {
        // Get configuration locale
        Locale configurationLocale = LocaleCompat.
                getLocale(getContext().getResources().getConfiguration());
        // Whole numbers print without decimals, e.g. 25.0 becomes "25"; %d uses the configuration
        // locale.
        if (value == (long) value) {
            return String.format(configurationLocale, "%d", (long) value);
        }
        else {
            // %s without a locale uses Double.toString, e.g. 12.5 becomes "12.5", always with a
            // dot.
            return String.format("%s", value);
        }
    }

}
