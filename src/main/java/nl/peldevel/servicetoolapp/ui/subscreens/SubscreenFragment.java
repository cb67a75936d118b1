/*
 * Keeps the shared top status bar of each subscreen up to date: the state text, the sub-state
 * line, the connected device name, the battery gauge and the connection spinner, using colours and
 * texts from the subclass's branding and language parsers. Subclasses supply the views and parsers
 * through the abstract getters, call setupViews once the views exist, and wire their expand button
 * to expandButtonClicked. Connection, device-state and battery callbacks can arrive on any thread,
 * so each one posts its view work through Activity.runOnUiThread. While the fragment is started it
 * is the listener for the invalid-gateway and out-of-date-OBD controllers, and each of those
 * conditions shows a one-off help dialog.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.Controller;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayController;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayListener;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateController;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateListener;
import nl.peldevel.servicetoolapp.data.BatteryStatus;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.DeviceStateData;
import nl.peldevel.servicetoolapp.data.Subscreen;
import nl.peldevel.servicetoolapp.ui.ViewFragment;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public abstract class SubscreenFragment extends ViewFragment implements InvalidGatewayListener, ObdOutOfDateListener
{
    /**
     * Holds the most recently created help dialog so its OK button can hide it; each
     * showHelpDialog call replaces the reference.
     */
    private AlertDialog m_helpDialog;

    protected String m_type;
    protected Subscreen m_subscreenModel;
    /**
     * Tracks whether the top section is in its tall 80dp layout with the sub-status line shown
     * (true) or the 48dp layout (false); only expandButtonClicked flips it.
     */
    protected boolean m_statusExpanded = false;

    public void setSubscreenModel(Subscreen a_subscreenModel)
    {
        m_subscreenModel = a_subscreenModel;
    }

    public String getType()
    {
        return m_type;
    }

    public void setType(String a_type)
    {
        m_type = a_type;
    }

    @Override
    public void onStart()
    {
        // Listeners are registered before the pending-state checks below, so a condition raised
        // after this point reaches the fragment through the callback instead of this replay.
        super.onStart();

        InvalidGatewayController invalidGatewayController = MainApplication.getMainApplication().getInvalidGatewayController();
        ObdOutOfDateController obdOutOfDateController = MainApplication.getMainApplication().getObdOutOfDateController();

        invalidGatewayController.setInvalidGatewayListener(this);
        obdOutOfDateController.setObdOutOfDateListener(this);

        // Replays a condition raised while no listener was registered; the has-been-shown flag,
        // set inside invalidGatewayDetected, stops the dialog from appearing again on every
        // restart.
        if(invalidGatewayController.isGatewayInvalid() && !invalidGatewayController.hasGatewayInvalidBeenShown())
        {
            invalidGatewayDetected();
        }

        if(obdOutOfDateController.isObdConfigurationOutOfDate() && !obdOutOfDateController.hasObdOutOfDateBeenShown())
        {
            obdConfigurationIsOutOfDate();
        }
    }

    @Override
    public void onStop()
    {
        // Unregistering before super.onStop means controller callbacks no longer reach this
        // fragment once it stops, so no dialog is built for a page that is not visible.
        MainApplication.getMainApplication().getInvalidGatewayController().removeInvalidGatewayListener(this);
        MainApplication.getMainApplication().getObdOutOfDateController().removeObdOutOfDateListener(this);
        super.onStop();
    }

    /**
     * Puts the bar into its neutral branded look, then applies whatever device and battery data
     * the controller already holds. Subclasses should call it only once the abstract view getters
     * return real views.
     */
    protected void setupViews()
    {
        //Hide the battery indicators and the expand button
        getBatteryImage().setVisibility(View.INVISIBLE);
        getBatteryChargeImage().setVisibility(View.INVISIBLE);
        getBatteryChargeText().setVisibility(View.INVISIBLE);
        getStatusExpandButton().setVisibility(View.INVISIBLE);
        // Color.parseColor throws IllegalArgumentException if the branding colour string is not a
        // valid colour, so the branding keys used here must resolve to such strings.
        getBatteryChargeText().setTextColor(Color.parseColor(getBrandingParser().getColorString("titles")));

        //Set the secondary color (color bar)
        getColorBar().setBackgroundColor(Color.parseColor(getBrandingParser().getColorString("secondary")));

        //Set the primary color (topsection background)
        getTopSection().setBackgroundColor(Color.parseColor(getBrandingParser().getColorString("primary")));

        //Set the default normal status layout
        getStatusText().setTextColor(Color.parseColor(getBrandingParser().getColorString("titles")));
        getStatusText().setBackgroundResource(R.drawable.status_normal);

        getSubStatusText().setTextColor(Color.parseColor(getBrandingParser().getColorString("titles")));
        getSubStatusText().setBackgroundResource(R.drawable.status_normal);

        //If there are any updates, process them
        newDeviceState();
        newBatteryStatus();

        //Is a new invalid gateway detected?
        InvalidGatewayController controller = MainApplication.getMainApplication().getInvalidGatewayController();
        // Second check of the invalid-gateway flag, for screens where setupViews runs after
        // onStart; because invalidGatewayDetected marks the flag as shown first, the dialog can
        // appear at most once across both checks.
        if(controller.isGatewayInvalid() && !controller.hasGatewayInvalidBeenShown())
        {
            invalidGatewayDetected();
        }
    }

    /**
     * Toggles the top section between two heights. Dp values are turned into pixels by multiplying
     * by the screen density and adding 0.5 before the int cast, which rounds to the nearest pixel:
     * at density 1.5, 80dp gives 120.5 and so 120px, and 48dp gives 72.5 and so 72px.
     */
    protected void expandButtonClicked()
    {
        if(!isAdded() && getOwnActivity() == null)
        {
            return;
        }

        if(!m_statusExpanded)
        {
            m_statusExpanded = true;
            //Resize Top and show second status line
            ViewGroup.LayoutParams params = getTopSection().getLayoutParams();
            params.height = (int) ((80 * getOwnActivity().getApplicationContext().getResources().getDisplayMetrics().density) + 0.5f);
            getTopSection().setLayoutParams(params);
            // The sub-status line is shown only when it has text set; newDeviceState sets it to an
            // empty string when there is no sub-state and hides the expander in that case.
            if(getSubStatusText().getText() != null)
            {
                getSubStatusText().setVisibility(View.VISIBLE);
            }
            getStatusExpandButton().setBackgroundResource(R.drawable.arrow_up);
        }
        else
        {
            m_statusExpanded = false;

            //Resize Top and hide second status line
            ViewGroup.LayoutParams params = getTopSection().getLayoutParams();
            params.height = (int) ((48 * getOwnActivity().getApplicationContext().getResources().getDisplayMetrics().density) + 0.5f);
            getTopSection().setLayoutParams(params);
            getSubStatusText().setVisibility(View.INVISIBLE);
            getStatusExpandButton().setBackgroundResource(R.drawable.arrow_down);
        }
    }

    /**
     * Resets the bar for a successful connection: the status text, with a bracketed demo suffix in
     * demo mode, plus the selected device name, and the spinner hidden. It calls
     * getSelectedDevice().getName() without a null check, so a device must already be selected
     * when this runs.
     */
    public void connectionHasSucceeded()
    {
        if(getOwnActivity() == null)
        {
            return;
        }

        getOwnActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //Status message
                String statusMessage = getLanguageParser().textForId("1948");
                if(MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.DEMO_MODE))
                {
                    // Example: with status text S and demo-mode text D, the result is "S (D)".
                    statusMessage = String.format("%s (%s)", statusMessage, getLanguageParser().textForId("1985"));
                }
                getStatusText().setText(statusMessage);

                //Hide the connection indicator
                getConnectionInProgressIndicator().setVisibility(View.INVISIBLE);

                //Show the user what device is connected
                getConnectedDeviceText().setText(MainApplication.getMainApplication().getSelectedDeviceController().getSelectedDevice().getName());
                getConnectedDeviceText().setVisibility(View.VISIBLE);
                getConnectedDeviceText().setTextColor(Color.parseColor(getBrandingParser().getColorString("secondary")));
                // A selected TextView is what lets a marquee-ellipsized label scroll, so a long
                // device name can still be read in full.
                getConnectedDeviceText().setSelected(true);
            }
        });
    }

    /**
     * Shows why a connection attempt failed. A null state or a missing activity does nothing. The
     * message depends on the failure reason and, for NO_GATEWAY, on the current app mode; any
     * other reason leaves the message empty.
     */
    public void connectionHasFailed(final ConnectionState a_connectionState)
    {
        if(a_connectionState == null)
        {
            return;
        }

        if(getOwnActivity() == null)
        {
            return;
        }

        getOwnActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String statusMessage = "";
                // The spinner stays visible after a failure, which is taken as meaning a retry is
                // under way, except in suspended mode where the indicator is hidden.
                boolean hideIndicator = false;

                //Get the error message (or reason for the error) and display it to the user
                switch (a_connectionState.currentState())
                {
                    case NO_DEVICE:
                    case NO_VIEW_MODEL:
                    {
                        statusMessage = getLanguageParser().textForId("1977");
                        break;
                    }

                    case NO_GATEWAY:
                    {
                        // For NO_GATEWAY in a mode other than wifi, bluetooth or suspended, such
                        // as demo mode, no branch matches and the message stays empty.
                        if(MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.WIFI_MODE))
                        {
                            statusMessage = getLanguageParser().textForId("11538");
                        }
                        else if(MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.BLUETOOTH_MODE))
                        {
                            statusMessage = getLanguageParser().textForId("11537");
                        }
                        else if(MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.SUSPENDED_MODE))
                        {
                            statusMessage = getLanguageParser().textForId("1986");
                            hideIndicator = true;
                            // Redundant with the hideIndicator handling below, which hides the
                            // indicator again; either one alone is enough.
                            getConnectionInProgressIndicator().setVisibility(View.INVISIBLE);
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                if(MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.DEMO_MODE))
                {
                    // Also runs when the message is still empty, which then shows just a space and
                    // the bracketed demo text.
                    statusMessage = String.format("%s (%s)", statusMessage, getLanguageParser().textForId("1985"));
                }

                getStatusText().setText(statusMessage);
                getConnectionInProgressIndicator().setVisibility(hideIndicator ? View.INVISIBLE : View.VISIBLE);

                //Hide the expander button
                getStatusExpandButton().setVisibility(View.INVISIBLE);
            }
        });
    }


    /**
     * Pulls the current device state from the controller and renders it. The state is read on the
     * calling thread and captured as final, so the UI thread shows that snapshot even if the
     * controller has moved on by the time the runnable runs. Returns quietly when there is no
     * activity or no controller yet.
     */
    public void newDeviceState()
    {
        if(getOwnActivity() == null)
        {
            return;
        }

        Controller controller = MainApplication.getMainApplication().getController();
        if(controller == null)
        {
            return;
        }
        final DeviceStateData deviceState = controller.getCurrentDeviceState();

        getOwnActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                //Set the primary status message
                if(deviceState.getDeviceState() != null && deviceState.getDeviceState().getDeviceState() != null)
                {
                    String statusMessage = deviceState.getDeviceState().getDeviceState().translateValue(getLanguageParser());

                    if(deviceState.getDeviceState().getDeviceError() != null)
                    {
                        // Any device error code is shown in brackets after the translated state,
                        // as in "state (error)".
                        statusMessage = String.format("%s (%s)", statusMessage, deviceState.getDeviceState().getDeviceError());
                    }

                    getStatusText().setText(statusMessage);

                    //Show the user what device is connected
                    getConnectedDeviceText().setText(MainApplication.getMainApplication().getSelectedDeviceController().getSelectedDevice().getName());
                    getConnectedDeviceText().setVisibility(View.VISIBLE);
                    getConnectedDeviceText().setTextColor(Color.parseColor(getBrandingParser().getColorString("secondary")));
                    getConnectedDeviceText().setSelected(true);
                }

                // A sub-state both fills the second line and shows the expander; without one the
                // line is cleared and the expander hidden, so the user cannot expand to an empty
                // line.
                if(deviceState.getDeviceSubState() != null)
                {
                    getSubStatusText().setText(deviceState.getDeviceSubState().translateValue(getLanguageParser()));
                    getStatusExpandButton().setVisibility(View.VISIBLE);
                }
                else
                {
                    getSubStatusText().setText("");
                    getStatusExpandButton().setVisibility(View.INVISIBLE);
                }

                //Set the error state
                if(deviceState.getDeviceErrorState() == null)
                {
                    getStatusText().setBackgroundResource(R.drawable.status_normal);
                    getSubStatusText().setBackgroundResource(R.drawable.status_normal);
                }
                else if(deviceState.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_WARNING))
                {
                    getStatusText().setBackgroundResource(R.drawable.status_warning);
                    getSubStatusText().setBackgroundResource(R.drawable.status_warning);
                }
                else if(deviceState.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_BLOCK))
                {
                    getStatusText().setBackgroundResource(R.drawable.status_block);
                    getSubStatusText().setBackgroundResource(R.drawable.status_block);
                }
                else if(deviceState.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_LOCK))
                {
                    getStatusText().setBackgroundResource(R.drawable.status_error);
                    getSubStatusText().setBackgroundResource(R.drawable.status_error);
                }
                else if(deviceState.getDeviceErrorState().equals(DeviceStateData.DeviceState.BOILERSTATE_NONE))
                {
                    getStatusText().setBackgroundResource(R.drawable.status_normal);
                    getSubStatusText().setBackgroundResource(R.drawable.status_normal);
                }
            }
        });
    }

    /**
     * Refreshes the battery gauge on the UI thread. The three battery views are hidden when there
     * is no controller or the level is still null, and otherwise show either the charging text or
     * the percentage, with a coloured bar sized to the level.
     */
    public void newBatteryStatus()
    {
        if(getOwnActivity() == null)
        {
            return;
        }

        getOwnActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The controller is read inside the runnable, not before posting as in
                // newDeviceState, so the gauge reflects the controller present when the UI thread
                // runs.
                Controller controller = MainApplication.getMainApplication().getController();

                if(controller == null)
                {
                    getBatteryImage().setVisibility(View.INVISIBLE);
                    getBatteryChargeImage().setVisibility(View.INVISIBLE);
                    getBatteryChargeText().setVisibility(View.INVISIBLE);
                }
                else
                {
                    BatteryStatus batteryStatus = controller.getCurrentBatteryStatus();

                    if(batteryStatus.getBatteryLevel() == null)
                    {
                        //It is not yet known what the battery state is
                        getBatteryImage().setVisibility(View.INVISIBLE);
                        getBatteryChargeImage().setVisibility(View.INVISIBLE);
                        getBatteryChargeText().setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        getBatteryImage().setVisibility(View.VISIBLE);
                        getBatteryChargeImage().setVisibility(View.VISIBLE);
                        getBatteryChargeText().setVisibility(View.VISIBLE);

                        if(batteryStatus.isBatteryCharging())
                        {
                            // While charging, the label shows a fixed text instead of the
                            // percentage, but the bar below is still sized from the reported
                            // level.
                            getBatteryChargeText().setText(getLanguageParser().textForId("1999"));
                            getBatteryImage().setImageResource(R.drawable.battery_charge);
                        }
                        else
                        {
                            // The level is printed as a whole number followed by a percent sign,
                            // so 57 gives "57%".
                            getBatteryChargeText().setText(String.format("%d%%", batteryStatus.getBatteryLevel()));
                            getBatteryImage().setImageResource(R.drawable.battery);
                        }

                        //Set the chargebar to the correct size and color
                        int batt_size = (int)((MAX_BATT_SIZE / 100.0) * batteryStatus.getBatteryLevel() * getOwnActivity().getResources().getDisplayMetrics().density);

                        ViewGroup.LayoutParams layout = getBatteryChargeImage().getLayoutParams();
                        layout.width = batt_size;

                        getBatteryChargeImage().setLayoutParams(layout);
                        // The threshold is inclusive: 20 gives the red bar and 21 the green bar.
                        if(batteryStatus.getBatteryLevel() <= 20)
                        {
                            getBatteryChargeImage().setImageResource(R.drawable.battery_redbar);
                        }
                        else
                        {
                            getBatteryChargeImage().setImageResource(R.drawable.battery_greenbar);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows a modal help message built from a language id. The id is shown as-is when the parser
     * has no text for it, so a missing translation still gives a readable dialog and not an empty
     * one.
     */
    protected void showHelpDialog(final String a_messageId)
    {
        if(getOwnActivity() == null)
        {
            return;
        }

        getOwnActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again inside the runnable because the fragment may have been detached
                // between posting and running, and building a dialog on a detached fragment's
                // activity would fail.
                if(!isAdded())
                {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                //Generate the help message, falling back to the id itself
                String messageString = getLanguageParser().textForId(a_messageId);
                if(messageString == null)
                {
                    messageString = a_messageId;
                }
                builder.setMessage(messageString);

                //Add the OK button
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(m_helpDialog != null && m_helpDialog.isShowing())
                        {
                            m_helpDialog.hide();
                        }
                    }
                });

                //Show the dialog
                m_helpDialog = builder.create();
                m_helpDialog.show();
            }
        });
    }

    /**
     * Marks the condition as shown before opening the dialog, so the checks in onStart and
     * setupViews do not show it a second time.
     */
    @Override
    public void invalidGatewayDetected()
    {
        MainApplication.getMainApplication().getInvalidGatewayController().gatewayInvalidHasBeenShown();
        showHelpDialog("5040");
    }

    @Override
    public void obdConfigurationIsOutOfDate()
    {
        // Same pattern as invalidGatewayDetected: the shown flag is set first, then the help
        // dialog is opened for this condition.
        MainApplication.getMainApplication().getObdOutOfDateController().obdOutOfDateHasBeenShown();
        showHelpDialog("5044");
    }

    //References to the UI elements, provided by the concrete subscreen
    protected abstract RelativeLayout getTopSection();
    protected abstract RelativeLayout getColorBar();
    protected abstract TextView getBatteryChargeText();
    protected abstract ImageView getBatteryImage();
    protected abstract ImageView getBatteryChargeImage();
    protected abstract TextView getStatusText();
    protected abstract TextView getConnectedDeviceText();
    protected abstract TextView getSubStatusText();
    protected abstract Button getStatusExpandButton();
    protected abstract ProgressBar getConnectionInProgressIndicator();

    //We need the language parser for our device
    protected abstract LanguageParser getLanguageParser();
    //We need the branding parser for this page
    protected abstract BrandingParser getBrandingParser();
    //We need the activity for this page
    protected abstract Activity getOwnActivity();

    /**
     * Lets callers ask the concrete subscreen to refresh its own content; the shared status bar
     * above is refreshed through its own update methods.
     */
    public abstract void reloadData();
}
