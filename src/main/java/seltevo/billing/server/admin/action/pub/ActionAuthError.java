/*
 * Prepares request attributes for the error page after a failed authentication, formatting an
 * optional lock time and computing the whole seconds left until it ends.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.server.ActionBase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActionAuthError extends ActionBase
{
	@Override
	public void doAction() throws Exception
	{
		Date lockTime = (Date)request.getAttribute( "lockTime" );
		
		if ( lockTime != null )
		{
			SimpleDateFormat sdf = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );
			request.setAttribute( "lockTime", sdf.format( lockTime ) );
			// This value becomes negative once the lock time has passed.
			request.setAttribute( "lockSeconds", String.valueOf( (lockTime.getTime() - new Date().getTime() ) / 1000L ) );
		}
		
		request.setAttribute( "jspPage", "error.jsp" );
		request.setAttribute( "status", "error" );
		request.setAttribute( "errorId", (String)request.getAttribute( "error" ) );
		request.setAttribute( "userName", (String)request.getAttribute( "userName" ) );
	}
}
