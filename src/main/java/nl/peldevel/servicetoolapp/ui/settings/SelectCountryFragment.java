/*
 * Lets the user pick a country from a list sorted by name, and asks for confirmation before
 * applying the choice. onCreateView sets up the dialog window, fetches the language and branding
 * parsers from MainApplication, colors the bar and title, and hands the sorted list to the inner
 * CountriesAdapter. onItemClick reads the tapped Country from that adapter and shows a
 * confirmation alert. The positive button passes its country code to
 * LanguageParser.setCurrentCountry, and either button closes both the alert and this fragment.
 * onItemClick relies on fields that only a full onCreateView run fills.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.language.Country;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public class SelectCountryFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private Activity m_activity;

    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;

    private LinearLayout m_colorBar;

    private TextView m_titleText;

    private ListView m_listView;
    private CountriesAdapter m_countriesAdapter;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_country, container);

        // When the fragment is not attached, the bare layout is returned and no fields are filled,
        // so the parsers and the adapter stay null.
        if(!isAdded()) {
            return rootView;
        }

        /* dialog */
        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // requestFeature has to run before the window's content is set, which is why the title is
        // removed here during view creation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        /* client */
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
        m_activity = getActivity();

        /* views */
        m_titleText = (TextView) rootView.findViewById(R.id.titleText);
        m_colorBar = (LinearLayout) rootView.findViewById(R.id.colorBar);
        m_listView = (ListView) rootView.findViewById(R.id.countriesList);

        // Color.parseColor throws IllegalArgumentException if the branding color string is not in
        // a format it accepts, such as "#RRGGBB".
        m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));
        m_titleText.setText(m_languageParser.textForId("5036"));

        // The application context serves both the adapter and the inflation of its rows.
        m_countriesAdapter = new CountriesAdapter(m_activity.getApplicationContext());
        m_listView.setAdapter(m_countriesAdapter);
        m_listView.setOnItemClickListener(this);
        m_listView.setSelector(R.drawable.selector);

        // Sorted alphabetically in country name
        List<Country> availableCountries = m_languageParser.getAvailableCountries();
        // Collections.sort reorders the parser's returned list in place. String.compareTo compares
        // UTF-16 values, so the order is case-sensitive: "Zambia" sorts before "argentina" because
        // 'Z' (90) is less than 'a' (97).
        Collections.sort(availableCountries, new Comparator<Country>() {
            @Override
            public int compare(Country country1, Country country2) {
                return country1.getCountryName().compareTo(country2.getCountryName());
            }
        });
        m_countriesAdapter.setAvailableCountries(availableCountries);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same sorted list the adapter shows, so the tapped row and the
        // chosen country match.
        final Country countryToSet = m_countriesAdapter.getItem(position);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(m_languageParser.textForId("2058"));
        adb.setMessage(m_languageParser.textForId("5038"));
        adb.setPositiveButton(m_languageParser.textForId("1003"), new DialogInterface.OnClickListener() {
            // Only this button changes the country; countryToSet is final so the listener can
            // capture it.
            public void onClick(DialogInterface dialog, int which) {
                /* We need to update country */
                m_languageParser.setCurrentCountry( countryToSet.getCountryCode() );

                // Cancelling the alert and then dismissing the fragment closes both dialogs at
                // once.
                dialog.cancel();
                SelectCountryFragment.this.dismiss();
            }
        });
        adb.setNegativeButton(m_languageParser.textForId("1004"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Declining changes nothing but still closes the selector, so a new choice needs
                // the fragment shown again.
                dialog.cancel();
                SelectCountryFragment.this.dismiss();
            }
        });

        adb.show();
    }

    /**
     * Serves rows directly from m_availableCountries, with getCount and getItem overridden so the
     * base adapter's own empty storage is never read.
     */
    private class CountriesAdapter extends ArrayAdapter<Country> {

        private List<Country> m_availableCountries = new ArrayList<Country>();

        public CountriesAdapter(Context context) {
            super(context, 0);
        }

        /**
         * Stores the reference it is given; no change notification is sent, and the list view
         * draws the rows after onCreateView returns.
         */
        public void setAvailableCountries(List<Country> availableCountries) {
            m_availableCountries = availableCountries;
        }

        @Override
        public int getCount() {
            return m_availableCountries.size();
        }

        @Override
        public Country getItem(int position) {
            // An out-of-range position throws IndexOutOfBoundsException from List.get; unlike the
            // drawer adapter, it doesn't return null.
            return m_availableCountries.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Country country = getItem(position);

            // A row is inflated only when the list has no recycled one to reuse; the text is set
            // on every call because a recycled row still shows an earlier country.
            if(convertView == null) {
                convertView = LayoutInflater.from(m_activity.getApplicationContext()).inflate(R.layout.country_list_item, parent, false);
            }

            TextView text = (TextView)convertView.findViewById(nl.peldevel.ble.R.id.text);
            text.setText(country.getCountryName());

            return convertView;
        }
    }
}
