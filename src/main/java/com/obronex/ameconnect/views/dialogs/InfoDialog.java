/*
 * Read-only help dialog built on the BaseDialog frame, with the dismiss button shown. With a
 * layout id, it inflates that layout and separates its children with a divider drawable. With a
 * help string, it fills the simple layout's text view and sizes the dialog to 7/8 of the screen
 * width and half its height. Because it has no OK action, onOkButtonClicked only logs.
 */
package com.obronex.ameconnect.views.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.ameconnect.R;

public class InfoDialog extends BaseDialog {

    private Drawable mDivider;
    /**
     * A value of 0 means there is no dynamic text; only the String constructor sets a real view
     * id.
     */
    private int mHelpTextId = 0;
    private String mHelpText = "";

    public InfoDialog(Context context) {
        super(context);
    }

    public InfoDialog(Context context, @LayoutRes int resourceId) {
        super(context, context.getString(R.string.help_title), resourceId);
        // Only this constructor loads a divider; the others leave it null, and
        // setDividerDrawable(null) then draws no divider.
        mDivider = ContextCompat.getDrawable(context, R.drawable.horizontal_divider);
    }

    public InfoDialog(Context context, String helpText) {
        super(context, context.getString(R.string.help_title), R.layout.dialog_content_simple);
        mHelpTextId = R.id.text_help;
        mHelpText = helpText;
    }

    @Override
    void onOkButtonClicked() {
        Log.e("InfoDialog", "this should have never happened :|");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Add custom content layout for this dialog
        getLayoutInflater().inflate(mResourceId, mContentLayout, true);
        mContentLayout.setDividerDrawable(mDivider);
        mContentLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        findViewById(R.id.button_dialog_dismiss).setVisibility(View.VISIBLE);

        // If need to add dynamically provided text input
        if (mHelpTextId > 0) {
            ((TextView) findViewById(mHelpTextId)).setText(mHelpText);
            // Fix size relative to the screen size
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getContext().
                    getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            RelativeLayout dialogLayout = (RelativeLayout) findViewById(R.id.layout_dialog);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    displayMetrics.widthPixels * 7 / 8, displayMetrics.heightPixels / 2);
            dialogLayout.setLayoutParams(layoutParams);
        }
    }

}
