/*
 * Shows a single title string and, on a help request, a dialog with a help string; both are string
 * resource ids passed in by newInstance. newInstance stores the ids as fragment arguments,
 * onCreate copies them into fields, onCreateView shows the title, and showHelp uses the help id.
 */
package com.obronex.ameconnect.fragments;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.interfaces.IHelp;
import com.obronex.ameconnect.views.dialogs.InfoDialog;

/**
 * Fragment displaying a title
 */
public class EmptyFragment extends MainActivityBaseFragment implements IHelp {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_HELP = "help";

    private int mTitleStringId;
    private int mHelpStringId;

    public EmptyFragment() {

    }

    /**
     * Puts the ids in the arguments bundle rather than in fields, so they are still there when
     * Android rebuilds the fragment through the empty constructor.
     */
    public static EmptyFragment newInstance(@StringRes int title, @StringRes int help) {
        EmptyFragment fragment = new EmptyFragment();

        Bundle args = new Bundle(2);
        args.putInt(EXTRA_TITLE, title);
        args.putInt(EXTRA_HELP, help);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been made by newInstance, since getArguments() supplies
        // both ids; a missing key reads as 0.
        mTitleStringId = getArguments().getInt(EXTRA_TITLE);
        mHelpStringId = getArguments().getInt(EXTRA_HELP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_template, container, false);
        TextView templateTitleText = (TextView) rootView.findViewById(R.id.text_template_title);
        templateTitleText.setText(mTitleStringId);

        return rootView;
    }

    @Override
    public void showHelp() {
        new InfoDialog(getContext(), getString(mHelpStringId)).show();
    }
}
