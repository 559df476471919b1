package com.obronex.ameconnect.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.obronex.ameconnect.R;

/**
 * Screen with the action bar's help item; subclasses inflate their layout into
 * mContentBaseLayout and show their help in onHelpClicked.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected FrameLayout mContentBaseLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContentBaseLayout = new FrameLayout(this);
        setContentView(mContentBaseLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            onHelpClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public abstract void onHelpClicked();
}
