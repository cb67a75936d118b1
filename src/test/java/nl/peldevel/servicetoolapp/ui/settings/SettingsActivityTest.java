/*
 * Exercises the settings screen through its dialogs. One test enters a wrong password in the login
 * dialog. It checks that the user level is unchanged and that the latest alert's title is the
 * language manager's text 1993. The other writes German texts into private app storage and points
 * the app at a local content server. It then picks German and then English from the language list,
 * confirms each choice and presses away alerts until the list closes. Afterwards the language
 * button must show text 5035 of the active language, and it matches the first English caption only
 * for English.
 */
package nl.peldevel.servicetoolapp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.access.events.ServiceSettings;
import nl.peldevel.servicetoolapp.content.UpdateListener;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp_android_peldevel.R;
import nl.peldevel.stubs.contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Runs every task queued on the main looper, so clicks and dialog changes take effect before
     * the test looks at them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wrongPasswordIsRefusedAndTheUserLevelStays() {
        ServiceSettings settings = MainApplication.getInstance().getServiceSettings();
        LanguageManager texts = MainApplication.getInstance().getLanguageManager();
        ServiceSettings.UserLevel before = settings.getUserLevel();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        activity.findViewById(R.id.loginButton).performClick();
        idle();
        // Found by the tag it was shown with; the idle call above is what lets the fragment attach
        // first.
        LoginDialog login = (LoginDialog) activity.getFragmentManager().findFragmentByTag("LoginDialog");
        ((EditText) login.getDialog().findViewById(R.id.passwordField)).setText("not the password");
        login.getDialog().findViewById(R.id.loginButton).performClick();
        idle();

        assertEquals(before, settings.getUserLevel());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Compared with the text for key 1993 in the current language, so the check holds
        // whichever language is active.
        assertEquals(texts.getText("1993"), shadowOf(alert).getTitle().toString());
    }

    @Test
    public void choosingAnotherLanguageChangesTheTextsShown() throws Exception {
        // The German UI texts as the content download installs them.
        Context context = MainApplication.getInstance();
        try (OutputStream out = context.openFileOutput("languages_de", Context.MODE_PRIVATE)) {
            // The relative path only resolves when the working directory is the project folder.
            out.write(Files.readAllBytes(Paths.get("stubs/content/www/language/de")));
        }
        ContentServer server = ContentServer.fromProject().start();
        MainApplication.getInstance().getServiceSettings().setEnvironment(
                new ServiceSettings.Environment("Local", server.getUrl(), "client.p12", false));
        // The content check the app runs shortly after its start has answered before the list
        // opens (any answer closes the list).
        List<String> answers = new CopyOnWriteArrayList<>();
        // Either an update or an idle signal counts as the answer to the start-up content check.
        MainApplication.getInstance().getServiceController().addUpdateListener(new UpdateListener() {
            public void recordUpdate() { answers.add("update"); }
            public void onIdle() { answers.add("idle"); }
        });
        // Waits at most five seconds and stops as soon as one answer is recorded; if none comes,
        // the test goes on without failing.
        for (long end = System.currentTimeMillis() + 5000; answers.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Caption before any change, kept as the English reference.
        String english = ((Button) controller.get().findViewById(R.id.languageButton)).getText().toString();

        // Deutsch, then English again: each time the list closes once the content server answered.
        for (String code : new String[]{"de", "en"}) {
            controller.get().findViewById(R.id.languageButton).performClick();
            idle();
            LanguageSelectDialog dialog = (LanguageSelectDialog) controller.get().getFragmentManager().findFragmentByTag("LanguageSelectDialog");
            ListView list = dialog.getDialog().findViewById(R.id.languagesList);
            // Clicks the item whose language code matches; if none matches, nothing is clicked and
            // the ten-second wait below runs out.
            for (int i = 0; i < list.getCount(); i++) {
                if (code.equals(((nl.peldevel.servicetoolapp.util.language.Language) list.getItemAtPosition(i)).getCode())) {
                    shadowOf(list).performItemClick(i);
                }
            }
            // Lets the confirmation alert appear; its positive button accepts the choice.
            idle();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The server answers before the screen is drawn again.
            Thread.sleep(1000);
            // Each language gets up to ten seconds for the list to close.
            long end = System.currentTimeMillis() + 10000;
            while (controller.get().getFragmentManager().findFragmentByTag("LanguageSelectDialog") != null) {
                idle();
                AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
                // Only a showing alert with a visible neutral button is pressed; other alerts are
                // left as they are while the loop keeps waiting.
                if (alert.isShowing() && alert.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE) {
                    alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                }
                assertTrue("language list still open", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
            String shown = ((Button) controller.get().findViewById(R.id.languageButton)).getText().toString();
            // Text 5035 is looked up in whichever language is active after the change.
            assertEquals(MainApplication.getInstance().getLanguageManager().getText("5035"), shown);
            // For example, after de the caption must differ from the English one, and after en it
            // must equal it again.
            assertEquals(code.equals("en"), english.equals(shown));
        }
        server.stop();
    }
}
