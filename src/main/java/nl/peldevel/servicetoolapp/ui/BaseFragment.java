/*
 * Abstract fragment base holding a title, a position and a shared default limit, and requiring
 * each subclass to supply a menu key.
 */
package nl.peldevel.servicetoolapp.ui;

import android.app.Fragment;

public abstract class BaseFragment extends Fragment {

    protected static final Double defaultLimit = 13.0;
    protected String title;
    /**
     * Stays 0 until setPosition is called.
     */
    private int position;

    public int getPosition() {
        return this.position;
    }

    public String getTitle() {
        return this.title;
    }

    public abstract String getMenuKey();

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
