/*
 * A base item that calls its listener with the new enabled state on every setEnabled call, after
 * the base class has applied that state.
 */
package nl.peldevel.servicetoolapp.model;

public class NotifyingItem extends BaseItem
{
    private final OnChangeListener listener;

    public NotifyingItem(String identifier, String name, String unit, OnChangeListener listener)
    {
        super(identifier, name, unit);

        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        listener.onChanged(enabled);
    }

    public interface OnChangeListener
    {
        void onChanged(boolean enabled);
    }
}
