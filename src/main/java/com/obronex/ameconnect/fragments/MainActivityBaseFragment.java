/*
 * Base fragment that polls the device while resumed and receives its responses over EventBus.
 * onResume runs mRequestInvocator at once; it calls issueRequests and reposts itself every
 * mRefreshRateMs until onPause removes the pending post. The host activity must implement
 * FragmentCommunicationInterface, which is captured in onAttach and cleared in onDetach.
 * Registration with EventBus spans onStart to onStop, so subclasses' @Subscribe methods get
 * responses only while started, and the screen is kept in portrait.
 */
package com.obronex.ameconnect.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.obronex.ameconnect.bluetooth.BaseRequest;
import com.obronex.ameconnect.interfaces.FragmentCommunicationInterface;
import com.obronex.ameconnect.interfaces.IHelp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

public abstract class MainActivityBaseFragment extends Fragment implements IHelp {

    private static final int DEFAULT_REFRESH_RATE_MS = 2000;

    private final BaseRequest[] mRequests;

    private Handler mHandler;
    private int mRefreshRateMs;
    private FragmentCommunicationInterface mCommunicationInterface;
    /**
     * The Handler is created on the first run, on the calling thread's looper, and the delay is
     * read on every repost, so changeRefreshRate takes effect from the next cycle.
     */
    private Runnable mRequestInvocator = new Runnable() {
        @Override
        public void run() {
            issueRequests();

            if (mHandler == null) {
                mHandler = new Handler();
            }

            mHandler.postDelayed(mRequestInvocator, mRefreshRateMs);
        }
    };

    /**
     * With no requests passed, mRequests is an empty array and the base issueRequests sends
     * nothing.
     */
    protected MainActivityBaseFragment(BaseRequest... requiredRequests) {
        mRequests = requiredRequests;
        mRefreshRateMs = DEFAULT_REFRESH_RATE_MS;
    }

    protected MainActivityBaseFragment(int refreshRateMs, BaseRequest... requiredRequests) {
        mRequests = requiredRequests;
        mRefreshRateMs = refreshRateMs;
    }

    protected FragmentCommunicationInterface getCommunicationInterface() {
        return mCommunicationInterface;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast if the host cannot supply the device commander and the stored data.
        if (context instanceof FragmentCommunicationInterface) {
            mCommunicationInterface = (FragmentCommunicationInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentCommunicationInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCommunicationInterface = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A registration failure is ignored, such as EventBus rejecting a subscriber with no
        // @Subscribe methods.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mRequestInvocator.run();
    }

    @Override
    public void onPause() {
        // Pending reposts are removed before the rest of the pause runs, so no poll fires while
        // paused.
        suspendRefreshing();
        super.onPause();
    }

    public void suspendRefreshing() {
        mHandler.removeCallbacks(mRequestInvocator);
    }

    public void resumeRefreshing() {
        mRequestInvocator.run();
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Default polling sends the same fixed request objects on every tick; subclasses may override
     * it and skip them.
     */
    public void issueRequests() {
        if (mRequests != null && mRequests.length != 0) {
            for (BaseRequest request : mRequests) {
                mCommunicationInterface.getDeviceCommander().send(request);
            }
        }
    }

    /**
     * Formats with the default locale.
     */
    protected String formatStr(int stringResourceId, @Nullable Object... args) {
        return String.format(getString(stringResourceId), args);
    }

    public void changeRefreshRate(int refreshRate) {
        mRefreshRateMs = refreshRate;
    }
}
