/*
 * Dialog for entering two whole numbers, Df and Du, and writing them to the device through the
 * shared controller. The fields are filled from the controller's current DfDu object, and it asks
 * for a fresh read when that object is old or empty. Set parses both fields, asks for
 * confirmation, then puts the values into that object, sends it, and covers the dialog with a wait
 * screen. Controller callbacks drive the rest: a processed df.du send marks the write done and
 * triggers new reads, and the next DfDu update closes the dialog. A failed send or a lost
 * connection restores the earlier values and re-enables input. Listeners are registered in
 * onCreateView and removed in onDestroyView, and the two progress flags survive recreation through
 * the saved-instance Bundle.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.Controller;
import nl.peldevel.servicetoolapp.business.controller.DfDuListener;
import nl.peldevel.servicetoolapp.business.controller.DidProcessDataModelListener;
import nl.peldevel.servicetoolapp.business.controller.RequestFailedListener;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.DfDuData;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

/**
 * This class is a dialog used to set a new Df and Du value.
 */
public class SetDfDuValueFragment extends DialogFragment implements View.OnClickListener,TextView.OnEditorActionListener, ConnectionStatusListener, DidProcessDataModelListener, RequestFailedListener, DfDuListener{

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both ends must use the
     * same constants.
     */
    private static final String IS_READY_FOR_USERINPUT = "ready_for_input";
    private static final String SETTING_DFDF = "setting_dfdu";

    private TextView m_warningLabel, m_duLabel, m_dfLabel, m_descriptionLabel, m_errorText, m_title, m_warningSubLabel;
    private Button m_cancelButton, m_setButton;
    private EditText m_dfValue, m_duValue;
    private View m_waitScreen;
    /**
     * Mirrors whether the fields and buttons are enabled; only allowUserInput changes it, and it
     * is restored after recreation so a pending send keeps its wait screen.
     */
    private boolean m_isReadyForUserInput = true;
    /**
     * Becomes true once a confirmed send starts and is what lets requestFailed,
     * didProcessDataModel and connectionHasFailed act at all.
     */
    private boolean m_settingDfDu = false;
    /**
     * Set when the controller reports the df.du send as processed; from then on newDfDuData closes
     * the dialog instead of refreshing the fields.
     */
    private boolean m_dfduSet = false;

    private LanguageParser m_languageParser;
    /**
     * The current pair is what the fields show or what was last parsed; the old pair is a snapshot
     * taken on Set, used to roll back after a failed send.
     */
    private Long  m_OldDfData, m_dfData, m_OldDuData, m_duData;
    private DfDuData m_DfDuData;

    /**
     * Default constructor.
     */
    public SetDfDuValueFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Do standard Fragment onCreate
        super.onCreate(savedInstanceState);
        // Get text parser
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        // If we are recreated (e.g. after an orientation change) we may want to keep the
        // pre-orientation change values
        if (savedInstanceState == null) {
            // Fresh creation: start idle with input enabled.
            m_isReadyForUserInput = true;
            m_settingDfDu = false;
        }
        else {
            // The defaults match the fresh-creation values in case a key is absent.
            m_isReadyForUserInput = savedInstanceState.getBoolean(IS_READY_FOR_USERINPUT, true);
            m_settingDfDu = savedInstanceState.getBoolean(SETTING_DFDF, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Configure the dialog
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflate the layout
        View v = inflater.inflate(R.layout.fragment_edit_df_du, container, false);

        // Configure the values
        m_dfValue = (EditText) v.findViewById(R.id.value1Field);
        // Editor actions on either field trigger the range colouring in onEditorAction.
        m_dfValue.setOnEditorActionListener(this);

        m_duValue = (EditText) v.findViewById(R.id.value2Field);
        m_duValue.setOnEditorActionListener(this);

        // Configure the labels
        m_title = (TextView) v.findViewById(R.id.titleText);
        // All visible texts come from the language parser by numeric id rather than from Android
        // string resources.
        m_title.setText(m_languageParser.textForId("2059"));

        m_descriptionLabel = (TextView) v.findViewById(R.id.descriptionLabel);
        m_descriptionLabel.setText(m_languageParser.textForId("2053"));

        m_warningLabel = (TextView) v.findViewById(R.id.warningLabel);
        m_warningLabel.setText(m_languageParser.textForId("2054"));

        m_warningSubLabel = (TextView) v.findViewById(R.id.warningSubLabel);
        m_warningSubLabel.setText(m_languageParser.textForId("2055"));

        m_dfLabel = (TextView) v.findViewById(R.id.value1Label);
        m_dfLabel.setText(m_languageParser.textForId("1789"));

        m_duLabel = (TextView) v.findViewById(R.id.value2Label);
        m_duLabel.setText(m_languageParser.textForId("1790"));


        // Configure and make up the cancel button
        m_cancelButton = (Button) v.findViewById(R.id.cancelButton);
        m_cancelButton.setText(m_languageParser.textForId("819"));
        m_cancelButton.setOnClickListener(this);

        // Configure and make up the set button
        m_setButton = (Button) v.findViewById(R.id.setButton);
        m_setButton.setText(m_languageParser.textForId("1963"));
        m_setButton.setOnClickListener(this);

        // Get a reference to the connection error text
        m_errorText = (TextView) v.findViewById(R.id.errorText);

        // Get a reference to the wait screen
        m_waitScreen = v.findViewById(R.id.coverView);

        // Allow user input (or not)
        allowUserInput(m_isReadyForUserInput);

        // We want to be notified of new data model data
        MainApplication.getMainApplication().getController().setConnectionStatusListener(this);
        // Registered only after the views exist, because these callbacks write into the fields,
        // labels and wait screen.
        MainApplication.getMainApplication().getController().setDidProcessDataModelListener(this);
        MainApplication.getMainApplication().getController().setRequestFailedListener(this);
        MainApplication.getMainApplication().getController().setNewDfDuListener(this);
        // Called directly once so the fields show the controller's values straight away and a
        // stale or empty object gets a refresh request.
        newDfDuData();

        // Return the inflated layout
        return v;
    }

    @Override
    public void onDestroyView() {
        // Remove listeners
        MainApplication.getMainApplication().getController().removeConnectionStatusListener(this);
        // Removal mirrors the registration in onCreateView so callbacks stop touching views that
        // are being destroyed.
        MainApplication.getMainApplication().getController().removeDidProcessDataModelListener(this);
        MainApplication.getMainApplication().getController().removeRequestFailedListener(this);
        MainApplication.getMainApplication().getController().removeNewDfDuListener(this);

        // Perform standard Fragment onDestroyView
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two flags are saved; the field values are reloaded by newDfDuData when the view
        // is rebuilt.
        outState.putBoolean(IS_READY_FOR_USERINPUT, m_isReadyForUserInput);
        outState.putBoolean(SETTING_DFDF, m_settingDfDu);
    }

    @Override
    public void newDfDuData() {

        // After a processed send, the next DfDu update means the new values were read back, so the
        // dialog closes.
        if (m_dfduSet) {

            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // UI work from controller callbacks is posted to the UI thread; the null
                        // check on the activity skips it once the fragment is detached.
                        getDialog().dismiss();
                    }

                });
            }

        } else{

            // Display the new DfDu data
            Controller controller = MainApplication.getMainApplication().getController();

            m_DfDuData = controller.getCurrentDfDuObject();
            // The fields still show whatever is held now while a priority read of df.du is
            // requested.
            if(m_DfDuData.isOldData() || m_DfDuData.isEmpty())
                controller.requestWithPriorty("df.du");


            // Either value may be null, and then its field is left empty.
            m_dfData = m_DfDuData.getDfValue();
            m_duData = m_DfDuData.getDuValue();

            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Put values in screen
                        m_dfValue.setText(m_dfData == null ? "" : String.valueOf(m_dfData));
                        m_duValue.setText(m_duData == null ? "" : String.valueOf(m_duData));
                    }
                });
            }
        }
    }


    @Override
    public void requestFailed(final ActionRequest requestThatFailed) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Acts only on a failure of this dialog's own df.du send while a write is
                    // pending; other failures are ignored.
                    if (m_settingDfDu && isDfDuSend(requestThatFailed)) {

                        // Puts the pre-Set values back into the shared object and redisplays them;
                        // skipped when either snapshot was null because nothing had been loaded.
                        if(m_OldDfData != null && m_OldDuData != null ){
                            m_DfDuData.setDfDu(m_OldDfData, m_OldDuData);
                            newDfDuData();
                        }
                        // Removes the wait screen so the user can retry or cancel, then shows the
                        // error text.
                        allowUserInput(true);

                        // Display error message
                        m_errorText.setText(m_languageParser.textForId("1972"));
                    }
                }
            });
        }
    }



    @Override
    public void didProcessDataModel(ActionRequest processedRequest) {

        // Ignore processed requests unless this dialog has started a write.
        if (!m_settingDfDu) {
            return;
        }

        if (!processedRequest.getRequestedAction().equals(ActionRequest.RequestedAction.SEND_DATA)) {
            return;
        }

        // The sent object is read from the request parameters under the same key that isDfDuSend
        // checks.
        BoilerData objectToSend = (BoilerData) processedRequest.getRequestParams().get("data.to.send");
        if (!objectToSend.getDataIdentifier().equals("df.du")) {
            return;
        }

        // Only flags the write; the dialog closes when the df.du read requested below arrives
        // through newDfDuData.
        m_dfduSet = true;

        // Re-reading df.du confirms the stored values, and a discovery read is requested at the
        // same priority.
        MainApplication.getMainApplication().getController().requestWithPriorty("df.du");
        MainApplication.getMainApplication().getController().requestWithPriorty("discovery");
    }

    @Override
    public void connectionHasFailed(ConnectionState state) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Connection failures matter only while waiting on a send; otherwise the
                    // dialog is left as it is.
                    if (m_settingDfDu) {
                        allowUserInput(true);

                        // Display error message
                        m_errorText.setText(m_languageParser.textForId("1972"));
                    }
                }
            });
        }
    }

    @Override
    public void connectionHasSucceeded() {
        // Not implemented
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Empty or unparsable text counts as below the minimum, and so does a negative number:
        // "-5" is coloured as an error, while "12" goes back to black.
        if (valueLowerThanMin(v) || valueGreaterThanMax(v)) {
            v.setTextColor(Color.parseColor("#cc0000"));

        } else {

            v.setTextColor(Color.parseColor("#000000"));

        }
        // Returning false leaves the event unconsumed, so the keyboard's default action still
        // runs.
        return false;
    }

    @Override
    public void onClick(View v) {

        // If the clicked button is the cancel button, ...
        if (v.equals(m_cancelButton)) {

            // ... just dismiss the dialog

            getDialog().dismiss();

        } else if (v.equals(m_setButton)) {
            // Snapshot taken before parsing so both a parse error and a later send failure can
            // roll back.
            m_OldDfData = m_dfData;
            m_OldDuData = m_duData;

            try {
                // Both fields must parse: with "12" and "" the second parse throws, both values
                // revert, and no confirmation is shown.
                m_dfData = Long.parseLong(m_dfValue.getText().toString());
                m_duData = Long.parseLong(m_duValue.getText().toString());
            } catch (NumberFormatException e) {
                // Invalid or empty input: keep the previous values
                m_dfData = m_OldDfData;
                m_duData = m_OldDuData;
                return;
            }

            // After a successful parse both values are set, so the confirmation alert opens.
            if(m_dfData != null && m_duData != null)showAlert();

        }

    }

    /**
     * A method to build a dialog that is shown after the user clicks the set button.
     */
    private void showAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(m_languageParser.textForId("2058"));
        builder.setMessage(m_languageParser.textForId("2057"));
        builder.setPositiveButton(m_languageParser.textForId("1003"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Input is locked and the wait screen shown before sending so the values cannot
                // change while the write is in flight.
                allowUserInput(false);

                m_settingDfDu = true;
                // Cleared so a DfDu update that arrives before this send is processed refreshes
                // the fields instead of closing the dialog.
                m_dfduSet = false;
                Controller controller = MainApplication.getMainApplication().getController();
                m_DfDuData = controller.getCurrentDfDuObject();

                // The controller's current object is changed in place and then sent; requestFailed
                // later writes the snapshot back into this same object.
                m_DfDuData.setDfDu(m_dfData, m_duData);
                controller.sendDataObject(m_DfDuData);

                dialog.cancel();
            }
        });

        builder.setNegativeButton(m_languageParser.textForId("1004"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Choosing the negative button only closes the alert; the typed values stay in the fields.
        builder.show();
    }

    /**
     * Private method that en/disables user input by en/disabling the buttons and changing the
     * value of the activity's {@link #m_isReadyForUserInput} data member.
     *
     * @param inputAllowed <code>true</code> to allow user input; <code>false</code> to disallow
     *                     user input
     */
    private void allowUserInput(boolean inputAllowed) {
        // Depending on the value of inputAllowed,
        // en/disable the dialog's buttons
        getDialog().setCancelable(inputAllowed);
        // Passing false disables both fields and both buttons and stops back-press cancelling;
        // passing true restores all of them.
        m_dfValue.setEnabled(inputAllowed);
        m_duValue.setEnabled(inputAllowed);
        m_cancelButton.setEnabled(inputAllowed);
        m_setButton.setEnabled(inputAllowed);

        // The error text is hidden while waiting and shown again afterwards, which keeps any
        // message set by a failure callback visible.
        if (inputAllowed) {
            m_waitScreen.setVisibility(View.INVISIBLE);
            m_errorText.setVisibility(View.VISIBLE);
        } else {
            m_waitScreen.setVisibility(View.VISIBLE);
            m_errorText.setVisibility(View.INVISIBLE);
        }

        // Save value of inputAllowed for future calls
        // to this method
        m_isReadyForUserInput = inputAllowed;
    }

    /**
     * Returns true for "" and for "abc", because neither is a valid value, and false for "0".
     */
    private boolean valueLowerThanMin(TextView v) {
        String textViewString = v.getText().toString();

        if (textViewString.length() == 0) {
            return true;
        }

        Long value;
        try {
            value = Long.valueOf(Long.parseLong(textViewString));
        } catch (NumberFormatException e) {
            return true;
        }

        return (value < 0L);
    }

    /**
     * True only for a SEND_DATA request whose "data.to.send" parameter is a BoilerData with
     * identifier df.du.
     */
    private boolean isDfDuSend(ActionRequest request) {
        if (!request.getRequestedAction().equals(ActionRequest.RequestedAction.SEND_DATA)) {
            return false;
        }
        Object data = request.getRequestParams().get("data.to.send");
        return data instanceof BoilerData && "df.du".equals(((BoilerData) data).getDataIdentifier());
    }

    /**
     * Empty text returns false here because valueLowerThanMin already reports it as invalid.
     */
    private boolean valueGreaterThanMax(TextView v) {

        String textViewString = v.getText().toString();

        if (textViewString.length() == 0) {
            return false;
        }

        Long value = Long.valueOf(Long.parseLong(textViewString));

        return (value > Long.MAX_VALUE);
    }
}
