/*
 * Handles subscriber activation as a web service. Each method wraps the module id and the
 * request's parameter map in an activation event and sends it synchronously through the shared
 * event processor. A non-empty error on the returned event becomes a BGMessageException. On
 * success the forwarding variant returns the payment URL and the plain one returns the success
 * message.
 */
package ru.seltevo.bgbilling.kernel.wifi.server.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.wifi.common.event.WiFiActivateEvent;
import ru.seltevo.bgbilling.kernel.wifi.common.service.WiFiActivateService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.MapHolder;

/**
 * Реализация веб-сервиса по активации абонента
 *
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.wifi.common.service.WiFiActivateService")
public class WiFiActivateServiceImpl extends AbstractService implements WiFiActivateService
{
	@Override
	public String activateWithForward( int moduleId, MapHolder<String, String> params ) throws Exception
	{
		WiFiActivateEvent event = new WiFiActivateEvent( moduleId, params.getMap() );
		// The processor returns an event, and that result replaces the local one. The error, pay
		// URL and success message are all read from the returned instance, not from the event that
		// was sent.
		event = EventProcessor.getInstance().request( event );
		if( !Utils.isEmptyString( event.getError() ) )
			throw new BGMessageException( event.getError() );
		return event.getPayUrl();
	}
	@Override
	public String activate( int moduleId, MapHolder<String, String> params ) throws Exception
	{
		WiFiActivateEvent event = new WiFiActivateEvent( moduleId, params.getMap() );
		event = EventProcessor.getInstance().request( event );
		if( !Utils.isEmptyString( event.getError() ) )
			throw new BGMessageException( event.getError() );
		return event.getSuccessMessage();
	}
}
