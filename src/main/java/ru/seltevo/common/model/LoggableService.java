/*
 * Web service method that returns log entries for a user and arbitrary parameters.
 */
package ru.seltevo.common.model;

import jakarta.jws.WebMethod;

import java.util.List;

public interface LoggableService
{
	@WebMethod
	List<LogEntry> logList( String user, Object... param ) throws Exception;
}
