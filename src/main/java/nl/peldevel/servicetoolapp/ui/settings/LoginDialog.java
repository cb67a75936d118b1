/*
 * Takes a password in a dialog fragment and reacts to what the service settings report back. The
 * login button passes the typed text to submitPassword, and results arrive through six listener
 * interfaces registered in onCreateView and removed in onDestroyView. Most callbacks post to the
 * UI thread, show an informational alert built on the activity and then dismiss this dialog.
 * loginPending links two of them: an environment change sets it, and the next user-level change
 * then only closes the dialog and clears it. An exported file is shared through a chooser and
 * deleted when that activity returns.
 */
package nl.peldevel.servicetoolapp.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.access.events.DebugModeListener;
import nl.peldevel.servicetoolapp.access.events.EnvironmentListener;
import nl.peldevel.servicetoolapp.access.events.ExportFeatureListener;
import nl.peldevel.servicetoolapp.access.events.ExportListener;
import nl.peldevel.servicetoolapp.access.events.LogLevelListener;
import nl.peldevel.servicetoolapp.access.events.UserLevelListener;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.files.FileUtils;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp_android_peldevel.R;

public class LoginDialog extends DialogFragment implements View.OnClickListener, UserLevelListener, EnvironmentListener, LogLevelListener, DebugModeListener, ExportFeatureListener, ExportListener {

    /**********************************************************************************************
     * Fields
     *********************************************************************************************/

    private LanguageManager strings;
    /**
     * Only read once, to color the bar in onCreateView.
     */
    private BrandingConfig themeSettings;
    /**
     * Holds the exported file from the start of the share until its result arrives; it is cleared
     * after deletion.
     */
    private File exportFile;

    private Activity activity;
    private TextView titleText;
    private LinearLayout colorBar;
    private EditText passwordField;
    private Button loginButton;

    /**
     * Set by onEnvironmentChanged, then read and cleared by the next onUserLevelChanged, which
     * skips the role alert because the environment alert was already shown.
     */
    private boolean loginPending = false;

    /**********************************************************************************************
     * Dialogs
     *********************************************************************************************/

    private void showRoleDialog(final String title) {
        // The whole body runs on the UI thread because it reads the settings, shows an alert and
        // dismisses this dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stays empty when the user level matches none of the five cases, so the message
                // then ends right after the colon.
                String role = "";
                switch (MainApplication.getInstance().getServiceSettings().getUserLevel()) {
                    case USER: role = strings.getText("1964"); break;
                    case SERVICE: role = strings.getText("1965"); break;
                    case EXPERT: role = strings.getText("11501"); break;
                    case MANUFACTURER: role = strings.getText("1966"); break;
                    case DEVELOPER: role = strings.getText("1837"); break;
                }

                // Built on the activity rather than this dialog, so the alert stays on screen
                // after the login dialog is dismissed below.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setCancelable(true);
                builder.setTitle(title);
                // Joins the translated label and the role as "%s: %s"; a label L and role R give
                // "L: R".
                builder.setMessage(String.format("%s: %s", strings.getText("1995"), role));
                builder.setNegativeButton(strings.getText("818"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();

                // Closes the login dialog right after the alert is shown; the alert remains
                // because it belongs to the activity.
                getDialog().dismiss();
            }
        });

    }

    /**
     * Posts the dismissal to the UI thread so listener callbacks can call it from whichever thread
     * they run on.
     */
    private void dismissDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialog().dismiss();
            }
        });
    }

    private void shareExport(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        // The authority is the app package name plus a fixed suffix; FileProvider throws
        // IllegalArgumentException if no provider with that authority is declared or the file lies
        // outside its configured paths.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".util.ContentFileProvider", file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share Export");
        intent.putExtra(Intent.EXTRA_TEXT, "Share Export");
        // Lets the chosen target read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, "Share Export");
        // Grants read and write access to the URI to each activity that resolves the chooser
        // intent, on top of the flag set on the intent.
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // onActivityResult checks for this same request code to recognise the share's return.
        startActivityForResult(chooser, 12412);
    }

    // Share result is here
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the share started in shareExport is handled; other request codes just go to the
        // base class.
        if (requestCode == 12412) {

            // Delete the shared export file
            if (exportFile != null) {
                // Deleted whatever resultCode the share returned; the field is then cleared, so a
                // later result with the same code finds nothing to delete.
                FileUtils.deleteRecursively(exportFile);
                exportFile = null;
            }

            // Close dialog
            dismissDialog();
        }
    }

    /**********************************************************************************************
     * Listener implementation
     *********************************************************************************************/

    @Override
    public void onUserLevelReset() {
        // After a reset the role alert shows the level the settings now report, under its own
        // title.
        showRoleDialog(strings.getText("1993"));
    }

    @Override
    public void onUserLevelChanged() {
        // A level change that follows an environment change only closes this dialog, since
        // onEnvironmentChanged already showed its own alert.
        if (loginPending) {
            dismissDialog();
            loginPending = false;
        } else {
            showRoleDialog(strings.getText("1991"));
        }
    }

    @Override
    public void onEnvironmentChanged() {
        // Set before the alert is posted, so the next onUserLevelChanged sees it even if it
        // arrives before the alert has been built.
        loginPending = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setCancelable(true);
                builder.setTitle(strings.getText("1991"));
                // Pairs a translated label with the name of the environment now held by the
                // settings.
                builder.setMessage(String.format("%s: %s", strings.getText("2061"), MainApplication.getInstance().getServiceSettings().getEnvironment().getName()));
                builder.setNegativeButton(strings.getText("818"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }

    @Override
    public void onLogLevelChanged(int logLevel) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // %d formats the int log level, so a level of 3 produces the label followed by ":
                // 3".
                new AlertDialog.Builder(activity)
                        .setCancelable(true)
                        .setTitle(strings.getText("1991"))
                        .setMessage(String.format("%s: %d", strings.getText("5058"), logLevel))
                        .setNegativeButton(strings.getText("818"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();

                // Alert first, then the login dialog is closed; the alert survives because it uses
                // the activity as its context.
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onDebugModeChanged(boolean debugEnabled) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same fixed message is shown whatever debugEnabled is, and then the login
                // dialog closes.
                new AlertDialog.Builder(activity)
                        .setCancelable(true)
                        .setTitle(strings.getText("20018"))
                        .setMessage(strings.getText("20019"))
                        .setNegativeButton(strings.getText("818"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();

                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onExportFeatureChanged(boolean available) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag picks the text key: one message when the export feature became
                // available and another when it did not.
                new AlertDialog.Builder(activity)
                        .setCancelable(true)
                        .setMessage(strings.getText(available ? "20039" : "20040"))
                        .setNegativeButton(strings.getText("818"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();

                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onExported(File filePath) {
        // Stored so onActivityResult can delete the file once the share chooser returns.
        exportFile = filePath;

        // Called directly on the callback's thread, unlike the other callbacks, which post their
        // work to the UI thread.
        shareExport(exportFile);
    }

    /**********************************************************************************************
     * Button implementation
     *********************************************************************************************/

    @Override
    public void onClick(View view) {
        // Pass the entered text to the controller
        MainApplication.getInstance().getServiceSettings().submitPassword(passwordField.getText().toString());
    }

    /**********************************************************************************************
     * Lifecycle
     *********************************************************************************************/

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With a non-null container this inflate attaches the layout and returns the container,
        // otherwise the layout root; the lookups below work in both cases.
        View result = inflater.inflate(R.layout.fragment_user_login, container);

        // A detached fragment returns the bare layout with no fields set and no listeners added.
        if (!isAdded()) {
            return result;
        }

        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // Android requires window features to be requested before the content is set, so this runs
        // during view creation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Get references
        strings = MainApplication.getInstance().getLanguageManager();
        themeSettings = MainApplication.getInstance().getBrandingConfig();

        // Every callback needs this activity, both to reach the UI thread and as the alerts'
        // context.
        activity = getActivity();
        titleText = (TextView) result.findViewById(R.id.titleText);
        colorBar = (LinearLayout) result.findViewById(R.id.colorBar);
        passwordField = (EditText) result.findViewById(R.id.passwordField);
        loginButton = (Button) result.findViewById(R.id.loginButton);

        // Display contents
        colorBar.setBackgroundColor(Color.parseColor(themeSettings.getHexColor("secondary")));
        titleText.setText(strings.getText("1992"));
        loginButton.setText(strings.getText("1989"));
        // The dialog handles the click itself and passes the field's text to the service settings.
        loginButton.setOnClickListener(this);

        // Add listeners
        MainApplication.getInstance().getServiceSettings().addUserLevelListener(this);
        // These listeners are added only after strings and activity are set, because every
        // callback uses them.
        MainApplication.getInstance().getServiceSettings().addEnvironmentListener(this);
        MainApplication.getInstance().getServiceSettings().addLogLevelListener(this);
        MainApplication.getInstance().getServiceSettings().addDebugModeListener(this);
        MainApplication.getInstance().getServiceSettings().addExportFeatureListener(this);
        MainApplication.getInstance().getServiceSettings().addExportListener(this);

        return result;
    }

    @Override
    public void onDestroyView() {
        // Remove listeners
        MainApplication.getInstance().getServiceSettings().removeUserLevelListener(this);
        // All six listeners added in onCreateView are removed before the base teardown, so no
        // callback reaches a dialog whose views are gone.
        MainApplication.getInstance().getServiceSettings().removeEnvironmentListener(this);
        MainApplication.getInstance().getServiceSettings().removeLogLevelListener(this);
        MainApplication.getInstance().getServiceSettings().removeDebugModeListener(this);
        MainApplication.getInstance().getServiceSettings().removeExportFeatureListener(this);
        MainApplication.getInstance().getServiceSettings().removeExportListener(this);

        super.onDestroyView();
    }

    /**********************************************************************************************
     * Analytics
     *********************************************************************************************/

    @Override
    public void onResume() {
        super.onResume();

        // Logs "LoginDialog" as the screen name on each resume.
        Analytics.logScreenView(LoginDialog.class.getSimpleName());
    }
}
