package nl.peldevel.servicetoolapp.business.controller.userlevel;

/**
 * Via deze listener kan worden gecommuniceerd dat de environment is gewijzigd.</BR>
 */
public interface EnvironmentChangedListener
{

	/**
	 * Indicatie dat de environment is gewijzigd.
	 */
	void environmentChanged();
}
