package com.obronex.ameconnect.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.views.dialogs.InfoDialog;

public class DiagnosticsFragment extends MainActivityBaseFragment {

    public DiagnosticsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_diagnostics, container, false);

        // Each target fragment is built once when the view is created. Repeated clicks pass that
        // same instance to switchFragment until the view is recreated.
        layout.findViewById(R.id.button_about).setOnClickListener(createOnClickListener(new ActuatorInfoFragment()));
        layout.findViewById(R.id.button_io).setOnClickListener(createOnClickListener(new ActuatorIOFragment()));
        layout.findViewById(R.id.button_settings).setOnClickListener(createOnClickListener(new DipFragment()));
        layout.findViewById(R.id.button_statistics).setOnClickListener(createOnClickListener(new ActuatorStatsFragment()));

        return layout;
    }

    @Override
    public void showHelp() {
        new InfoDialog(getContext(), getString(R.string.help_actuator_options_list)).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The communication interface is asked to refresh its UI each time this menu becomes
        // visible again.
        getCommunicationInterface().refreshUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The listener captures the given fragment and passes true to switchFragment on every click.
     */
    private View.OnClickListener createOnClickListener(final Fragment fragment) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCommunicationInterface().switchFragment(fragment, true, "NavigationBar");
            }
        };
    }
}
