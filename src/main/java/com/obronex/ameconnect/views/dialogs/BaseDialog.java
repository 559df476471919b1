/*
 * Shared frame for the app's dialogs: it applies the dialog theme, hides the window title, uses a
 * transparent background, sets the title text, and routes button clicks to onClick. Subclasses
 * call super.onCreate first, then inflate their mResourceId layout into mContentLayout and
 * implement onOkButtonClicked.
 */
package com.obronex.ameconnect.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronex.ameconnect.R;

public abstract class BaseDialog extends Dialog implements View.OnClickListener{

    protected String mTitle = "";
    protected LinearLayout mContentLayout;
    protected int mResourceId;

    public BaseDialog(Context context) {
        super(context, R.style.AppTheme_Dialog);
    }

    public BaseDialog(Context context, String title, int resourceId) {
        this(context);
        mTitle = title;
        mResourceId = resourceId;
    }

    /**
     * Method that commits action specific to each dialog
     */
    abstract void onOkButtonClicked();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setContentView, because Android rejects requesting window features
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_base);
        setCanceledOnTouchOutside(true);
        ((TextView) findViewById(R.id.text_dialog_title)).setText(mTitle);
        // This is null until onCreate reaches here, so subclasses may inflate into it only after
        // super.onCreate.
        mContentLayout = (LinearLayout) findViewById(R.id.layout_dialog_content);
        findViewById(R.id.button_dialog_dismiss).setOnClickListener(this);
        findViewById(R.id.button_dialog_ok).setOnClickListener(this);
        ImageButton cancel = (ImageButton) findViewById(R.id.button_dialog_cancel);
        cancel.setOnClickListener(this);
    }

    /**
     * OK runs onOkButtonClicked and then dismisses; cancel swaps its icon and then dismisses. Any
     * other click, such as the dismiss button, just dismisses.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_dialog_cancel:
                ((ImageButton) v).setImageResource(R.drawable.ic_cancel_white);
                break;
            case R.id.button_dialog_ok:
                onOkButtonClicked();
                break;
        }
        dismiss();
    }

}
