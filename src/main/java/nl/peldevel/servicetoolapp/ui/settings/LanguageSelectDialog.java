/*
 * Offers the available languages in a dialog fragment, sorted by their names, and lets the user
 * switch after confirming. During view creation it fetches the language manager, branding config
 * and service controller from MainApplication, subscribes to controller updates and hands the
 * sorted list to LanguageAdapter. After confirmation it passes the language code to the language
 * manager, shows a blocking cover with a spinner and makes the dialog non-cancelable. The
 * controller's recordUpdate or onIdle, run on the UI thread, then closes it. The update
 * subscription is dropped in onDestroyView.
 */
package nl.peldevel.servicetoolapp.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.content.ServiceController;
import nl.peldevel.servicetoolapp.content.UpdateListener;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.language.Language;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp_android_peldevel.R;

public class LanguageSelectDialog extends DialogFragment implements AdapterView.OnItemClickListener, UpdateListener {

    /**********************************************************************************************
     * Fields
     *********************************************************************************************/

    private LanguageManager strings;
    private BrandingConfig themeSettings;
    /**
     * The same controller instance is needed in onDestroyView to remove this listener.
     */
    private ServiceController registry;

    /**
     * Activity captured at view creation; callbacks use it for runOnUiThread, and the adapter
     * takes its application context when inflating rows.
     */
    private Activity activity;
    private TextView titleText;
    private LinearLayout colorBar;
    private ListView languagesList;
    /**
     * Covers the list while a language change is pending; it is also made clickable so taps stop
     * there.
     */
    private RelativeLayout coverView;
    private ProgressBar indicatorView;
    private LanguageAdapter adapter;

    /**********************************************************************************************
     * Listener implementation
     *********************************************************************************************/

    private void showSessionEndedDialog() {
        // AlertDialog.Builder needs a Context, so the hosting activity is used rather than the
        // fragment.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(strings.getText("20052"));
        builder.setNeutralButton(strings.getText("818"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                coverView.setVisibility(View.VISIBLE);
                indicatorView.setVisibility(View.VISIBLE);
                dialog.cancel();
                // Dismisses the language dialog through the outer instance reference, because
                // "this" inside the listener is the anonymous class.
                LanguageSelectDialog.this.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Leaves the cover and spinner visible and dismisses, like the session-ended button but
     * without an alert.
     */
    private void hideCoverAndDismiss() {
        coverView.setVisibility(View.VISIBLE);
        indicatorView.setVisibility(View.VISIBLE);
        dismiss();
    }

    @Override
    public void recordUpdate() {
        // runOnUiThread executes directly on the UI thread or posts there from any other thread,
        // so the view changes always happen on the main thread.
        activity.runOnUiThread(this::hideCoverAndDismiss);
    }

    @Override
    public void onIdle() {
        // The alert is built and shown through the UI thread for the same reason as recordUpdate.
        activity.runOnUiThread(this::showSessionEndedDialog);
    }

    /**********************************************************************************************
     * Lifecycle
     *********************************************************************************************/

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The two-argument inflate attaches to a non-null container and returns that container, or
        // returns the layout root when the container is null; the lookups below find the views
        // either way.
        View result = inflater.inflate(R.layout.fragment_select_language, container);

        // Without an activity the fragment returns the layout untouched: no fields are assigned
        // and nothing is subscribed.
        if (!isAdded()) {
            return result;
        }

        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // Window features must be requested before the content is set, so this call belongs here
        // during view creation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Get references
        strings = MainApplication.getInstance().getLanguageManager();
        // Read only for the color bar below; an invalid hex string from getHexColor makes
        // Color.parseColor throw IllegalArgumentException.
        themeSettings = MainApplication.getInstance().getBrandingConfig();
        registry = MainApplication.getInstance().getServiceController();
        // Subscribes only after the isAdded check, so a detached fragment is never registered.
        registry.addUpdateListener(this);

        activity = getActivity();
        titleText = (TextView) result.findViewById(R.id.titleText);
        colorBar = (LinearLayout) result.findViewById(R.id.colorBar);
        languagesList = (ListView) result.findViewById(R.id.languagesList);
        coverView = (RelativeLayout) result.findViewById(R.id.coverView);
        indicatorView = (ProgressBar) result.findViewById(R.id.indicatorView);

        // Display content
        colorBar.setBackgroundColor(Color.parseColor(themeSettings.getHexColor("secondary")));
        titleText.setText(strings.getText("5035"));

        // Rows are inflated with the application context rather than the activity.
        adapter = new LanguageAdapter(activity.getApplicationContext());

        languagesList.setAdapter(adapter);
        languagesList.setOnItemClickListener(this);
        languagesList.setSelector(R.drawable.selector);

        List<Language> languages = strings.getLanguages();

        // Orders the list in place by String.compareTo, which compares UTF-16 code units and is
        // case-sensitive: "Svenska" comes before "español" because 'S' sorts before 'e'.
        Collections.sort(languages, new Comparator<Language>() {
            @Override
            public int compare(Language lhs, Language rhs) {
                return lhs.getLanguageName().compareTo(rhs.getLanguageName());
            }
        });

        // The adapter holds this exact list; its count and items come straight from it.
        adapter.setItems(languages);

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribes so the controller no longer calls into a dialog whose views are gone.
        registry.removeUpdateListener(this);
    }

    /**********************************************************************************************
     * Item selection
     *********************************************************************************************/

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The network state is read on every tap, which decides between the confirmation and the
        // no-network alert.
        if (MainApplication.getInstance().isAnyNetworkConnected()) {
            // Captured as final so the confirm listener still refers to the language tapped when
            // the alert was built.
            final Language language = adapter.getItem(position);

            builder.setTitle(strings.getText("2058"));
            builder.setMessage(strings.getText("5037"));
            builder.setPositiveButton(strings.getText("1003"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    // The dialog is not closed here; it stays behind the cover until the
                    // controller reports through recordUpdate or onIdle.
                    strings.setLanguage(language.getCode());

                    coverView.setVisibility(View.VISIBLE);
                    // A clickable cover takes the touches that would otherwise reach the language
                    // rows.
                    coverView.setClickable(true);
                    indicatorView.setVisibility(View.VISIBLE);

                    // Back-press and outside taps can no longer close the dialog, so only the
                    // controller callbacks end it.
                    LanguageSelectDialog.this.setCancelable(false);
                }
            });
            builder.setNegativeButton(strings.getText("1004"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    // Cancelling the confirmation also closes the language dialog instead of
                    // returning to the list.
                    dialog.cancel();
                    LanguageSelectDialog.this.dismiss();
                }
            });
        } else {
            builder.setTitle(strings.getText("20050"));
            builder.setMessage(strings.getText("20051"));
            builder.setNeutralButton(strings.getText("818"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    // Without connectivity both the alert and the language dialog are closed.
                    dialog.cancel();
                    LanguageSelectDialog.this.dismiss();
                }
            });
        }

        builder.show();
    }

    /**********************************************************************************************
     * Analytics
     *********************************************************************************************/

    @Override
    public void onResume() {
        super.onResume();

        // Records "LanguageSelectDialog" as a screen view on every resume.
        Analytics.logScreenView(LanguageSelectDialog.class.getSimpleName());
    }

    /**********************************************************************************************
     * Language adapter
     *********************************************************************************************/

    private class LanguageAdapter extends ArrayAdapter<Language> {

        /**********************************************************************************************
         * Fields
         *********************************************************************************************/

        private List<Language> items = new ArrayList<Language>();

        /**********************************************************************************************
         * Construction
         *********************************************************************************************/

        public LanguageAdapter(final Context context) {
            // Resource 0 is never inflated by the base class because getView is overridden, and
            // the base item store stays empty since getCount and getItem use the items field.
            super(context, 0);
        }

        /**********************************************************************************************
         * Public
         *********************************************************************************************/

        @Override
        public Language getItem(final int position) {
            // Positions outside the current list throw IndexOutOfBoundsException.
            return items.get(position);
        }

        public void setItems(List<Language> items) {
            // Keeps a reference to the caller's list; changes made to it later are reflected in
            // the adapter.
            this.items = items;
        }

        /**********************************************************************************************
         * Overridden
         *********************************************************************************************/

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            Language language = getItem(position);
            // Reuses the recycled row from ListView when one is given, inflating a new one only
            // when it is null.
            View listItem = convertView;

            if (listItem == null) {
                // attachToRoot is false since ListView adds the row itself; the parent only
                // supplies layout params.
                listItem = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.language_list_item, parent, false);
            }

            TextView languageText = (TextView) listItem.findViewById(R.id.text);
            languageText.setText(language.getLanguageName());

            return listItem;
        }
    }
}
