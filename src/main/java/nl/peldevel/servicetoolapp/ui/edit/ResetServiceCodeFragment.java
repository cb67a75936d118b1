/*
 * Shows the current service code and a no/yes code, and lets the user send a reset command for the
 * service code through the application controller. A reset moves through flags: the click sets
 * m_resettingServiceCode, didProcessCommand swaps it for m_serviceCodeIsReset and asks for fresh
 * service code data, and the next newServiceCodeData call closes the dialog. A failed request or
 * lost connection while either flag is set shows the error text and re-enables input. The flags
 * and shown codes are written to the saved instance state and read back in onCreate, and
 * allowUserInput applies them to the rebuilt view.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.Controller;
import nl.peldevel.servicetoolapp.business.controller.DidProcessCommandListener;
import nl.peldevel.servicetoolapp.business.controller.RequestFailedListener;
import nl.peldevel.servicetoolapp.business.controller.ServiceCodeListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.ServiceCodeData;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;
import nl.peldevel.servicetoolapp_android.R;

public class ResetServiceCodeFragment extends DialogFragment implements View.OnClickListener, ConnectionStatusListener,
        DidProcessCommandListener, RequestFailedListener, ServiceCodeListener {

    /**
     * Bundle keys for the flags and codes that are kept when the fragment is recreated.
     */
    private static final String ERROR_OCCURED = "error_occured";
    private static final String RESETTING_SERVICE_CODE = "resetting_service_code";
    private static final String SERVICE_CODE_RESET = "service_code_reset";
    private static final String IS_READY_FOR_USERINPUT = "ready_for_input";
    private static final String SERVICE_CODE = "service.code";
    private static final String NO_YES_CODE = "no.yes.code";

    private LanguageParser m_languageParser;
    private ServiceCodeData m_serviceCodeData;
    private String m_serviceCode;
    private String m_noYesCode;

    private TextView m_titleText;
    private TextView m_serviceCodeLabel;
    private TextView m_serviceCodeValue;
    private TextView m_noYesCodeLabel;
    private TextView m_noYesCodeValue;
    private TextView m_descriptionLabel;
    private TextView m_descriptionSubLabel;

    private View m_waitScreen;
    private Button m_cancelButton;
    private Button m_resetButton;

    private TextView m_errorText;

    /**
     * Mirrors the last allowUserInput call, so a recreated view starts with input enabled or
     * blocked as before.
     */
    private boolean m_isReadyForUserInput = true;
    /**
     * True from the reset click until the controller reports a processed command.
     */
    private boolean m_resettingServiceCode = false;
    private boolean m_errorOccured = false;
    /**
     * True once the command was processed; the next service code update then closes the dialog.
     */
    private boolean m_serviceCodeIsReset = false;

    @Override
    public void onCreate( Bundle savedInstance ) {
        super.onCreate( savedInstance );

        m_languageParser = MainApplication.getMainApplication().getLanguageParser();

        // A fresh start uses the default flags; a restart restores them. getString falls back to
        // an empty string when a code is missing or was saved as null.
        if ( savedInstance == null ) {
            m_isReadyForUserInput = true;
            m_resettingServiceCode = false;
            m_errorOccured = false;
            m_serviceCodeIsReset = false;
        } else {
            m_serviceCode = savedInstance.getString( SERVICE_CODE, "" );
            m_noYesCode = savedInstance.getString( NO_YES_CODE, "" );
            m_isReadyForUserInput = savedInstance.getBoolean( IS_READY_FOR_USERINPUT, true );
            m_resettingServiceCode = savedInstance.getBoolean( RESETTING_SERVICE_CODE, false );
            m_errorOccured = savedInstance.getBoolean( ERROR_OCCURED, false );
            m_serviceCodeIsReset = savedInstance.getBoolean( SERVICE_CODE_RESET, false );
        }
    }

    @Override
    public View onCreateView( LayoutInflater p_inflater, ViewGroup p_container, Bundle savedInstance ) {
        // requestFeature only takes effect before the dialog's content is set, so the title bar is
        // removed before anything else is done.
        getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE );

        // The view is not attached here; the DialogFragment sets the returned view as the dialog's
        // content.
        View l_view = p_inflater.inflate( R.layout.fragment_reset_servicecode, p_container, false );

        m_titleText = (TextView) l_view.findViewById( R.id.titleText );

        m_serviceCodeLabel = (TextView) l_view.findViewById( R.id.value1Label );
        m_serviceCodeValue = (TextView) l_view.findViewById( R.id.value1Field );
        m_noYesCodeLabel = (TextView) l_view.findViewById( R.id.value2Label );
        m_noYesCodeValue = (TextView) l_view.findViewById( R.id.value2Field );

        m_descriptionLabel = (TextView) l_view.findViewById( R.id.descriptionLabel );
        m_descriptionSubLabel = (TextView) l_view.findViewById( R.id.descriptionSubLabel );

        m_serviceCodeLabel.setText( m_languageParser.textForId( "2040" ) );
        m_noYesCodeLabel.setText( m_languageParser.textForId( "2060" ) );
        m_descriptionLabel.setText( m_languageParser.textForId( "2043" ) );
        m_descriptionSubLabel.setText( m_languageParser.textForId( "2044" ) );

        m_titleText.setText( m_languageParser.textForId( "2042" ) );

        m_cancelButton = (Button) l_view.findViewById( R.id.cancelButton );
        m_cancelButton.setText( m_languageParser.textForId( "819" ) );
        m_cancelButton.setOnClickListener( this );

        m_resetButton = (Button) l_view.findViewById( R.id.setButton );
        m_resetButton.setText( m_languageParser.textForId( "1983" ) );
        m_resetButton.setOnClickListener( this );

        m_errorText = (TextView) l_view.findViewById( R.id.errorText );
        m_errorText.setText( m_languageParser.textForId( "1972" ) );

        m_waitScreen = (View) l_view.findViewById( R.id.coverView );

        // Must run after all views are found, since it touches the buttons, the wait screen and
        // the error text; it also brings back a saved busy or error state.
        allowUserInput( m_isReadyForUserInput );

        // Registered while the view exists; onDestroyView removes this instance from each.
        MainApplication.getMainApplication().getController().setConnectionStatusListener( this );
        MainApplication.getMainApplication().getController().setDidProcessCommandListener( this );
        MainApplication.getMainApplication().getController().setRequestFailedListener( this );
        MainApplication.getMainApplication().getController().setServiceCodeListener( this );

        // Fills the code fields at once from the controller's current object and asks for newer
        // data if that object is stale or empty.
        newServiceCodeData();

        return l_view;
    }

    @Override
    public void onDestroyView() {
        MainApplication.getMainApplication().getController().removeConnectionStatusListener( this );
        MainApplication.getMainApplication().getController().removeDidProcessCommandListener( this );
        MainApplication.getMainApplication().getController().removeRequestFailedListener( this );
        MainApplication.getMainApplication().getController().removeServiceCodeListener( this );
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // Stores the shown codes and the progress flags; onCreate reads them back under the same
        // keys.
        outState.putString( SERVICE_CODE, m_serviceCode );
        outState.putString( NO_YES_CODE, m_noYesCode );

        outState.putBoolean( IS_READY_FOR_USERINPUT, m_isReadyForUserInput );
        outState.putBoolean( RESETTING_SERVICE_CODE, m_resettingServiceCode );
        outState.putBoolean( ERROR_OCCURED, m_errorOccured );
        outState.putBoolean( SERVICE_CODE_RESET, m_serviceCodeIsReset );
    }

    /**
     * Called directly from onCreateView and also as the ServiceCodeListener callback when service
     * code data changes.
     */
    @Override
    public void newServiceCodeData() {

        // After a processed reset, the next service code update closes the dialog; the steps below
        // still run afterwards.
        if ( m_serviceCodeIsReset ) {
            this.getDialog().dismiss();
        }

        Controller l_controller = MainApplication.getMainApplication().getController();
        m_serviceCodeData = l_controller.getCurrentServiceCodeObject();

        // Stale or empty data triggers a priority request, but the current values are still shown
        // until newer data calls back here.
        if ( m_serviceCodeData.isOldData() || m_serviceCodeData.isEmpty() ) {
            l_controller.requestWithPriorty( "service.code" );
        }

        Map<String, Object> l_nextServiceItem = m_serviceCodeData.getNextServiceCodeItem();
        // A missing item or value leaves m_serviceCode unchanged, for example holding the value
        // restored from the saved state.
        if ( l_nextServiceItem != null ) {
            Object l_nextServiceCode = l_nextServiceItem.get( "trending.value" );
            if ( l_nextServiceCode != null ) {
                // The value is cast to LocalizedString and translated with the current language
                // parser; any other type would fail the cast.
                LocalizedString l_serviceCode = (LocalizedString) l_nextServiceCode;
                m_serviceCode = l_serviceCode.translateValue( m_languageParser );
            }
        }

        Map<String, Object> l_cancellPossibleItem = m_serviceCodeData.getCancellPossibleItem();
        if ( l_cancellPossibleItem != null ) {
            Object l_cancellPossible = l_cancellPossibleItem.get( "trending.value" );
            if ( l_cancellPossible != null ) {
                LocalizedString l_noYesCode = (LocalizedString) l_cancellPossible;
                m_noYesCode = l_noYesCode.translateValue( m_languageParser );
            }
        }

        Activity l_activity = getActivity();
        if ( l_activity != null ) {
            // Posted to the UI thread because this method also runs as a controller callback.
            l_activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    m_serviceCodeValue.setText( m_serviceCode );
                    m_noYesCodeValue.setText( m_noYesCode );
                }
            } );
        }
    }

    /**
     * Not filtered by request type: any failed request while a reset is pending or awaiting its
     * update counts as a failed reset.
     */
    @Override
    public void requestFailed( ActionRequest p_actionRequest ) {
        Activity l_activity = getActivity();
        if ( l_activity != null ) {
            l_activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // Failures are only acted on while a reset is pending or awaiting its service
                    // code update. The dialog stays open with input re-enabled and the error text shown.
                    if ( m_resettingServiceCode || m_serviceCodeIsReset ) {
                        m_errorOccured = true;
                        allowUserInput( true );
                        m_errorText.setText( m_languageParser.textForId( "1972" ) );
                    }
                }
            } );
        }
    }

    @Override
    public void didProcessCommand() {
        Activity l_activity = getActivity();
        if ( l_activity != null ) {
            l_activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // Only a command processed while a reset is pending moves the state on. It
                    // then asks for fresh service code data so the following newServiceCodeData
                    // call can close the dialog.
                    if ( m_resettingServiceCode ) {
                        m_resettingServiceCode = false;
                        m_serviceCodeIsReset = true;
                        MainApplication.getMainApplication().getController()
                                .requestWithPriorty( "service.code" );
                    }
                }
            } );
        }
    }

    @Override
    public void connectionHasSucceeded() {
    }

    /**
     * Handled like requestFailed: a dropped connection during a reset shows the error and gives
     * input back.
     */
    @Override
    public void connectionHasFailed( ConnectionState p_connectionState ) {
        Activity l_activity = getActivity();
        if ( l_activity != null ) {
            l_activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    if ( m_resettingServiceCode || m_serviceCodeIsReset ) {
                        m_errorOccured = true;
                        allowUserInput( true );
                        m_errorText.setText( m_languageParser.textForId( "1972" ) );
                    }
                }
            } );
        }
    }

    @Override
    public void onClick( View v ) {
        if ( v.equals( m_cancelButton ) ) {
            getDialog().dismiss();
        } else if ( v.equals( m_resetButton ) ) {
            // Input is blocked before the command is sent, so the user cannot press reset twice or
            // cancel the dialog while it runs.
            allowUserInput( false );
            m_resettingServiceCode = true;
            // Clears the previous error for the new attempt.
            m_errorOccured = false;
            MainApplication.getMainApplication().getController()
                    .sendCommand( "reset.servicecode" );
        }
    }

    /**
     * Blocks or allows user interaction as one unit: dialog cancelability, both buttons and the
     * wait screen. The wait screen is made INVISIBLE rather than GONE, so it keeps its space in
     * the layout.
     */
    private void allowUserInput( boolean p_allow ) {
        getDialog().setCancelable( p_allow );
        m_cancelButton.setEnabled( p_allow );
        m_resetButton.setEnabled( p_allow );

        if ( p_allow ) {
            m_waitScreen.setVisibility( View.INVISIBLE );
        } else {
            m_waitScreen.setVisibility( View.VISIBLE );
        }

        // Error text visibility follows m_errorOccured, so callers set that flag before calling
        // this method.
        if ( m_errorOccured ) {
            m_errorText.setVisibility( View.VISIBLE );
        } else {
            m_errorText.setVisibility( View.INVISIBLE );
        }
        // Recorded so onSaveInstanceState can keep it.
        m_isReadyForUserInput = p_allow;
    }

}
