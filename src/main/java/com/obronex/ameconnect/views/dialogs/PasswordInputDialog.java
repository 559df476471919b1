/*
 * Asks for a password and passes the typed text unchanged to the InputDialog listener on OK;
 * BaseDialog.onClick then dismisses the dialog.
 */
package com.obronex.ameconnect.views.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import com.obronex.ameconnect.R;

public class PasswordInputDialog extends InputDialog {

    private EditText mPasswordEditText;

    public PasswordInputDialog(Context context) {
        super(context, context.getResources().getString(R.string.dialog_title_password),
                R.layout.dialog_content_password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPasswordEditText = (EditText) findViewById(R.id.input_password);
    }

    @Override
    void onOkButtonClicked() {
        // The callback is skipped when no listener is attached or before onCreate has found the
        // field.
        if (mDialogResult != null && mPasswordEditText != null) {
            mDialogResult.returnResult(mPasswordEditText.getText().toString());
        }
    }

}
