/*
 * Shows a password dialog, passes the entered password to the user level controller, and reacts to
 * the controller's callbacks for login success, login failure, environment change and log level
 * change. onCreateView registers the fragment for all three listener kinds and onDestroyView
 * removes it again, so callbacks reach it only while its view exists. Each callback posts its UI
 * work through the activity's runOnUiThread, so it can be invoked off the main thread. A flag set
 * by environmentChanged makes the next loginSucceeded close the dialog quietly, because the
 * environment alert has already informed the user.
 */
package nl.peldevel.servicetoolapp.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.userlevel.EnvironmentChangedListener;
import nl.peldevel.servicetoolapp.business.controller.userlevel.LogLevelListener;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLoginListener;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public class UserLoginFragment extends DialogFragment implements View.OnClickListener, UserLoginListener, EnvironmentChangedListener, LogLevelListener
{
    //Members
    private LinearLayout m_colorBar;
    private TextView m_titleText;
    private EditText m_passwordField;
    private Button m_loginButton;
    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;
    /**
     * Captured in onCreateView; every callback posts through it, so callbacks rely on onCreateView
     * having run while the fragment was attached.
     */
    private Activity m_activity;
    /**
     * Set by environmentChanged and cleared by the first loginSucceeded after it, which then skips
     * its own alert.
     */
    private boolean m_environmentDidChange = false;

    //#region Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_user_login, container);

        // When the fragment is not attached, the bare view is returned before getDialog, the
        // parsers or the listeners are touched, so nothing gets registered and the fields stay
        // null.
        if( !isAdded() )
        {
            return view;
        }

        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // Android requires requestFeature before the window content is set. The title color above
        // has no visible effect once the title is removed.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //Init
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
        m_activity = getActivity();

        //Views
        m_titleText = view.findViewById(R.id.titleText);
        m_colorBar = view.findViewById(R.id.colorBar);
        m_passwordField = view.findViewById(R.id.passwordField);
        m_loginButton = view.findViewById(R.id.loginButton);

        //Apply
        m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));
        // Captions are looked up by text id in the language parser, so they follow the active
        // language.
        m_titleText.setText(m_languageParser.textForId("1992"));
        m_loginButton.setText(m_languageParser.textForId("1989"));
        m_loginButton.setOnClickListener(this);

        //Listeners
        MainApplication.getMainApplication().getUserLevelController().setUserLoginListener(this);
        MainApplication.getMainApplication().getUserLevelController().setEnvironmentChangedListener(this);
        MainApplication.getMainApplication().getUserLevelController().addLogLevelListener(this);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        //Remove listeners
        MainApplication.getMainApplication().getUserLevelController().removeUserLoginListener(this);
        MainApplication.getMainApplication().getUserLevelController().removeEnvironmentChangedListener(this);
        MainApplication.getMainApplication().getUserLevelController().removeLogLevelListener(this);

        super.onDestroyView();
    }
    //#endregion

    //#region   UserLoginFragment
    //Listeners
    @Override
    public void onClick(View v)
    {
        // Nothing is returned here; this fragment shows the outcome only from its
        // UserLoginListener and EnvironmentChangedListener methods.
        MainApplication.getMainApplication().getUserLevelController().newUserLevelPassword(m_passwordField.getText().toString());
    }


    //#endregion

    //#region   EnvironmentChangedListener
    @Override
    public void environmentChanged()
    {
        // Set on the calling thread before the alert is posted, so a loginSucceeded that follows
        // sees it even if the alert is not shown yet.
        m_environmentDidChange = true;
        m_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
                builder.setCancelable(true);
                builder.setTitle(m_languageParser.textForId("1991"));
                // The message pairs a localized label with the identifier of the controller's
                // current environment.
                builder.setMessage(String.format("%s: %s", m_languageParser.textForId("2061"), MainApplication.getMainApplication().getUserLevelController().getCurrentEnvironment().getIdentifier()));
                builder.setNegativeButton(m_languageParser.textForId("818"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                // This alert leaves the login dialog open; loginSucceeded closes it afterwards
                // through dismissWithoutAlert.
                builder.create().show();
            }
        });
    }
    //#endregion

    //#region   UserLoginListener
    @Override
    public void loginSucceeded()
    {
        // Only the first success after an environment change is silent; the flag is reset, so the
        // next success shows the level alert again.
        if( m_environmentDidChange )
        {
            dismissWithoutAlert();
            m_environmentDidChange = false;
        }
        else
        {
            dismissWithAlert(m_languageParser.textForId("1991"));
        }
    }

    @Override
    public void loginFailed()
    {
        // A failure also closes the login dialog, and the alert still reports whatever level the
        // controller currently holds.
        dismissWithAlert(m_languageParser.textForId("1993"));
    }
    //#endregion

    //OTHER
    private void dismissWithAlert(String title)
    {
        // On the UI thread, maps the controller's current user level to localized text, shows an
        // alert with the given title and that level, then closes the login dialog. For example,
        // EXPERT makes the message the label text followed by ": " and the text for id "11501".
        m_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String userLevel;
                switch( MainApplication.getMainApplication().getUserLevelController().getCurrentUserLevel() )
                {
                    case USER:
                    {
                        userLevel = m_languageParser.textForId("1964");
                        break;
                    }
                    case SERVICE:
                    {
                        userLevel = m_languageParser.textForId("1965");
                        break;
                    }
                    case EXPERT:
                    {
                        userLevel = m_languageParser.textForId("11501");
                        break;
                    }
                    case MANUFACTURER:
                    {
                        userLevel = m_languageParser.textForId("1966");
                        break;
                    }
                    case DEVELOPER:
                    {
                        userLevel = m_languageParser.textForId("1837");
                        break;
                    }
                    default:
                    {
                        // Any level without its own case gives an empty name, so the message ends
                        // in ": ".
                        userLevel = "";
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
                builder.setCancelable(true);
                builder.setTitle(title);
                builder.setMessage(String.format("%s: %s", m_languageParser.textForId("1995"), userLevel));
                builder.setNegativeButton(m_languageParser.textForId("818"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                // The alert is its own dialog on the activity, so it stays visible after the login
                // dialog closes.
                getDialog().dismiss();
            }
        });
    }

    /**
     * Closes the login dialog on the UI thread without an alert; used when the environment alert
     * has already been shown.
     */
    private void dismissWithoutAlert()
    {
        m_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onLogLevelChanged()
    {
        // Closes the login dialog after the alert whatever the environment flag holds, and leaves
        // that flag unchanged.
        m_activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(m_activity)
                        .setCancelable(true)
                        .setTitle(m_languageParser.textForId("1991"))
                        .setMessage(m_languageParser.textForId("5058"))
                        .setNegativeButton(m_languageParser.textForId("818"), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                getDialog().dismiss();
            }
        });
    }
}
