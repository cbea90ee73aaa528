/*
 * Servlet that forwards every HTTP method to an HttpService proxy built for a configured class
 * name. init must run first, because it fetches the setup and creates the proxy that serviceImpl
 * uses. Each request runs inside its own ServerContext, which is pushed onto the thread context
 * and popped afterwards.
 */
package ru.seltevo.bgbilling.server.api;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.SerialUtils;
import ru.seltevo.common.worker.ThreadContext;

public class DynamicExecutor
		extends HttpServlet {
	private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( DynamicExecutor.class );

	private BGLogger logger;

	private final String className;
	private Setup setup;
	private HttpService httpService;

	/**
	 * className names the dynamic class behind the HttpService proxy; nothing is loaded until init
	 * runs.
	 */
	public DynamicExecutor (
			final String className) {
		logger = new BGLogger(this);
		this.className = className;
	}

	@Override
	public void init()
			throws ServletException {
		// Errors are logged rather than rethrown, so setup or httpService stays null if the step
		// assigning it failed.
		try {
			logger.getLogger().info( "Init " + className );
			setup = Setup.getSetup();

			httpService = DynamicClassManager.getInstance().newProxyInstance( HttpService.class, className );

		} catch (Exception ex) {
			logger.logError( ex );
		}
	}

	@Override
	protected void doGet( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException {
		serviceImpl( request, response );
	}

	@Override
	protected void doPost( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException {
		serviceImpl( request, response );
	}

	@Override
	protected void doHead( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException {
		serviceImpl( request, response );
	}

	@Override
	protected void doPut( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException {
		serviceImpl( request, response );
	}

	@Override
	protected void doDelete( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException {
		serviceImpl( request, response );
	}

	@Override
	protected void doOptions( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException {
		serviceImpl( request, response );
	}

	@Override
	protected void doTrace( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException {
		serviceImpl( request, response );
	}

	/**
	 * All do* overrides call this, so GET, POST, HEAD, PUT, DELETE, OPTIONS and TRACE reach the
	 * same service method.
	 */
	private void serviceImpl( HttpServletRequest request, HttpServletResponse response ) {
		final ServerContext ctx = new ServerContext( setup, 0, 0 );
		// push returns the previous context. pop in finally restores it even when service throws,
		// so later code on this thread sees the earlier context again.
		final ThreadContext parent = ThreadContext.push( ctx );
		try {
			httpService.service( request, response );
		} finally {
			ThreadContext.pop( ctx, parent );
		}
	}

}
