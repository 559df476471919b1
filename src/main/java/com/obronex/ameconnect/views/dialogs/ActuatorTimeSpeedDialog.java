/*
 * Asks for a new actuator speed (s/mm) or a full-stroke running time (s), depending on the flag.
 * It shows the allowed range in the configuration locale and returns the typed text through the
 * InputDialog listener only when the value lies within the range. onClick is overridden so that OK
 * closes the dialog only after a valid value, while cancel always closes it.
 */
package com.obronex.ameconnect.views.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.helpers.LocaleCompat;

import java.util.Locale;

public class ActuatorTimeSpeedDialog extends InputDialog {

    private boolean isSpeedDialog;
    private EditText etNewValue;
    private TextView tvValueLimits;
    private double minValue;
    private double maxValue;
    private Locale locale;

    public ActuatorTimeSpeedDialog(Context context, String
            title, boolean isSpeedDialog, double minValue, double maxValue) {
        super(context, title, R.layout.dialog_actuator_speed);
        this.isSpeedDialog = isSpeedDialog;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is read here and reused by onOkButtonClicked for the snackbar message, so
        // that method relies on onCreate having run.
        locale = LocaleCompat.getLocale(getContext().getResources().getConfiguration());
        etNewValue  = (EditText) findViewById(R.id.input_new_value);
        tvValueLimits = (TextView) findViewById(R.id.tv_values);
        if(isSpeedDialog){
            etNewValue.setHint("s/mm");
            // The maximum is printed before the minimum; for example, max 2.5 and min 0.5 show
            // "Speed [2.5 s/mm - 0.5 s/mm]", or with commas in a comma locale.
            String tvValueLimitsText = "Speed [" +
                    String.format(locale, "%.1f", maxValue) + " s/mm - " +
                    String.format(locale, "%.1f", minValue) + " s/mm]";
            tvValueLimits.setText(tvValueLimitsText);
        } else {
            etNewValue.setHint("s");
            String tvValueLimitsText = "Running time [" +
                    String.format(locale, "%.1f", maxValue) + " s - " +
                    String.format(locale, "%.1f", minValue) + " s] for full valve stroke";
            tvValueLimits.setText(tvValueLimitsText);
        }

    }

    @Override
    void onOkButtonClicked() {
        if(mDialogResult != null && etNewValue != null &&
                !etNewValue.getText().toString().isEmpty()){
            // Both bounds are inclusive; only an in-range value is returned and closes the dialog.
            // Text that is no number, such as a lone ".", counts as out of range.
            double newValue = Double.NaN;
            try {
                // Double.valueOf accepts only a dot as the decimal separator, so "1,5" lands in
                // the out-of-range branch even when the label shows commas.
                newValue = Double.valueOf(etNewValue.getText().toString());
            } catch (NumberFormatException e) {
            }
            if (newValue <= maxValue && newValue >= minValue) {
                // The raw text is returned, not the parsed number, so "1.50" stays "1.50".
                mDialogResult.returnResult(etNewValue.getText().toString());
                dismiss();
            } else {
                Snackbar.make(etNewValue,"Please insert value between " +
                        String.format(locale, "%.1f", maxValue) + " and " +
                        String.format(locale, "%.1f", minValue), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_dialog_cancel:
                ((ImageButton) v).setImageResource(R.drawable.ic_cancel_white);
                dismiss();
                break;

            case R.id.button_dialog_ok:
                onOkButtonClicked();
                break;
        }
    }
}
