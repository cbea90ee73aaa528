/*
 * Runs the Wi-Fi portal's web pages. doPost routes by servlet path, and under /auth/activate it
 * routes by the "method" parameter. GET requests go through the same routing. Handlers share state
 * through servlet context attributes: the WiFiManager holds IpInfo entries keyed by client
 * address, and the WiFiAgent and the RADIUS and script helpers are also kept there. Results reach
 * the JSP pages as request attributes, mostly "error" and "message". When auth succeeds, the
 * subscriber's IP is registered with the manager, and after that show, statistics and logout find
 * the subscriber by address alone.
 */
package ru.seltevo.bgbilling.kernel.wifi.server.servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.wifi.GlobalConfig;
import ru.seltevo.bgbilling.kernel.wifi.WiFiAgent;
import ru.seltevo.bgbilling.kernel.wifi.WiFiManager;
import ru.seltevo.bgbilling.kernel.wifi.common.IpInfo;
import ru.seltevo.bgbilling.kernel.wifi.common.WiFiUtil;
import ru.seltevo.bgbilling.kernel.wifi.server.util.RadiusUtil;
import ru.seltevo.bgbilling.kernel.wifi.server.util.ScriptUtil;
import ru.seltevo.bgbilling.modules.inet.common.bean.enums.AccessCode;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.common.Utils;

public class WifiPortalServlet extends HttpServlet
{
	private Logger log = LogManager.getLogger();

	@Override
	protected void doGet( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse )
			throws ServletException, IOException
	{
		// GET is passed to doPost, so both verbs use the same routing and parameter handling.
		doPost( httpServletRequest, httpServletResponse );
	}

	@Override
	protected void doPost( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException
	{
		String servletPath = request.getServletPath();
		// A trailing ".do" is removed before matching, so "/auth.do" becomes "/auth" and "/auth"
		// stays as it is. A path that matches no branch below ends without this servlet writing
		// anything.
		servletPath = servletPath.replaceAll( "(.*)\\.do$", "$1" );

		if( "/show".equals( servletPath ) ) {
			show( request, response );
		} else if( "/auth".equals( servletPath ) ) {
			auth( request, response );
		} else if( "/password".equals( servletPath ) ) {
			password( request, response );
		} else if( "/statistics".equals( servletPath ) ) {
			statistics( request, response );
		} else if( "/logout".equals( servletPath ) ) {
			logout( request, response );
		} else if( "/auth/activate".equals( servletPath ) ) {
			// The "method" parameter picks the activation step. A missing or unknown value
			// forwards straight to the activation page.
			String methodName = request.getParameter( "method" );
			if( "activate".equals( methodName ) )
				activate( request, response );
			else if( "activateWithForward".equals( methodName ) )
				activateWithForward( request, response );
			else if( "remoteSuccess".equals( methodName ) )
				remoteSuccess( request, response );
			else if( "remoteFail".equals( methodName ) )
				remoteFail( request, response );
			else
				request.getRequestDispatcher( "/auth/activation.jsp" ).forward( request, response );
		}
	}

	/**
	 * Отображение результата авторизации абонента
	 *
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	void show( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException
	{
		GlobalConfig cfg = GlobalConfig.getGlobalConfig();
		// The client address is read through the header name set in the config, and the subscriber
		// is found by that address.
		String ip = ServletUtils.getIpFromHeader( request, cfg.getHeaderNameRemoteAddress() );

		// The login is null when the manager has no entry for this address, and it is passed to
		// getBalance as it is.
		String login = getUserLogin( ip );
		try {
			double balance = getBalance( login );
			request.setAttribute( "balance", balance );
		} catch( Exception ex ) {
			log.error( "error getBalance", ex );
			request.setAttribute( "balance", "0.00" );
		}
		request.setAttribute( "showStatistics", cfg.isShowStatistics() );
		request.getRequestDispatcher( "/access_ok.jsp" ).forward( request, response );
	}

	/**
	 * Авторизация абонента
	 *
	 * @param request
	 * @param response
	 */
	void auth( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException
	{
		String login = request.getParameter( "login" );
		String passwd = request.getParameter( "password" );

		GlobalConfig cfg = GlobalConfig.getGlobalConfig();
		// The realm is read only when realms are enabled; otherwise null is passed to the RADIUS
		// check.
		String realm = cfg.isUseRealm() ? request.getParameter( "realm" ) : null;
		String ip = ServletUtils.getIpFromHeader( request, cfg.getHeaderNameRemoteAddress() );
		// The presence of "submitted" tells a form post apart from the first display of the page;
		// its value is ignored.
		boolean submitted = (request.getParameter( "submitted" ) != null);
		WiFiManager manager = (WiFiManager) getServletContext().getAttribute( "manager" );
		// The || short-circuits. An address the manager already reports as alive is accepted
		// without checking credentials, and checkAuth, which queries RADIUS and registers the
		// address, runs only for other addresses. Without "submitted", the login page is shown in
		// every case.
		if( submitted && ( manager.isIpAlive( WiFiUtil.getIp( ip ), false ) || checkAuth( login, passwd, ip, realm, request ) ) ) {
			// When the session holds a non-empty "originalTarget", the browser is redirected
			// there; otherwise the request is forwarded to the portal root.
			String target = (String) request.getSession().getAttribute( "originalTarget" );
			if( !Utils.isEmptyString( target ) ) {
				response.sendRedirect( target );
			} else {
				request.getSession().removeAttribute( "originalTarget" );
				request.getRequestDispatcher( "/" ).forward( request, response );
			}
		} else {
			// This branch covers both the first display and a failed login. In the failed case,
			// checkAuth may already have set "error" on the request.
			request.setAttribute( "cardLink", cfg.getCardLink() );
			if( cfg.isUseRealm() )
				request.setAttribute( "realms", cfg.getRealms() );
			if( cfg.isRemindPassword() )
				request.setAttribute( "remindPassword", cfg.isRemindPassword() );
			if( !Utils.isEmptyString( cfg.getPortalHttpsUrl() ) )
				request.setAttribute( "securityLink", cfg.getPortalHttpsUrl() );

			// If both activation modes are enabled, plain activation wins. If neither is enabled,
			// no "activateOperation" attribute is set.
			if( cfg.isActivate() )
				request.setAttribute( "activateOperation", "activate" );
			else if( cfg.isActivateWithForward() )
				request.setAttribute( "activateOperation", "activateWithForward" );

			request.getRequestDispatcher( "/auth/login.jsp" ).forward( request, response );
		}
	}

	/**
	 * Напоминалка пароля и логина
	 * @param request
	 * @param response
	 */
	void password( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException
	{
		// Only the presence of "submit" matters. Without it the empty form is shown.
		boolean submit = (request.getParameter( "submit" ) != null);
		if( submit ) {
			String email = request.getParameter( "email" );
			String error = null;
			if( Utils.isEmptyString( email ) ) {
				error = "Вы забыли ввести e-mail";
				addError( request, error );
				request.getRequestDispatcher( "/auth/passwd.jsp" ).forward( request, response );
				return;
			} else if( !email.matches( "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$" ) ) {
				error = "Введен неверный адрес. Пожалуйста повторите набор";
				addError( request, error );
				request.getRequestDispatcher( "/auth/passwd.jsp" ).forward( request, response );
				return;
			}

			try {
				// sendPasswords returns null on success and otherwise returns text to show to the
				// user. An exception is logged and its toString() is shown instead.
				error = sendPasswords( email );
			} catch( Exception ex ) {
				log.error( "error sendPasswords", ex );
				error = ex.toString();
			}
			if( error != null ) {
				addError( request, error );
				request.getRequestDispatcher( "/auth/passwd.jsp" ).forward( request, response );
				return;
			}
			request.getRequestDispatcher( "/auth/passwd_send.jsp" ).forward( request, response );
		} else {
			request.getRequestDispatcher( "/auth/passwd.jsp" ).forward( request, response );
		}

	}

	/**
	 * Вывод веб страницы с статистикой использования интернета
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	void statistics( HttpServletRequest request, HttpServletResponse response )
			throws ServletException, IOException
	{
		GlobalConfig cfg = GlobalConfig.getGlobalConfig();
		String statUrl = cfg.getStatHttpUrl();
		String backUrl = cfg.getPortalHttpUrl();

		String ip = ServletUtils.getIpFromHeader( request, cfg.getHeaderNameRemoteAddress() );
		String login = getUserLogin( ip );
		String password = getUserPasswd( ip );

		// A request that came in over https switches both the statistics URL and the back URL to
		// their https versions.
		if( request.getRequestURL().toString().startsWith( "https" ) ) {
			statUrl = cfg.getStatHttpsUrl();
			backUrl = cfg.getPortalHttpsUrl();
		}

		// The values are joined as they are. For example, login "u1", password "p" and module 5
		// give "<statUrl>?user=u1&pswd=p&midAuth=5&backUrl=<portalUrl>".
		statUrl = statUrl + "?user=" + login + "&pswd=" + password + "&midAuth=" + cfg.getModuleId() + "&backUrl=" + backUrl;
		response.sendRedirect( statUrl );
	}

	/**
	 * Безопасный выход из авторизации абонента
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	void logout( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		GlobalConfig cfg = GlobalConfig.getGlobalConfig();
		String ip = ServletUtils.getIpFromHeader( request, cfg.getHeaderNameRemoteAddress() );

		// The address is removed from the manager before the session is invalidated. A failure in
		// kill is only printed, so the session is still invalidated and the root page is shown.
		sendWiFiKillSignal( ip );
		request.getSession().invalidate();
		request.getRequestDispatcher( "/" ).forward( request, response );
	}

	/**
	 * Активация абонента во внутреней программе
	 *
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	void activate( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		GlobalConfig cfg = GlobalConfig.getGlobalConfig();
		// The configured form fields are set on every path, so the form and the result page can
		// both render them.
		request.setAttribute( "parameters", cfg.getActivateParams() );

		// The hidden "activateOperation" field tells a submission apart from the first request.
		// When it is empty, the form is shown; when it is present, the agent is called.
		if( Utils.isEmptyString( request.getParameter( "activateOperation" ) ) ) {
			request.setAttribute( "activateOperation", "activate" );
			request.getRequestDispatcher( "/auth/activation.jsp" ).forward( request, response );
		} else {
			request.setAttribute( "activateOperation", "activate" );
			WiFiAgent agent = (WiFiAgent) getServletContext().getAttribute( "wifiAgent" );
			// Only fields named "param_..." reach the agent, with the prefix removed.
			Map<String, String> params = readParameterMap( request );
			String message = null;
			try {
				message = agent.activate( params );
			} catch( Exception ex ) {
				// On failure the form is shown again with the exception message as "error".
				request.setAttribute( "error", ex.getMessage() );
				request.getRequestDispatcher( "/auth/activation.jsp" ).forward( request, response );
				return;
			}

			request.setAttribute( "message", message );
			request.getRequestDispatcher( "/auth/activation_result.jsp" ).forward( request, response );
		}
	}

	/**
	 * Активация абонента через локальный метод и онлайн оплату
	 *
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	void activateWithForward( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		GlobalConfig cfg = GlobalConfig.getGlobalConfig();
		request.setAttribute( "parameters", cfg.getActivateParams() );

		if( Utils.isEmptyString( request.getParameter( "activateOperation" ) ) ) {
			request.setAttribute( "activateOperation", "activateWithForward" );
			request.getRequestDispatcher( "/auth/activation.jsp" ).forward( request, response );
		} else {
			request.setAttribute( "activateOperation", "activateWithForward" );
			WiFiAgent agent = (WiFiAgent) getServletContext().getAttribute( "wifiAgent" );
			Map<String, String> params = readParameterMap( request );
			String activeUrl = null;
			try {
				activeUrl = agent.activateWithForward( params );
			} catch( Exception ex ) {
				request.setAttribute( "error", ex.getMessage() );
				request.getRequestDispatcher( "/auth/activation.jsp" ).forward( request, response );
				return;
			}

			// A non-null URL sends the browser to that address. When it is null, the result page
			// is shown without any "message" attribute.
			if( activeUrl != null )
				response.sendRedirect( activeUrl );
			else
				request.getRequestDispatcher( "/auth/activation_result.jsp" ).forward( request, response );
		}
	}

	/**
	 * Результат активации через внешний метод в случаи успеха
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	void remoteSuccess( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// The text shown is copied unchanged from the "message" request parameter.
		request.setAttribute( "message", request.getParameter( "message" ) );
		request.getRequestDispatcher( "/auth/activation_result.jsp" ).forward( request, response );
	}

	/**
	 * Результат активации через внешний метод в случаи ошибки
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	void remoteFail( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		GlobalConfig cfg = GlobalConfig.getGlobalConfig();
		// The activation form is shown again with the configured fields, and the "error" request
		// parameter is displayed.
		request.setAttribute( "parameters", cfg.getActivateParams() );
		request.setAttribute( "error", request.getParameter( "error" ) );
		request.getRequestDispatcher( "/auth/activation.jsp" ).forward( request, response );
	}

	/**
	 * Поиск логина абонента которому соотвесвует указанный IP
	 * @param ip
	 * @return
	 */
	private String getUserLogin( String ip )
	{
		String result = null;
		WiFiManager manager = (WiFiManager) getServletContext().getAttribute( "manager" );
		// WiFiUtil.getIp produces the same key form that sendWiFiAddSignal and kill use, so this
		// lookup finds entries added after a login. An unknown address yields null.
		IpInfo info = manager.getIpHash().get( WiFiUtil.getIp( ip ) );
		if( info != null )
			result = info.getLogin();
		return result;
	}

	/**
	 * Поиск пароля абонента которому соотвесвует указанный IP
	 * @param ip
	 * @return
	 */
	private String getUserPasswd( String ip )
	{
		String result = null;
		WiFiManager manager = (WiFiManager) getServletContext().getAttribute( "manager" );
		// This reads the password that sendWiFiAddSignal stored at login; an unknown address
		// yields null.
		IpInfo info = manager.getIpHash().get( WiFiUtil.getIp( ip ) );
		if( info != null )
			result = info.getPasswd();
		return result;
	}

	/**
	 * Полчение баланса абонента по логину
	 * @param login
	 * @return
	 */
	private double getBalance( String login ) throws Exception
	{
		return( (WiFiAgent) getServletContext().getAttribute( "wifiAgent" ) ).getBalance( login );
	}

	/**
	 * Авторизация абонента
	 * @param login
	 * @param passwd
	 * @param ip
	 * @param realm
	 * @param request
	 * @return
	 */
	private boolean checkAuth( String login, String passwd, String ip, String realm, HttpServletRequest request )
	{
		RadiusUtil radiusUtil = (RadiusUtil) getServletContext().getAttribute( "radiusUtil" );
		boolean result = false;
		// If the login or password is empty, only the error is set and no RADIUS request is sent.
		if( Utils.isEmptyString( login ) || Utils.isEmptyString( passwd ) ) {
			String error = "Вы должны заполнить логин и пароль";
			request.setAttribute( "error", error );
		} else {
			try {
				String acctSessionId = ip + "_" + System.currentTimeMillis();
				RadiusPacket response = radiusUtil.authUser( login, passwd, ip, realm, acctSessionId );
				log.info( "checking authentication ({}, {})...", login, ip );
				// 2 - Access-Accept
				if( response != null && response.getCode() == 2 ) {
					log.info( "authentication accepted!" );
					// The address is registered before the script runs. An exception from either
					// step goes to the catch below, and the method then returns false.
					sendWiFiAddSignal( ip, login, passwd, acctSessionId );
					runScript( response, ip );
					result = true;
				} else {
					log.info( "authentication rejected!" );
					addAuthErrorToRequest( request, response );
				}
			} catch( Exception e ) {
				log.error( "error checkAuth", e );
				// Any failure shows the user a generic system error, and the details go only to
				// the log.
				request.setAttribute( "error", "Системная ошибка" );
			}
		}
		return result;
	}

	/**
	 * Запуск скрипта для информирования о положительном завершении авторизации абонента
	 * @param response
	 * @param ip
	 */
	private void runScript( RadiusPacket response, String ip )
	{
		GlobalConfig cfg = (GlobalConfig) getServletContext().getAttribute( "cfg" );
		List<Map<String, String>> authAttrs = cfg.getAuthAttrs();
		RadiusUtil radiusUtil = (RadiusUtil) getServletContext().getAttribute( "radiusUtil" );
		ScriptUtil scriptUtil = (ScriptUtil) getServletContext().getAttribute( "scriptUtil" );
		List<String> atrList = new ArrayList<String>();
		try {
			// Each configured attribute adds one string, in config order. The "integer" type uses
			// the int getter and "string" uses the string getter. Any other type leaves param
			// null.
			for( Map<String, String> map : authAttrs ) {
				Integer vendorCode = Integer.valueOf( map.get( "vendorCode" ) );
				Integer attrCode = Integer.valueOf( map.get( "attrCode" ) );
				String type = map.get( "type" );

				String param = null;
				if( type.equals( "integer" ) ) {
					Integer value = radiusUtil.getIntAtrrubuteValue( response, vendorCode, attrCode );
					if( value != null )
						param = value.toString();
				} else if( type.equals( "string" ) ) {
					param = radiusUtil.getStringAtrrubuteValue( response, vendorCode, attrCode );
				}
				// A missing value clears the list and throws, and the catch below handles it. For
				// example, with three attributes where the second has no value, the script runs
				// with an empty list rather than a partial one.
				if( param == null ) {
					atrList.clear();
					throw new RuntimeException( "Value for vendor code = " + vendorCode + " " + "and attribute code = " + attrCode + " is NULL!!" );
				}
				atrList.add( param );
			}
		} catch( Exception e ) {
			log.error( "error runScript", e );
		}
		// The start script runs whether or not the attributes were read without error.
		scriptUtil.runStartScript( ip, atrList );
	}

	/**
	 * Добавление в контейнер
	 * @param ip
	 * @param login
	 * @param passwd
	 * @param acctSessionId
	 * @throws IOException
	 */
	private void sendWiFiAddSignal( String ip, String login, String passwd, String acctSessionId ) throws IOException
	{
		WiFiManager manager = (WiFiManager) getServletContext().getAttribute( "manager" );
		// The entry's time is the current time in milliseconds. The password is stored so that
		// statistics can later build its URL from the address alone.
		IpInfo info = new IpInfo( WiFiUtil.getIp( ip ), new Date().getTime(), login, acctSessionId );
		info.setPasswd( passwd );
		manager.add( info );
	}

	/**
	 * Добавление ошибки авторизации абоненту
	 * @param request
	 * @param response
	 */
	private void addAuthErrorToRequest( HttpServletRequest request, RadiusPacket response )
	{
		// A null packet gets the generic contact-the-administrator message.
		if( response == null ) {
			request.setAttribute( "error", "Ошибка авторизации - обратитесь к администратору" );
		} else if( response.getCode() != 2 ) {
			String error = "";
			// 18 - Reply-Message
			int errorCode = Utils.parseInt( response.getStringAttribute( -1, 18, null ) );
			switch( AccessCode.getAccessCode( errorCode ) ){
				case INVALID_ACCOUNT:
					error = "Неверный логин";
					break;
				case INVALID_PIN:
					error = "Неверный пароль";
					break;
				case BALANCE_INSUFFICIENT:
					error = "У вас недостаточно средств на счету";
					break;
				case AUTH_DENY:
					error = "Доступ приостановлен";
					break;
				case SERVICE_CLOSED:
					error = "Статус сервиса - закрыт";
					break;
				default:
					error = "Ошибка авторизации - обратитесь к администратору [#" + errorCode + "]";
			}
			request.setAttribute( "error", error );
		}
	}

	/**
	 * Добавление ошибки
	 * @param request
	 * @param error
	 */
	private void addError( HttpServletRequest request, String error )
	{
		request.setAttribute( "error", error );
	}

	/**
	 * Послать пароль на email логин-пароль абонента
	 * @param email
	 * @return
	 * @throws Exception
	 */
	private String sendPasswords( String email ) throws Exception
	{
		WiFiAgent agent =( (WiFiAgent) getServletContext().getAttribute( "wifiAgent" ) );
		// The agent's return value is passed on unchanged; password() treats null as success.
		return agent.sendPasswords(email);
	}

	/**
	 * Послать сигнал на завершение сессии
	 * @param ip - ip адрес пользователя
	 */
	private void sendWiFiKillSignal( String ip )
	{
		WiFiManager manager = (WiFiManager) getServletContext().getAttribute( "manager" );
		try {
			// Any exception from kill is printed to standard error and not propagated.
			manager.kill( WiFiUtil.getIp( ip ) );
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/*
	 * Читаем параметры запроса и переводим их в Map
	 */
	protected Map<String, String> readParameterMap( HttpServletRequest request )
	{
		Map<String, String> result = new HashMap<String, String>();
		Map<String, String[]> pairs = request.getParameterMap();

		for( Map.Entry<String, String[]> entry : pairs.entrySet() ) {
			String key = entry.getKey();
			String[] values = entry.getValue();
			// Keys without the "param_" prefix and keys with no values are skipped. Only the first
			// value of each key is kept.
			if( key.startsWith( "param_" ) && values.length != 0 ) {
				// The name is everything after the first underscore, so "param_phone=123" gives
				// "phone" → "123" and "param_a_b" gives "a_b".
				String name = key.substring( key.indexOf( "_" ) + 1 );
				result.put( name, values[0] );
			}
		}
		return result;
	}
}
