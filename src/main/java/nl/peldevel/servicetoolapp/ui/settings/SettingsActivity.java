/*
 * Builds the settings screen and keeps its texts in the current language. onCreate gets the
 * LanguageManager that MainApplication shares, sets up the action bar and the three buttons, fills
 * their texts through showTexts, sends every button click to the single onClick, and registers the
 * activity as a language listener. onStart marks the activity as the application's current one
 * each time it becomes visible. The up control, drawn as an accept icon, closes the screen.
 * onDestroy unregisters the listener before the activity goes away.
 */
package nl.peldevel.servicetoolapp.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.language.LanguageChangeListener;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * Settings screen: opens the language, country and login dialogs. A language change shows its
 * texts again, in the new language.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, LanguageChangeListener {

    /**
     * Comes from MainApplication in onCreate. The same instance supplies every visible text and
     * holds the listener registration, so onDestroy must unregister from this same object.
     */
    private LanguageManager translator;
    private Button languageButton;
    private Button countryButton;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // This must come before showTexts and before the listener registration, because both use
        // the field.
        translator = MainApplication.getInstance().getLanguageManager();

        // The code assumes the theme provides a support action bar; getSupportActionBar returns
        // null otherwise, and the calls below would then fail.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up arrow is swapped for an accept icon. Pressing it arrives as android.R.id.home in
        // onOptionsItemSelected.
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_accept);

        languageButton = findViewById(R.id.languageButton);
        countryButton = findViewById(R.id.countryButton);
        loginButton = findViewById(R.id.loginButton);
        // Runs only after all three findViewById calls, since showTexts writes straight into the
        // buttons.
        showTexts();
        languageButton.setOnClickListener(this);
        countryButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // Removed again in onDestroy, so a destroyed screen is never updated.
        translator.addLanguageListener(this);
    }

    /**
     * Looks up all four texts by key on every call and does not cache them. Calling it again after
     * a language change therefore shows the new language.
     */
    private void showTexts() {
        setTitle(translator.getText("1636"));
        languageButton.setText(translator.getText("5035"));
        countryButton.setText(translator.getText("5036"));
        loginButton.setText(translator.getText("1992"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so the activity becomes current again when the
        // user returns from another screen.
        MainApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters first, while the activity is still valid, so the manager cannot call into a
        // screen that is being torn down.
        translator.removeLanguageListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Compares view identity with the stored buttons. A click from any other view does
        // nothing.
        if (view == languageButton) {
            // The tag passed to the platform fragment manager lets the shown dialog be found again
            // by that name.
            new LanguageSelectDialog().show(getFragmentManager(), "LanguageSelectDialog");
        } else if (view == countryButton) {
            new CountrySelectDialog().show(getFragmentManager(), "CountrySelectDialog");
        } else if (view == loginButton) {
            new LoginDialog().show(getFragmentManager(), "LoginDialog");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Ends the screen without further checks and consumes the event, so the superclass
            // does not handle it as well.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * runOnUiThread runs showTexts at once when the call already comes on the main thread, and
     * posts it to the main thread otherwise, so the buttons are only touched from the UI thread.
     */
    @Override
    public void onLanguageChanged() {
        // The language dialog stays open until the content server has answered, so the texts are
        // shown again in place instead of recreating the screen under it.
        runOnUiThread(this::showTexts);
    }
}
