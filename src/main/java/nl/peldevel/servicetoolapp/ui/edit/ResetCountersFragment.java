/*
 * Shows a dialog where the user ticks counters and sends them all, each with a trending value of
 * zero, in one counter data object through the application controller. While the send is pending,
 * a cover view and a progress indicator hide the list and both buttons are disabled. The
 * controller reports back through three listener callbacks that the view registers on creation and
 * clears on destruction. Each callback acts only while m_resettingCounters is set, so other
 * traffic is ignored. Success dismisses the dialog, while a failed request or lost connection
 * re-enables input and shows the error text.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.DidProcessDataModelListener;
import nl.peldevel.servicetoolapp.business.controller.RequestFailedListener;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.CounterData;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

/**
 * Instances come from createResetCountersFragment, which hands over the counter items before the
 * view exists; onCreateView then gives them to the adapter.
 */
public class ResetCountersFragment extends DialogFragment implements View.OnClickListener, ConnectionStatusListener,
        DidProcessDataModelListener, RequestFailedListener {

    private Button m_resetButton;
    private Button m_cancelButton;
    private LinearLayout m_colorBar;
    private TextView m_titleText;

    private ListView m_listView;
    private ResetCountersListAdapter m_adapter;
    /**
     * The same list object the adapter receives; each item holds its own checked state.
     */
    private List<ResetCounterItem> m_resetCounterItems;

    private RelativeLayout m_coverView;
    private ProgressBar m_indicatorView;
    /**
     * Set from the moment a reset is sent until success or failure is reported. It gates all three
     * controller callbacks, and if the view is rebuilt on this instance it restores the cover and
     * the indicator.
     */
    private boolean m_resettingCounters = false;
    /**
     * Kept so a rebuilt view shows the error text again; only a successful reset clears it.
     */
    private boolean m_errorOccured = false;

    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;
    private TextView m_errorText;

    /**
     * Stores the items on the new instance before it is shown, because onCreateView needs them to
     * fill the adapter.
     */
    public static ResetCountersFragment createResetCountersFragment( List<ResetCounterItem> p_resetItems ) {
        ResetCountersFragment l_fragment = new ResetCountersFragment();
        l_fragment.setResetItems( p_resetItems );
        return l_fragment;
    }

    @Override
    public View onCreateView( LayoutInflater p_inflater, ViewGroup p_container, Bundle savedInstance ) {

        View l_view = p_inflater.inflate( R.layout.fragment_reset_counters, p_container );
        getDialog().getWindow().setTitleColor( Color.parseColor( "#cc0000" ) );
        // Removes the dialog's title bar; requestFeature only takes effect before the window's
        // content is set, which is why it is done here before the view is returned.
        getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE );

        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();

        m_titleText = (TextView) l_view.findViewById( nl.peldevel.ble.R.id.title );
        m_colorBar = (LinearLayout) l_view.findViewById( R.id.colorBar );

        m_resetButton = (Button) l_view.findViewById( R.id.setButton );
        m_cancelButton = (Button) l_view.findViewById( R.id.cancelButton );

        m_coverView = (RelativeLayout) l_view.findViewById( R.id.coverView );
        m_indicatorView = (ProgressBar) l_view.findViewById( R.id.indicatorView );
        m_errorText = (TextView) l_view.findViewById( R.id.errorText );

        m_listView = (ListView) l_view.findViewById( R.id.listView );
        // The resource id 0 is not used for rows, because the adapter inflates its own row layout
        // in getView.
        m_adapter = new ResetCountersListAdapter( getActivity(), 0 );
        m_adapter.setAvailableItems( m_resetCounterItems );
        // Several rows may be ticked, but the fragment reads the ticked rows from the items
        // themselves through getCheckedItems, not from the ListView.
        m_listView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
        m_listView.setAdapter( m_adapter );

        // Restores the busy overlay if a reset was still pending when this instance's previous
        // view was destroyed.
        if ( m_resettingCounters ) {
            m_indicatorView.setVisibility( View.VISIBLE );
            m_coverView.setVisibility( View.VISIBLE );
        } else {
            m_indicatorView.setVisibility( View.GONE );
            m_coverView.setVisibility( View.GONE );
        }

        if ( m_errorOccured ) {
            m_errorText.setVisibility( View.VISIBLE );
        } else {
            m_errorText.setVisibility( View.GONE );
        }

        // Update app branding
        int l_secondaryColor = Color.parseColor( m_brandingParser.getColorString( "secondary" ) );
        // The branding string must be a format Color.parseColor accepts, such as "#RRGGBB", or
        // parsing throws IllegalArgumentException.
        m_colorBar.setBackgroundColor( l_secondaryColor );

        // Update app localization
        m_titleText.setText( m_languageParser.textForId( "1984" ) );
        m_resetButton.setText( m_languageParser.textForId( "1963" ) );
        m_resetButton.setOnClickListener( this );
        m_cancelButton.setText( m_languageParser.textForId( "819" ) );
        m_cancelButton.setOnClickListener( this );
        m_errorText.setText( m_languageParser.textForId( "1972" ) );

        // Hooks this dialog into the controller's connection, data-processed and request-failed
        // callbacks for as long as the view exists.
        MainApplication.getMainApplication().getController().setConnectionStatusListener( this );
        MainApplication.getMainApplication().getController().setDidProcessDataModelListener( this );
        MainApplication.getMainApplication().getController().setRequestFailedListener( this );

        return l_view;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Keep a retained dialog from being dismissed when its view is destroyed
        if ( dialog != null && getRetainInstance() ) {
            dialog.setDismissMessage( null );
        }
        // Unregisters the callbacks set in onCreateView; they are set again when the view is rebuilt.
        MainApplication.getMainApplication().getController().setConnectionStatusListener( null );
        MainApplication.getMainApplication().getController().setDidProcessDataModelListener( null );
        MainApplication.getMainApplication().getController().setRequestFailedListener( null );
        super.onDestroyView();
    }

    /**
     * Stores the given list itself; the adapter later receives the same reference, so ticking a
     * row changes these objects.
     */
    public void setResetItems( List<ResetCounterItem> p_resetCounterItems ) {
        m_resetCounterItems = p_resetCounterItems;
    }

    @Override
    public void onClick( View v ) {
        // Buttons are told apart by identity; clicks on any other view are ignored.
        if ( v.equals( m_cancelButton ) ) {
            getDialog().dismiss();
        } else if ( v.equals( m_resetButton ) ) {
            List<ResetCounterItem> l_checkedItems = m_adapter.getCheckedItems();
            // With nothing ticked the click does nothing: no request is sent and no busy state is
            // entered.
            if ( l_checkedItems.size() > 0 ) {
                CounterData l_counterData = new CounterData();
                List<Map<String, Object>> l_counterItems = new ArrayList<Map<String, Object>>();
                for ( ResetCounterItem l_info : l_checkedItems ) {
                    // One map per ticked counter, keyed by its configuration id with a trending
                    // value of 0. For example, ticking two counters yields a list of two maps,
                    // each with its own id.
                    Map<String, Object> l_item = new HashMap<String, Object>();
                    l_item.put( "id", l_info.getConfigurationItem().getConfigurationId() );
                    l_item.put( "trending.value", 0 );
                    l_counterItems.add( l_item );
                }
                l_counterData.setCounterItems( l_counterItems );

                // The flag is raised before the object is sent, so a reply that comes back at once
                // is not ignored by the callbacks.
                m_resettingCounters = true;
                m_coverView.setVisibility( View.VISIBLE );
                // Both buttons are disabled so a second reset cannot be sent and the buttons
                // cannot close the dialog mid-request.
                m_resetButton.setEnabled( false );
                m_cancelButton.setEnabled( false );
                m_indicatorView.setVisibility( View.VISIBLE );
                MainApplication.getMainApplication().getController().sendDataObject( l_counterData );
            }
        }
    }

    /**
     * Counts as success only for a SEND_DATA request whose data identifier is "counter" while a
     * reset is pending; any other processed model is ignored.
     */
    @Override
    public void didProcessDataModel( ActionRequest p_actionRequest ) {
        if ( !m_resettingCounters ) {
            return;
        }
        if ( !p_actionRequest.getRequestedAction().equals( ActionRequest.RequestedAction.SEND_DATA ) ) {
            return;
        }
        // Reads back the object that was sent from the request's "data.to.send" parameter; the
        // cast expects a BoilerData there for every SEND_DATA request.
        BoilerData l_data = (BoilerData) p_actionRequest.getRequestParams().get( "data.to.send" );
        if ( !l_data.getDataIdentifier().equals( "counter" ) ) {
            return;
        }
        Activity l_activity = getActivity();
        // When the fragment is no longer attached there is no activity to post to, so the result
        // is dropped and m_resettingCounters stays set.
        if ( l_activity != null ) {
            // Callbacks may arrive on another thread, so the flags and views are updated in a
            // Runnable posted to the UI thread.
            l_activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    m_resettingCounters = false;
                    m_errorOccured = false;
                    m_indicatorView.setVisibility( View.GONE );
                    m_coverView.setVisibility( View.GONE );
                    m_errorText.setVisibility( View.GONE );
                    m_cancelButton.setEnabled( true );
                    m_resetButton.setEnabled( true );
                    // Success simply closes the dialog; no confirmation is shown.
                    getDialog().dismiss();
                }
            } );
        }
    }

    /**
     * Filters the same way as didProcessDataModel, but keeps the dialog open with input re-enabled
     * and the error text shown, so the user can retry or cancel.
     */
    @Override
    public void requestFailed( ActionRequest p_actionRequest ) {
        if ( !m_resettingCounters ) {
            return;
        }
        if ( !p_actionRequest.getRequestedAction().equals( ActionRequest.RequestedAction.SEND_DATA ) ) {
            return;
        }
        BoilerData l_data = (BoilerData) p_actionRequest.getRequestParams().get( "data.to.send" );
        if ( !l_data.getDataIdentifier().equals( "counter" ) ) {
            return;
        }
        Activity l_activity = getActivity();
        if ( l_activity != null ) {
            l_activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    m_resettingCounters = false;
                    m_errorOccured = true;
                    m_coverView.setVisibility( View.GONE );
                    m_indicatorView.setVisibility( View.GONE );
                    m_errorText.setVisibility( View.VISIBLE );
                    m_cancelButton.setEnabled( true );
                    m_resetButton.setEnabled( true );
                }
            } );
        }
    }

    @Override
    public void connectionHasSucceeded() {
    }

    /**
     * Unlike the request callbacks, this checks no request type or identifier: any connection
     * failure during a pending reset counts as a failed reset.
     */
    @Override
    public void connectionHasFailed( ConnectionState p_connectionState ) {
        if ( !m_resettingCounters ) {
            return;
        }
        Activity l_activity = getActivity();
        if ( l_activity != null ) {
            l_activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    m_resettingCounters = false;
                    m_errorOccured = true;
                    m_coverView.setVisibility( View.GONE );
                    m_indicatorView.setVisibility( View.GONE );
                    m_errorText.setVisibility( View.VISIBLE );
                    m_cancelButton.setEnabled( true );
                    m_resetButton.setEnabled( true );
                }
            } );
        }
    }

}
