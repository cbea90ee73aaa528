/*
 * Resolves a client IP, preferring a configured request header and falling back to the
 * connection's remote address.
 */
package ru.seltevo.bgbilling.server.util;

import jakarta.servlet.http.HttpServletRequest;

public class ServletUtils
{
	public static String getIpFromHeader( HttpServletRequest request, Setup setup )
	{
		return getIpFromHeader( request, setup.get( "header.name.remote.addr", null ) );
	}

	public static String getIpFromHeader( HttpServletRequest request, String headerNameRemoteAddr )
	{
		String remoteAddr = null;
		if( headerNameRemoteAddr != null )
		{
			remoteAddr = request.getHeader( headerNameRemoteAddr );
		}
		// Covers both a null header name and a missing header.
		if( remoteAddr == null )
		{
			remoteAddr = request.getRemoteAddr();
		}
		return remoteAddr;
	}
}
