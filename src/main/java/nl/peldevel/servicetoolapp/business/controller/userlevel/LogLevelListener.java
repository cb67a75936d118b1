package nl.peldevel.servicetoolapp.business.controller.userlevel;

/**
 * Via deze listener kan worden gecommuniceerd dat de log level is gewijzigd.</BR>
 */
public interface LogLevelListener
{

	/**
	 * Indicatie dat de log level is gewijzigd.
	 */
	void onLogLevelChanged();
}
