/*
 * Base fragment holding a title, an integer location and an icon name that subclasses supply; the
 * accessors only store and return these values.
 */
package nl.peldevel.servicetoolapp.ui;

import android.app.Fragment;

public abstract class ViewFragment extends Fragment {

    protected static final Double MAX_BATT_SIZE = 13.0;
    protected String m_title;
    private int m_location;

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        this.m_title = title;
    }

    public int getLocation() {
        return m_location;
    }

    public abstract String getIcon();

    public void setLocation(int location) {
        this.m_location = location;
    }
}
