/*
 * Lets the user pick a language from a list sorted by name, and asks for confirmation before
 * applying the choice. onCreateView sets up the dialog window, fetches the language and branding
 * parsers from MainApplication, colors the bar and title, and hands the sorted list to the inner
 * LanguagesAdapter. A tap in onItemClick looks up the Language at that position and shows a
 * confirmation alert. Its positive button passes the language code to
 * LanguageParser.setCurrentLanguage, and both buttons close the alert and this fragment.
 * onItemClick depends on the fields onCreateView sets, so the view must have been fully created
 * first.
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
import nl.peldevel.servicetoolapp.util.language.Language;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public class SelectLanguageFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private Activity m_activity;

    private LanguageParser m_languageParser;
    private BrandingParser m_brandingParser;

    private LinearLayout m_colorBar;

    private TextView m_titleText;

    private ListView m_listView;
    private LanguagesAdapter m_languagesAdapter;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_language, container);

        // An unattached fragment gets the bare layout back with no fields set, so the parsers and
        // the adapter remain null.
        if(!isAdded()) {
            return rootView;
        }

        /* dialog */
        getDialog().getWindow().setTitleColor(Color.parseColor("#cc0000"));
        // Removing the title must happen before the window receives its content, which is why it
        // is requested during view creation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        /* client */
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();
        m_brandingParser = MainApplication.getMainApplication().getBrandingParser();
        m_activity = getActivity();

        /* views */
        m_titleText = (TextView) rootView.findViewById(R.id.titleText);
        m_colorBar = (LinearLayout) rootView.findViewById(R.id.colorBar);
        m_listView = (ListView) rootView.findViewById(R.id.languagesList);

        // An unparseable branding color string makes Color.parseColor throw
        // IllegalArgumentException.
        m_colorBar.setBackgroundColor(Color.parseColor(m_brandingParser.getColorString("secondary")));
        m_titleText.setText(m_languageParser.textForId("5035"));

        // Both the adapter and the row inflation in getView use the application context.
        m_languagesAdapter = new LanguagesAdapter(m_activity.getApplicationContext());
        m_listView.setAdapter(m_languagesAdapter);
        m_listView.setOnItemClickListener(this);
        m_listView.setSelector(R.drawable.selector);

        // Sorted alphabetically in language name
        List<Language> availableLanguages = m_languageParser.getAvailableLanguages();
        // The parser's list is sorted in place by String.compareTo, which is case-sensitive:
        // "Zulu" comes before "español" because 'Z' (90) is less than 'e' (101).
        Collections.sort(availableLanguages, new Comparator<Language>() {
            @Override
            public int compare(Language lang1, Language lang2) { return lang1.getLanguageName().compareTo(lang2.getLanguageName()); }
        });
        m_languagesAdapter.setAvailableLanguages(availableLanguages);

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same sorted list the adapter shows, so the tapped row and the
        // chosen language match.
        final Language languageToSet = m_languagesAdapter.getItem(position);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(m_languageParser.textForId("2058"));
        adb.setMessage(m_languageParser.textForId("5037"));
        adb.setPositiveButton(m_languageParser.textForId("1003"), new DialogInterface.OnClickListener() {
            // Only confirming updates the language; languageToSet is final so this listener can
            // capture it.
            public void onClick(DialogInterface dialog, int which) {
                /* We need to update language */
                m_languageParser.setCurrentLanguage( languageToSet.getLanguageCode() );

                // Cancelling the alert and then dismissing the fragment leaves neither dialog
                // open.
                dialog.cancel();
                SelectLanguageFragment.this.dismiss();
            }
        });
        adb.setNegativeButton(m_languageParser.textForId("1004"), new DialogInterface.OnClickListener() {
            // Declining leaves the language unchanged but still closes the selector.
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                SelectLanguageFragment.this.dismiss();
            }
        });

        adb.show();
    }

    /**
     * Backs the rows with m_availableLanguages, overriding getCount and getItem so the base
     * adapter's empty storage is bypassed.
     */
    private class LanguagesAdapter extends ArrayAdapter<Language> {

        private List<Language> m_availableLanguages = new ArrayList<Language>();

        public LanguagesAdapter(Context context) {
            super(context, 0);
        }

        /**
         * Keeps the reference it receives, so later changes to that list show up in the adapter;
         * no change notification is sent.
         */
        public void setAvailableLanguages(List<Language> availableLanguages) {
            m_availableLanguages = availableLanguages;
        }

        @Override
        public int getCount() {
            return m_availableLanguages.size();
        }

        @Override
        public Language getItem(int position) {
            // Positions outside the list make List.get throw IndexOutOfBoundsException.
            return m_availableLanguages.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Language language = getItem(position);

            // A new row is inflated only when no recycled one is offered; the name is written
            // every time because a reused row still holds an earlier language.
            if(convertView == null) {
                convertView = LayoutInflater.from(m_activity.getApplicationContext()).inflate(R.layout.language_list_item, parent, false);
            }

            TextView text = (TextView)convertView.findViewById(nl.peldevel.ble.R.id.text);
            text.setText(language.getLanguageName());

            return convertView;
        }
    }
}
