/*
 * Records contract login attempts for the selfcare web service and forwards web login
 * notifications to the event processor. Each login call works through a LogonManager bound to the
 * service's connection. It first trims the contract's login logs if its last recorded login is
 * more than a day old, then updates the last-login row, then saves a success or failure entry. The
 * trim limits come from setup.
 */
package ru.seltevo.bgbilling.kernel.contract.selfcare.server.service;

import seltevo.billing.server.contract.logon.ContractLogonLast;
import seltevo.billing.server.contract.logon.LogonManager;
import seltevo.billing.server.util.Config;

import jakarta.jws.WebService;

import java.util.Collections;

import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.selfcare.common.service.ContractLoginService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractWebLoginEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.MapHolder;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.selfcare.common.service.ContractLoginService")
public class ContractLoginServiceImpl
	extends AbstractService
	implements ContractLoginService
{

	/**
	 * Trim limits are read from the global setup, not from the module setup, and 100 is the
	 * default passed to getInt for both keys.
	 */
	static class Conf extends Config
	{
		final int	logonLogRecord;
		final int	logonLogPeriod;

		public Conf( int moduleId, ParameterMap moduleSetup, Setup setup )
		{
			super( moduleId, moduleSetup, setup );

			logonLogRecord 	= setup.getInt( "logon.log.record", 100 );
			logonLogPeriod 	= setup.getInt( "logon.log.period", 100 );
		}
	}

	@Override
	public void contractLoginLogAdd( int contractId, boolean success, String remoteAddress, String sessionId, String user, String type, String data )
		throws Exception
	{
		LogonManager lm = new LogonManager( getConnection() );

		ContractLogonLast lonLast = lm.getContractLogonLast( contractId );
		// Trimming runs only when a last-login record exists and is older than 24 h (24 * 3600 *
		// 1000 = 86,400,000 ms). A contract with no record skips it.
		if( lonLast != null && lonLast.getDateTime().getTime() < System.currentTimeMillis() - 24 * 3600 * 1000 )
		{
			// Config is read for module 0, and both values are passed as the limits to the OK-log
			// and error-log clear calls.
			Conf conf = getSetup().getConfig( 0, Conf.class );
			int logonLogRecord 	= conf.logonLogRecord;
			int logonLogPeriod 	= conf.logonLogPeriod;

			lm.clearLogonOkLog( contractId, logonLogRecord, logonLogPeriod );
			lm.clearLogonErrorLog( contractId, logonLogRecord, logonLogPeriod );
		}

		// The last-login row is updated before the log entry is saved. It gets -1 for a successful
		// login and 1 for a failed one.
		lm.updateContractLogonLast( contractId, success?-1:1, remoteAddress );

		// Success entries keep the session id and type. Failure entries keep the username and data
		// instead.
		if( success )
			lm.saveLogonOk( contractId, remoteAddress, sessionId, type );
		else
			lm.saveLogonError( contractId, remoteAddress, user, data );

	}

	@Override
	public void contractLoginEvent( int contractId, MapHolder<String, String> params )
			throws Exception
	{
		// A null holder or a null inner map becomes an empty map, so the event is built with a
		// parameter map even when no params arrive.
		EventProcessor.getInstance().request( new ContractWebLoginEvent( contractId, new ParameterMap.DefaultParameterMap(
				params != null && params.getMap() != null ? params.getMap() : Collections.emptyMap() ) ) );
	}
}
