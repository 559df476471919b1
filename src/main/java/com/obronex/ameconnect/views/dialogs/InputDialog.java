package com.obronex.ameconnect.views.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obronex.ameconnect.R;

/**
 * Dialog with OK and cancel buttons, whose OK result goes to an optional listener.
 */
public class InputDialog extends BaseDialog {

    /**
     * Package-private so that subclasses can read it; null means OK sends nothing.
     */
    OnDialogResult mDialogResult;  // Result listener

    public InputDialog(Context context, String title, int resourceId) {

        super(context, title, resourceId);
    }

    // Default OK action reports a plain "OK" result
    @Override
    void onOkButtonClicked() {
        if(mDialogResult != null){
            mDialogResult.returnResult("OK");
        }
    }

    /*
     * Callback used to send back a result from the input dialog.
     */
    public interface OnDialogResult {
        void returnResult(String result);
    }

    // Attach listener for dialog
    public void setOnDialogResult(OnDialogResult dialogResult){
        mDialogResult = dialogResult;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first because it sets mContentLayout, which the inflate below uses.
        super.onCreate(savedInstanceState);
        // Add custom content layout for this dialog
        getLayoutInflater().inflate(mResourceId, mContentLayout, true);
        // Get Buttons layout and make them VISIBLE
        findViewById(R.id.layout_choice_buttons).setVisibility(View.VISIBLE);

        // Resize the dialog when the keyboard opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.
                SOFT_INPUT_ADJUST_RESIZE);
        // Fix size relative to the screen size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        RelativeLayout dialogLayout = (RelativeLayout) findViewById(R.id.layout_dialog);
        // Example: 1080 x 1920 gives 945 x 960 pixels; width * 7 is computed before / 8, since 7/8
        // alone would be integer 0.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                displayMetrics.widthPixels * 7/8, displayMetrics.heightPixels / 2);
        dialogLayout.setLayoutParams(layoutParams);

    }
}
