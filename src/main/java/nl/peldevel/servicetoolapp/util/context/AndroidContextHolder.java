/*
 * Wraps an Android Context as a ContextHolder and only keeps the reference.
 */
package nl.peldevel.servicetoolapp.util.context;

import android.content.Context;

public class AndroidContextHolder implements ContextHolder {
    private final Context context;

    public AndroidContextHolder(Context context) {
        this.context = context;
    }
}
