/*
 * Callback interface that receives one picked date and time value.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import java.util.Date;

public interface DateTimePickedListener
{

    void dateTimePicked( Date dateTime );

}
