/*
 * Provides a terminal screen: typed text is trimmed and sent to the device as a TerminalRequest,
 * and replies come back as EventBus events handled on the main thread. onCreateView wires the send
 * button and the keyboard's Send action to one shared listener, and wires a clear button that
 * empties the output. A successful reply replaces the output text. A failed one shows a fixed
 * message, replaces the output, or is appended with an auto-scroll, depending on its status. The
 * fragment asks the commander to broadcast failed responses in onResume and stops asking in
 * onPause.
 */
package com.obronex.ameconnect.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obronex.ameconnect.R;
import com.obronex.ameconnect.bluetooth.FailedResponse;
import com.obronex.ameconnect.bluetooth.requests.TerminalRequest;
import com.obronex.ameconnect.views.dialogs.InfoDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TerminalFragment extends MainActivityBaseFragment {

    private static final String TAG = "TerminalFragment";

    private EditText mCommandInput;
    private ScrollView mScrollView;

    private Button mSendButton;
    private Button mClearButton;

    /**
     * Holds the latest reply. It is cleared before each send and by the clear button, and only
     * unsolicited messages are appended rather than replacing it.
     */
    private TextView mResponseText;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public TerminalFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_terminal, container, false);

        //get references
        mCommandInput = (EditText) layout.findViewById(R.id.input_command);
        mSendButton = (Button) layout.findViewById(R.id.button_send);
        mClearButton = (Button) layout.findViewById(R.id.button_clear);
        mResponseText = (TextView) layout.findViewById(R.id.text_response);

        mScrollView = (ScrollView) layout.findViewById(R.id.scrollView);

        // Monospace gives every character the same width, so output laid out in columns stays
        // aligned.
        mCommandInput.setTypeface(Typeface.MONOSPACE);
        mResponseText.setTypeface(Typeface.MONOSPACE);

        mSendButton.setOnClickListener(mSendClickListener);
        // The keyboard's Send action reuses the button listener. Passing null is harmless because
        // that onClick never reads its view argument. Other actions return false and fall through
        // to default handling.
        mCommandInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean wasHandled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    mSendClickListener.onClick(null);
                    wasHandled = true;
                }
                return wasHandled;
            }
        });

        // Selecting all on focus lets the next typed command overwrite the previous one.
        mCommandInput.setSelectAllOnFocus(true);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mResponseText.setText("");
            }
        });

        return layout;
    }

    /**
     * This is an instance field, so it is set when the fragment is constructed, before
     * onCreateView attaches it even though it is declared later in the source.
     */
    private final View.OnClickListener mSendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Trimming makes whitespace-only input count as empty, so it is not sent.
            String message = mCommandInput.getText().toString().trim();
            if (message.length() == 0) {
                Log.d(TAG, "Empty string. Won't send.");
            } else {
                // Clearing before sending leaves only the reply to this command on screen.
                mResponseText.setText("");
                Log.d(TAG, "Sending: " + message);
                getCommunicationInterface().getDeviceCommander().send(new TerminalRequest(message));

                // getCurrentFocus returns null when no view has focus, and then there is no
                // keyboard window to hide.
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView != null) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }

                // Moving focus off the input means tapping it again re-selects the old command.
                mResponseText.requestFocus();
            }
        }
    };

    /**
     * MAIN thread mode is needed because the handler writes to a view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceResponse(TerminalRequest response) {
        mResponseText.setText(response.getResponse());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceFailedResponse(FailedResponse response) {
        // Three outcomes: a wrong response type shows a fixed message, a failure with no pending
        // request is appended, and any other failure carrying data replaces the output. A
        // non-invalid-type failure with a null response leaves the text unchanged.
        if (response.getStatus() == FailedResponse.STATUS_INVALID_RESPONSE_TYPE) {
            mResponseText.setText("Incomplete response received - probably End of Stream");
        } else if (response.getResponse() != null) {
            String msg = response.getResponse().getData();
            if (response.getStatus() == FailedResponse.STATUS_NO_REQUEST_ISSUED) {
                // The blank line separates successive unsolicited messages in the running log.
                mResponseText.append("\n\n" + msg);
                // Scrolls once the appended text is laid out.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            } else {
                mResponseText.setText(msg);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Failed responses are requested only while this screen is resumed, because this screen is
        // what displays them.
        getCommunicationInterface().getDeviceCommander().setBroadcastFailedResponses(true);
    }

    @Override
    public void onPause() {
        // Switched off before super.onPause, mirroring the order used in onResume.
        getCommunicationInterface().getDeviceCommander().setBroadcastFailedResponses(false);
        super.onPause();
    }

    @Override
    public void showHelp() {
        new InfoDialog(getContext(), getString(R.string.help_terminal)).show();
    }
}
