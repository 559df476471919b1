/*
 * Lets the user rename the Bluetooth module. It shows the current name and, on OK, hands the typed
 * name to the InputDialog listener before BaseDialog.onClick dismisses the dialog. The text is not
 * validated, so an empty field is returned as an empty string.
 */
package com.obronex.ameconnect.views.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.obronex.ameconnect.R;

public class BluetoothRenameDialog extends InputDialog {
    private EditText etBluetoothNewName;
    private String currentBluetoothName;

    public BluetoothRenameDialog(Context context, String currentBluetoothName) {
        super(context, context.getResources().getString(R.string.rename_bluetooth_module),
                R.layout.dialog_rename_bt);
        this.currentBluetoothName = currentBluetoothName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView tvCurrentBluetoothName = (TextView) findViewById(R.id.tv_current_bt_name);
        tvCurrentBluetoothName.setText(currentBluetoothName);

        etBluetoothNewName = (EditText) findViewById(R.id.input_bluetooth_name);


    }

    @Override
    void onOkButtonClicked() {
        // No result is sent if no listener is attached or onCreate has not yet found the field.
        if (mDialogResult != null && etBluetoothNewName != null){
            mDialogResult.returnResult(etBluetoothNewName.getText().toString());
        }

    }
}
