/*
 * Base for screens that list actuator data as rows. Constructors pass the requests a screen needs,
 * and optionally a refresh rate, on to MainActivityBaseFragment. onCreateView inflates a shared
 * layout, wraps its data container in a LayoutManipulator and hands that to the subclass's
 * initLayout. The subclass then adds rows in display order and keeps the returned rows so it can
 * update them when responses arrive.
 */
package com.obronex.ameconnect.fragments;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.bluetooth.BaseRequest;
import com.obronex.ameconnect.views.rows.RowDoubleContentView;
import com.obronex.ameconnect.views.rows.RowSingleContentView;
import com.obronex.ameconnect.views.rows.RowTitleView;

public abstract class ActuatorDataFragmentBase extends MainActivityBaseFragment {
    private LayoutManipulator mLayoutManipulator;

    protected ActuatorDataFragmentBase(BaseRequest... requiredRequests) {
        super(requiredRequests);
    }

    protected ActuatorDataFragmentBase(int refreshRate, BaseRequest... requiredRequests) {
        super(refreshRate, requiredRequests);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's view is attached to the container by the
        // fragment framework, not here.
        View view = inflater.inflate(R.layout.fragment_about_actuator, container, false);
        ViewGroup dataContainer = view.findViewById(R.id.layout_data_container);
        // A new manipulator and new rows are built every time the view is created, so subclass row
        // fields always point at the current view.
        mLayoutManipulator = new LayoutManipulator(dataContainer);
        initLayout(mLayoutManipulator);
        return view;
    }

    /**
     * Populate data container with fragment specific view.
     * @param layoutManipulator manipulator instance with methods to add different rows
     */
    protected abstract void initLayout(LayoutManipulator layoutManipulator);

    /**
     * Helper class to provide simple row adding to data container.
     */
    public class LayoutManipulator {
        private final ViewGroup mContainer;

        LayoutManipulator(ViewGroup container) {
            mContainer = container;
        }

        /**
         * LayoutManipulator is a non-static inner class, so getContext here is the enclosing
         * fragment's. Each add method appends the new row at the end of the container and returns
         * it for later updates.
         */
        public RowTitleView addTitleRow(@StringRes int titleId) {
            RowTitleView row = new RowTitleView(getContext(), titleId);
            mContainer.addView(row);
            return row;
        }

        public RowSingleContentView addSingleContentRow(@StringRes int contentTitleId) {
            RowSingleContentView row = new RowSingleContentView(getContext(), contentTitleId);
            mContainer.addView(row);
            return row;
        }

        public RowDoubleContentView addDoubleContentRow(@StringRes int contentTitleId) {
            RowDoubleContentView row = new RowDoubleContentView(getContext(), contentTitleId);
            mContainer.addView(row);
            return row;
        }
    }
}
