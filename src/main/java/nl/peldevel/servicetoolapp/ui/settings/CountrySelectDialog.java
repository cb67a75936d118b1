/*
 * Lists the available countries in a dialog fragment, sorted by name, and lets the user pick one
 * after a confirmation step. onCreateView gets the language manager, branding config and service
 * controller from MainApplication, registers the dialog as an update listener and fills the
 * private CountryAdapter. A confirmed pick passes the country code to the language manager and
 * covers the list with a progress view. The dialog then stays open until the controller calls
 * recordUpdate or onIdle, and both are moved onto the UI thread before any view is touched.
 * onDestroyView removes the listener again, so registration and removal bracket the view's life.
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
import nl.peldevel.servicetoolapp.util.language.Country;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.logging.Analytics;
import nl.peldevel.servicetoolapp_android_peldevel.R;

public class CountrySelectDialog extends DialogFragment implements AdapterView.OnItemClickListener, UpdateListener {

    /**********************************************************************************************
     * Fields
     *********************************************************************************************/

    private LanguageManager strings;
    private BrandingConfig themeSettings;
    /**
     * Kept so onDestroyView removes this listener from the same controller it was added to.
     */
    private ServiceController registry;

    /**
     * Set in onCreateView; the listener callbacks use it to reach the UI thread, and the adapter
     * uses its application context to inflate rows.
     */
    private Activity activity;
    private TextView titleText;
    private LinearLayout colorBar;
    private ListView countriesList;
    /**
     * Overlay that, once visible and clickable, keeps taps from reaching the list while a change
     * is in progress.
     */
    private RelativeLayout coverView;
    private ProgressBar indicatorView;
    private CountryAdapter adapter;

    /**********************************************************************************************
     * Listener implementation
     *********************************************************************************************/

    private void showSessionEndedDialog() {
        // The builder takes the hosting activity as its context, fetched at call time, because the
        // fragment itself is not a Context.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(strings.getText("20052"));
        builder.setNeutralButton(strings.getText("818"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                coverView.setVisibility(View.VISIBLE);
                indicatorView.setVisibility(View.VISIBLE);
                // Closes the alert first and then the country dialog through the outer instance,
                // since inside this listener "this" refers to the anonymous class.
                dialog.cancel();
                CountrySelectDialog.this.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Same closing path as the session-ended button but without an alert: the cover and spinner
     * are left visible and the dialog is dismissed.
     */
    private void hideCoverAndDismiss() {
        coverView.setVisibility(View.VISIBLE);
        indicatorView.setVisibility(View.VISIBLE);
        dismiss();
    }

    @Override
    public void recordUpdate() {
        // runOnUiThread runs the method at once when already on the UI thread and posts it
        // otherwise, so the views are only touched on the main thread whichever thread the
        // controller calls from.
        activity.runOnUiThread(this::hideCoverAndDismiss);
    }

    @Override
    public void onIdle() {
        // Same threading rule as recordUpdate; the alert has to be built and shown on the UI
        // thread.
        activity.runOnUiThread(this::showSessionEndedDialog);
    }

    /**********************************************************************************************
     * Lifecycle
     *********************************************************************************************/

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With a non-null container this two-argument inflate attaches the layout and returns the
        // container; with null it returns the layout root. The lookups below work in both cases.
        View result = inflater.inflate(R.layout.fragment_select_country, container);

        // A fragment not attached to an activity gets the bare layout back, with no fields set and
        // no listener registered.
        if (!isAdded()) {
            return result;
        }

        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // Android requires requestFeature before the window's content is set, which is why it runs
        // during view creation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Get references
        strings = MainApplication.getInstance().getLanguageManager();
        // Only used once, below, to color the bar; Color.parseColor throws
        // IllegalArgumentException if the returned hex string is not a valid color.
        themeSettings = MainApplication.getInstance().getBrandingConfig();
        registry = MainApplication.getInstance().getServiceController();
        // Registered after the early return, so a detached fragment never becomes a listener.
        registry.addUpdateListener(this);

        activity = getActivity();
        titleText = (TextView) result.findViewById(R.id.titleText);
        colorBar = (LinearLayout) result.findViewById(R.id.colorBar);
        countriesList = (ListView) result.findViewById(R.id.countriesList);
        coverView = (RelativeLayout) result.findViewById(R.id.coverView);
        indicatorView = (ProgressBar) result.findViewById(R.id.indicatorView);

        // Display content
        colorBar.setBackgroundColor(Color.parseColor(themeSettings.getHexColor("secondary")));
        titleText.setText(strings.getText("5036"));

        // The adapter gets the application context, not the activity.
        adapter = new CountryAdapter(activity.getApplicationContext());

        countriesList.setAdapter(adapter);
        countriesList.setOnItemClickListener(this);
        countriesList.setSelector(R.drawable.selector);

        List<Country> countries = strings.getCountries();

        // Sorts the returned list in place with String.compareTo, which is case-sensitive:
        // "Zambia" lands before "algeria" because uppercase letters come before lowercase ones.
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country lhs, Country rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        // The adapter keeps this list object itself; getCount and getItem read from it directly.
        adapter.setItems(countries);

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the controller from calling recordUpdate or onIdle on a dialog whose views have
        // been torn down.
        registry.removeUpdateListener(this);
    }

    /**********************************************************************************************
     * Item selection
     *********************************************************************************************/

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Connectivity is checked on each tap, not when the dialog opened, so every tap leads
        // either to the confirmation or to the no-network alert.
        if (MainApplication.getInstance().isAnyNetworkConnected()) {
            // Resolved now and captured as final so the positive-button listener still has the
            // chosen country when it runs.
            final Country country = adapter.getItem(position);

            builder.setTitle(strings.getText("2058"));
            builder.setMessage(strings.getText("5038"));
            builder.setPositiveButton(strings.getText("1003"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    // Nothing in this branch closes the dialog; it waits behind the cover for the
                    // controller's recordUpdate or onIdle.
                    strings.setCountry(country.getCode());

                    coverView.setVisibility(View.VISIBLE);
                    // Making the cover clickable lets it take touches instead of passing them to
                    // the list rows beneath.
                    coverView.setClickable(true);
                    indicatorView.setVisibility(View.VISIBLE);

                    // Blocks back-press and outside-tap dismissal while the change is pending, so
                    // only the controller callbacks end the dialog.
                    CountrySelectDialog.this.setCancelable(false);
                }
            });
            builder.setNegativeButton(strings.getText("1004"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    // Declining closes both the alert and the country dialog, so the user does not
                    // return to the list.
                    dialog.cancel();
                    CountrySelectDialog.this.dismiss();
                }
            });
        } else {
            builder.setTitle(strings.getText("20050"));
            builder.setMessage(strings.getText("20051"));
            builder.setNeutralButton(strings.getText("818"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    // Without a network the pick cannot go ahead, so the alert and the country
                    // dialog are both closed.
                    dialog.cancel();
                    CountrySelectDialog.this.dismiss();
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

        // Logs "CountrySelectDialog" as the screen name each time the dialog resumes.
        Analytics.logScreenView(CountrySelectDialog.class.getSimpleName());
    }

    /**********************************************************************************************
     * Country adapter
     *********************************************************************************************/

    private class CountryAdapter extends ArrayAdapter<Country> {

        /**********************************************************************************************
         * Fields
         *********************************************************************************************/

        private List<Country> items = new ArrayList<Country>();

        /**********************************************************************************************
         * Construction
         *********************************************************************************************/

        public CountryAdapter(final Context context) {
            // Passes 0 as the layout resource. The base class never inflates it because getView is
            // overridden, and its own item store stays unused because getCount and getItem read
            // the items field.
            super(context, 0);
        }

        /**********************************************************************************************
         * Public
         *********************************************************************************************/

        @Override
        public Country getItem(final int position) {
            // A position outside the current list throws IndexOutOfBoundsException.
            return items.get(position);
        }

        /**
         * Stores the given list itself, so later changes to that list show up in the adapter.
         */
        public void setItems(List<Country> items) {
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
            Country country = getItem(position);
            // ListView passes back a recycled row when it has one; a new row is inflated only when
            // it is null.
            View listItem = convertView;

            if (listItem == null) {
                // attachToRoot is false because ListView adds the row itself; the parent is passed
                // only so the row's layout params are resolved.
                listItem = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.country_list_item, parent, false);
            }

            TextView countryText = (TextView) listItem.findViewById(R.id.text);
            countryText.setText(country.getName());

            return listItem;
        }
    }
}
