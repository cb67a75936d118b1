/*
 * Tracks whether the gateway has been reported invalid, and whether that report has already been
 * shown, by registering itself with the Controller for connection status and message reports. A
 * new message report that flags an invalid gateway sets the invalid flag and notifies the
 * registered InvalidGatewayListener instances, unless gatewayInvalidHasBeenShown was already
 * called. A successful connection clears both flags. A failed connection clears them only if its
 * gateway firmware version is 28 or higher, so a later detection is reported again.
 */
package nl.peldevel.servicetoolapp.business.controller.invalidgateway;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.business.controller.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.business.controller.Controller;
import nl.peldevel.servicetoolapp.business.controller.MessageReportListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.MessageReport;

public class InvalidGatewayController implements ConnectionStatusListener, MessageReportListener
{
	/**
	 * A CopyOnWriteArrayList lets listeners be added or removed while a notification loop is
	 * iterating over it.
	 */
	private final List<InvalidGatewayListener> m_invalidGatewayListeners;

	private final Controller m_controller;

	private boolean m_gatewayIfInvalid;
	/**
	 * While true, further invalid-gateway reports neither set the invalid flag nor notify
	 * listeners.
	 */
	private boolean m_gatewayInvalidShown;

	public InvalidGatewayController(Controller controller)
	{
		m_invalidGatewayListeners = new CopyOnWriteArrayList<InvalidGatewayListener>();

		m_gatewayIfInvalid = false;
		m_gatewayInvalidShown = false;

		m_controller = controller;
		// The constructor registers this instance, so creating it is enough to start receiving
		// connection and report callbacks.
		m_controller.setConnectionStatusListener(this);
		m_controller.setMessageReportListener(this);
	}

	// Implementatie van ConnectionStatusListener
	@Override
	public void connectionHasSucceeded()
	{
		m_gatewayIfInvalid = false;
		m_gatewayInvalidShown = false;
	}

	// Implementatie van ConnectionStatusListener
	@Override
	public void connectionHasFailed(ConnectionState connectionState)
	{
		if (connectionState.getGatewayFirmwareVersion() != null)
		{
			int nGatewayFirmwareVersion = connectionState.getGatewayFirmwareVersion().intValue();
			// For example, a version of 27 leaves both flags as they were, while 28 resets them.
			if (nGatewayFirmwareVersion >= 28)
			{
				m_gatewayIfInvalid = false;
				m_gatewayInvalidShown = false;
			}
		}
	}

	// Implementatie van MessageReportListener
	@Override
	public void newMessageReport()
	{
		MessageReport messageReport = m_controller.getCurrentMessageReport();
		if (messageReport == null)
		{
			return;
		}

		// The current report is read from the controller and not passed in, so a null report means
		// there is nothing to evaluate.
		if (messageReport.isInvalidGatewayDetected() && !m_gatewayInvalidShown)
		{
			m_gatewayIfInvalid = true;
			for (InvalidGatewayListener invalidGatewayListener : m_invalidGatewayListeners)
			{
				invalidGatewayListener.invalidGatewayDetected();
			}
		}
	}

	public void gatewayInvalidHasBeenShown()
	{
		m_gatewayInvalidShown = true;
	}

	public boolean isGatewayInvalid()
	{
		return m_gatewayIfInvalid;
	}

	public boolean hasGatewayInvalidBeenShown()
	{
		return m_gatewayInvalidShown;
	}

	public void setInvalidGatewayListener(InvalidGatewayListener invalidGatewayListener)
	{
		m_invalidGatewayListeners.add(invalidGatewayListener);
	}

	public void removeInvalidGatewayListener(InvalidGatewayListener invalidGatewayListener)
	{
		m_invalidGatewayListeners.remove(invalidGatewayListener);
	}
}
