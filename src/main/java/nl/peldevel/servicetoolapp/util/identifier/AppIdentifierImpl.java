/*
 * Implements AppIdentifier by reading the Settings.Secure.ANDROID_ID value through the given
 * context's content resolver each time a token is requested.
 */
package nl.peldevel.servicetoolapp.util.identifier;

import android.content.Context;
import android.provider.Settings;

public class AppIdentifierImpl implements AppIdentifier {
    private final Context m_context;

    public AppIdentifierImpl(Context context) {
        m_context = context;
    }

    @Override
    public String getAppIdentifierToken() {
        // No caching: each call queries the secure setting again and returns whatever string it
        // holds.
        return Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
