package com.obronex.ameconnect.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.fragments.MainActivityBaseFragment;

/**
 * Bottom Navigation Bar shown on Main Activity.
 */

public class NavigationBar extends LinearLayout{

    /**
     * These values must equal the fragments' simple class names. refreshDisplay matches on the
     * same literals and switchFragment uses the simple name as the tag, so renaming a fragment
     * class breaks the highlighting.
     */
    public final static String HOME_SCREEN = "ControllerFragment";
    public final static String DIAGNOSTICS_SCREEN = "DiagnosticsFragment";
    public final static String EXCHANGE_SCREEN = "ExchangeFragment";

    private ImageButton mHomeButton;
    private ImageButton mDiagnosticsButton;
    private ImageButton mExchangeButton;

    private int mNormalDrawable;
    private int mActiveDrawable;

    private String mSelectedScreen;

    /**
     * Custom view constructor
     *
     * @param context - activity context
     */
    public NavigationBar(Context context) {
        super(context, null, R.attr.barStyle);
        init(context);
    }

    /**
     * Navigation constructor.
     * @param context
     * @param attrs
     */
    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.barStyle);
        init(context);
    }

    /**
     * Constructor for navigation bar.
     * @param context
     * @param attrs
     * @param id
     */
    public NavigationBar(Context context, AttributeSet attrs, int id) {
        super(context, attrs, id);
        init(context);
    }

    /**
     * Initialization of the view layout.
     * @param context
     */
    private void init(Context context) {
        mNormalDrawable = R.drawable.button_bottom_bar;
        mActiveDrawable = R.drawable.button_bottom_bar_active;

        // The buttons must be looked up before setSelectedScreen runs, because it sets each
        // button's background.
        mSelectedScreen = HOME_SCREEN; // home screen as default
        inflate(context, R.layout.obronex_navigation_bar, this);

        mHomeButton = (ImageButton) findViewById(R.id.button_home);
        mDiagnosticsButton = (ImageButton) findViewById(R.id.button_diagnostics);
        mExchangeButton = (ImageButton) findViewById(R.id.button_exchange);

        setSelectedScreen(mSelectedScreen);
    }

    /**
     * Highlights the tab that matches the shown fragment. A null or unrecognised fragment is only
     * logged and the current selection is kept.
     */
    public void refreshDisplay(Fragment fragment) {
        if (fragment != null) {
            switch (fragment.getClass().getSimpleName()) {
                case "ControllerFragment":
                    selectHomeScreen();
                    break;
                case "DiagnosticsFragment":
                    selectDiagnosticsScreen();
                    break;
                case "ExchangeFragment":
                    selectExchangeScreen();
                    break;
                default:
                    Log.d("NavigationBar", "none of the above. " + fragment.getClass().getSimpleName());
                    break;
            }
        } else {
            Log.d("NavigationBar", "Navigation fragment was null!");
        }
    }

    /**
     * Pops the navigation entries from the backstack and marks the home screen as selected.
     * @param fm current fragment manager being used.
     * @param fragment not used.
     */
    public void setHomeClick(final FragmentManager fm, final MainActivityBaseFragment fragment) {
        // POP_BACK_STACK_INCLUSIVE pops the "NavigationBar" entry itself as
        // well. The immediate pop runs synchronously, so the controller is already showing when
        // home is highlighted.
        mHomeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Navigation", "count on home: " + fm.getBackStackEntryCount());
                if(fm.getBackStackEntryCount() > 0)
                    fm.popBackStackImmediate("NavigationBar", FragmentManager.POP_BACK_STACK_INCLUSIVE); // pop other screen and show controller
                selectHomeScreen();

            }
        });
    }

    /**
     * When diagnostics is not selected yet, the navigation entries are popped and the given fragment is shown.
     * When it is already selected and more than one entry is on the backstack, a back press is performed.
     *
     * @param activity The application activity of this view. Used to perform the back press.
     * @param fm The fragment manager used by the activity.
     * @param fragment The fragment to show for diagnostics.
     */
    public void setDiagnosticsClick(final Activity activity, final FragmentManager fm, final MainActivityBaseFragment fragment) {
        // The asynchronous pop is queued before the replace commit and runs first. Each tab switch
        // therefore leaves a single "NavigationBar" entry on the back stack.
        mDiagnosticsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Navigation", "count on  " + mSelectedScreen + " diag: " + fm.getBackStackEntryCount());
                if(!mSelectedScreen.equals(DIAGNOSTICS_SCREEN)) {
                    if(fm.getBackStackEntryCount() > 0)
                        fm.popBackStack("NavigationBar", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    if(!mSelectedScreen.equals(DIAGNOSTICS_SCREEN))
                        switchFragment(fm, fragment, true, "NavigationBar");
                    selectDiagnosticsScreen();
                } else if(mSelectedScreen.equals(DIAGNOSTICS_SCREEN) && fm.getBackStackEntryCount() > 1) {
                    activity.onBackPressed();
                }
            }
        });
    }

    /**
     * Same pattern as diagnostics: switch tabs when another screen is selected, otherwise step
     * back from a sub-screen.
     */
    public void setExchangeClick(final Activity activity, final FragmentManager fm, final MainActivityBaseFragment fragment) {
        mExchangeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Navigation", "count on " + mSelectedScreen + " exch: " + fm.getBackStackEntryCount());
                if(!mSelectedScreen.equals(EXCHANGE_SCREEN)) {
                    if(fm.getBackStackEntryCount() > 0)
                        fm.popBackStack("NavigationBar", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    if(!mSelectedScreen.equals(EXCHANGE_SCREEN))
                        switchFragment(fm, fragment, true, "NavigationBar");
                    selectExchangeScreen();
                } else if(mSelectedScreen.equals(EXCHANGE_SCREEN) && fm.getBackStackEntryCount() > 1) {
                    activity.onBackPressed();
                }
            }
        });
    }

    /**
     * The tag is the fragment's simple class name, which refreshDisplay relies on. The back-stack
     * name is what the tab clicks later pop by.
     */
    private void switchFragment(FragmentManager fm, Fragment fragment, boolean addToBackstack, String fromFragment) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName());
        if(addToBackstack)
            ft.addToBackStack(fromFragment);
        ft.show(fragment);
        ft.commit();
    }

    public void selectHomeScreen() {
        setSelectedScreen(HOME_SCREEN);
    }

    public void selectDiagnosticsScreen() {
        setSelectedScreen(DIAGNOSTICS_SCREEN);
    }

    public void selectExchangeScreen() {
        setSelectedScreen(EXCHANGE_SCREEN);
    }

    public String getSelectedScreen() {
        return mSelectedScreen;
    }

    /**
     * Method to change the selected screen and it's background drawable.
     * @param selectedScreen The selected screen. Has do be at least one of Home, Diagnostics or Exchange.
     */
    public void setSelectedScreen(String selectedScreen) {
        this.mSelectedScreen = selectedScreen;
        mHomeButton.setBackground(ContextCompat.getDrawable(getContext(),
                (selectedScreen.equals(HOME_SCREEN)) ? mActiveDrawable : mNormalDrawable) );
        mDiagnosticsButton.setBackground(ContextCompat.getDrawable(getContext(),
                (selectedScreen.equals(DIAGNOSTICS_SCREEN)) ? mActiveDrawable : mNormalDrawable) );
        mExchangeButton.setBackground(ContextCompat.getDrawable(getContext(),
                (selectedScreen.equals(EXCHANGE_SCREEN)) ? mActiveDrawable : mNormalDrawable) );
        invalidate();
        requestLayout();
    }
}
