package nl.peldevel.servicetoolapp.business.controller.userlevel;

/**
 * Via deze listener kan worden gecommuniceerd dat de login is gelukt of niet is gelukt.</BR>
 */
public interface UserLoginListener
{

	/**
	 * Indicatie dat de login is gelukt.
	 */
	void loginSucceeded();
	/**
	 * Indicatie dat de login is gefaald.
	 */
	void loginFailed();
}
