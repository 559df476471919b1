/*
 * Shows the nine DIP switches, three trimmer percentages and three system keys of the connected
 * unit, and explains whichever switch the user selects. onCreateView builds the switch row, and
 * onResume picks the switch index that onPause stored in the activity preferences, so the choice
 * survives leaving the screen. Live values arrive as InputOutputParamRequest objects through
 * EventBus in onResponse, which rewrites the texts and the switch states. Both selectSwitch
 * overloads update the shared fields mLastSelectedSwitch and mSelectedDipIndex together with the
 * detail title, description and image.
 */
package com.obronex.ameconnect.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.bluetooth.BaseRequest;
import com.obronex.ameconnect.bluetooth.requests.InputOutputParamRequest;
import com.obronex.ameconnect.helpers.ObronexResponseHelper;
import com.obronex.ameconnect.views.DipSwitchView;
import com.obronex.ameconnect.views.dialogs.InfoDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment containing dip switches and system keys
 */
public class DipFragment extends MainActivityBaseFragment {

    /**
     * Key under which the selected index is written to the activity preferences and the
     * saved-state bundle.
     */
    private static final String SELECTED_DIP_INDEX = "selectedDip";

    // Used for DIP switch details
    private static final int[] DIP_TITLES = {R.string.dip_title1,
            R.string.dip_title2,
            R.string.dip_title3,
            R.string.dip_title4,
            R.string.dip_title5,
            R.string.dip_title6,
            R.string.dip_title7,
            R.string.dip_title8,
            R.string.dip_title9};

    /**
     * Indexed like DIP_TITLES, by switch number minus one; each string is rendered as HTML in
     * selectSwitch.
     */
    private static final int[] DIP_DESCRIPTIONS = {R.string.dip_description1,
            R.string.dip_description2,
            R.string.dip_description3,
            R.string.dip_description4,
            R.string.dip_description5,
            R.string.dip_description6,
            R.string.dip_description7,
            R.string.dip_description8,
            R.string.dip_description9};

    /**
     * An entry of 0 makes selectSwitch clear the image rather than load a resource; here that is
     * index 4, the fifth switch.
     */
    private static final int[] DIP_IMAGES = {R.drawable.dip1,
            R.drawable.dip2,
            R.drawable.dip3,
            R.drawable.dip4,
            0, // No image for this switch
            R.drawable.dip6,
            R.drawable.dip7,
            R.drawable.dip8,
            R.drawable.dip9};

    // UI - trimmer texts
    private TextView mTrimmerS4Text;
    private TextView mTrimmerS5Text;
    private TextView mTrimmerCmText;

    // UI - key texts
    private TextView mKey1Text;
    private TextView mKey2Text;
    private TextView mKey3Text;

    // UI - dip selection
    private LinearLayout mDipSwitchesContainer;
    /**
     * Filled by generateDipSwitches; slot i holds the switch numbered i + 1, and its length of
     * nine matches the three detail arrays.
     */
    private DipSwitchView[] mDipSwitches = new DipSwitchView[9];

    // UI - Dip switch details
    private TextView mDipTitleText;
    private TextView mDipDescriptionText;
    private ImageView mDipImage;
    /**
     * Switch whose details are shown, or null until selectSwitch first runs after the views are
     * built.
     */
    private DipSwitchView mLastSelectedSwitch;
    private int mSelectedDipIndex;

    private DipSwitchView.OnDipSelectedListener mOnDipSelectedListener = new DipSwitchView.OnDipSelectedListener () {
        @Override
        public void onDipSelected(DipSwitchView sender) {
            selectSwitch(sender);
        }
    };

    /**
     * Hands the base class an array holding one InputOutputParamRequest, the type whose responses
     * onResponse receives.
     */
    public DipFragment() {
        super(new BaseRequest[] {
                new InputOutputParamRequest()
        });

        mLastSelectedSwitch = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dip, container, false);

        // Load trimmer texts
        View trimmersContainer = rootView.findViewById(R.id.trimmersContainer);
        mTrimmerS4Text = (TextView)trimmersContainer.findViewById(R.id.text1);
        mTrimmerS5Text = (TextView)trimmersContainer.findViewById(R.id.text2);
        mTrimmerCmText = (TextView)trimmersContainer.findViewById(R.id.text3);

        // Load key texts
        View keysContainer = rootView.findViewById(R.id.keysContainer);
        mKey1Text = (TextView)keysContainer.findViewById(R.id.text1);
        mKey2Text = (TextView)keysContainer.findViewById(R.id.text2);
        mKey3Text = (TextView)keysContainer.findViewById(R.id.text3);

        mDipTitleText = (TextView)rootView.findViewById(R.id.text_dip_title);
        mDipDescriptionText = (TextView)rootView.findViewById(R.id.text_dip_description);
        mDipImage = (ImageView)rootView.findViewById(R.id.image_dip);

        mDipSwitchesContainer = (LinearLayout)rootView.findViewById(R.id.container_dip_switches);

        // The views are new, so the old selection reference is dropped; index 0 is the default if
        // no preferences exist.
        mLastSelectedSwitch = null;
        mSelectedDipIndex = 0;

        // Select the saved dip switch
        SharedPreferences savedPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        if (savedPrefs != null) {
            mSelectedDipIndex = savedPrefs.getInt(SELECTED_DIP_INDEX, 0);
        }

        // Needs mSelectedDipIndex set first, because that index decides which new switch is marked
        // selected.
        generateDipSwitches();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Let the activity rotate freely with the sensor
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        // Select the dip set
        SharedPreferences savedPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        if (savedPrefs != null) {
            // Because generateDipSwitches left mLastSelectedSwitch null, this call always fills
            // the title, description and image for the saved index.
            selectSwitch(savedPrefs.getInt(SELECTED_DIP_INDEX, 0));

            // Force select
            mLastSelectedSwitch.setSelected(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the selected switch
        SharedPreferences savedPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Read back by onCreateView and onResume; apply() writes in the background without
        // blocking the pause.
        SharedPreferences.Editor prefsEditor = savedPrefs.edit();
        prefsEditor.putInt(SELECTED_DIP_INDEX, mSelectedDipIndex);
        prefsEditor.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResponse(InputOutputParamRequest response) {
        mTrimmerS4Text.setText(formatStr(R.string.dip_trimmer_S4, response.getP1Percent()));
        mTrimmerS5Text.setText(formatStr(R.string.dip_trimmer_S5, response.getP2Percent()));
        mTrimmerCmText.setText(formatStr(R.string.dip_trimmer_cm, response.getP3Percent()));

        mKey1Text.setText(response.isKeyUp() ? R.string.dip_key_up : R.string.dip_key_none);
        mKey2Text.setText(response.isKeyReset() ? R.string.dip_key_reset : R.string.dip_key_none);
        mKey3Text.setText(response.isKeyDown() ? R.string.dip_key_down : R.string.dip_key_none);

        // Reverse the bits and assign them to the switches
        int switchCount = mDipSwitches.length;
        for (int iDip = 0; iDip < mDipSwitches.length; iDip++) {
            if (mDipSwitches[iDip] != null) {
                // Switch order is the reverse of bit order: with nine switches, switch 1 (iDip 0)
                // reads flag position 8 and switch 9 (iDip 8) reads position 0.
                mDipSwitches[iDip].setChecked(ObronexResponseHelper.isFlagSet(response.getDipFlags(), switchCount - iDip - 1));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save currently selected dip switch
        super.onSaveInstanceState(outState);
        // The index is stored only after a switch has been picked since the views were built.
        if (mLastSelectedSwitch != null) {
            outState.putInt(SELECTED_DIP_INDEX, mSelectedDipIndex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recreate views to place the DIP switches correctly
        getCommunicationInterface().refreshFragment(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Runs when the visibility to the user changes; the orientation is reset only when the
        // fragment becomes visible.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Let the activity rotate freely with the sensor
            Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    private void selectSwitch(DipSwitchView dipSwitch) {
        // Picking the switch already shown does nothing, so the detail views are not refreshed
        // again.
        if (mLastSelectedSwitch != dipSwitch) {
            if (mLastSelectedSwitch != null) {
                mLastSelectedSwitch.setSelected(false);
            }

            mLastSelectedSwitch = dipSwitch;
            // Switches are numbered from 1, so switch 3 gives index 2 into the title, description
            // and image arrays.
            mSelectedDipIndex = dipSwitch.getDipNumber() - 1;

            // Set UI
            mDipTitleText.setText(DIP_TITLES[mSelectedDipIndex]);
            String html = getString(DIP_DESCRIPTIONS[mSelectedDipIndex]);
            mDipDescriptionText.setText(Html.fromHtml(html));

            // Select image
            int imageResource = DIP_IMAGES[mSelectedDipIndex];
            if (imageResource == 0) {
                mDipImage.setImageDrawable(null);
            } else {
                mDipImage.setImageResource(imageResource);
            }

            mLastSelectedSwitch.setSelected(true);
        }
    }

    /**
     * Sets the index first, then delegates with the view in that slot, which must already exist
     * from generateDipSwitches.
     */
    private void selectSwitch(int dipIndex) {
        mSelectedDipIndex = dipIndex;
        selectSwitch(mDipSwitches[dipIndex]);
    }

    @Override
    public void showHelp() {
        new InfoDialog(getContext(), getString(R.string.help_dip)).show();
    }

    private void generateDipSwitches() {
        mLastSelectedSwitch = null;
        // Clearing the container first stops a rebuild from adding a second row of switches.
        mDipSwitchesContainer.removeAllViews();

        // Generate dip switches
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        for (int iDip = 0; iDip < 9; iDip++) {
            DipSwitchView dipSwitchView = new DipSwitchView(getContext(), iDip + 1);
            dipSwitchView.setOnDipClickListener(mOnDipSelectedListener);
            dipSwitchView.setLayoutParams(param);

            // Select the switch
            if (iDip == mSelectedDipIndex) {
                // Only the highlight is set here; mLastSelectedSwitch and the detail texts are
                // filled later by selectSwitch.
                dipSwitchView.setSelected(true);
            }

            mDipSwitches[iDip] = dipSwitchView;
            mDipSwitchesContainer.addView(dipSwitchView);
        }
    }

}
