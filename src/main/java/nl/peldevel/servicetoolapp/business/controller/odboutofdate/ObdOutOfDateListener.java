package nl.peldevel.servicetoolapp.business.controller.odboutofdate;

/**
 * Via deze listener wordt een andere controller of klasse op hoger niveau geinformeerd dat er een ongeldige obd versie aan de hand is met de OBD.<BR>
 * <BR>
 */
public interface ObdOutOfDateListener
{
	/**
	 * De connectie controller heeft een ongeldige obd versie gedetecteerd.<BR>
	 */
	void obdConfigurationIsOutOfDate();
}
