package nl.peldevel.servicetoolapp.business.controller.invalidgateway;

/**
 * Via deze listener wordt een andere controller of klasse op hoger niveau geinformeerd dat er een ongeldige gateway versie aan de hand is met de Gateway of OBD.<BR>
 * <BR>
 */
public interface InvalidGatewayListener
{
	/**
	 * De connectie controller heeft een ongeldige gateway gedetecteerd.<BR>
	 */
	void invalidGatewayDetected();
}
