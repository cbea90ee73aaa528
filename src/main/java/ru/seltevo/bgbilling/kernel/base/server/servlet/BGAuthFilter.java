package ru.seltevo.bgbilling.kernel.base.server.servlet;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.logon.ContractLogonLast;
import seltevo.billing.server.contract.logon.ContractLogonLockCache;
import seltevo.billing.server.contract.logon.LogonManager;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.annotation.WebInitParam;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.auth.AuthModes;
import ru.seltevo.bgbilling.kernel.auth.ModuleUser;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.CustomerDao;
import ru.seltevo.bgbilling.kernel.contract.function.server.PasswordManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractWebLoginEvent;
import ru.seltevo.bgbilling.kernel.pc.server.BGPCFilter;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Фильтр для проверки пользователя billing.
 */
@BGPCFilter
@WebFilter(
    urlPatterns = {"/webexecuter/*"},
    filterName = "BGAuthFilter",
    initParams = {@WebInitParam(name = "sort", value = "2")}
)
public class BGAuthFilter
    implements Filter
{
    private static Logger log = LogManager.getLogger();
    
    private Setup                     _setup;
    // Login page used as the redirect target when no credentials arrived; error() switches to the
    // authError page only for failed form logons.
    private String                    authPage = "/pubexecuter?module=admin&action=Login";
    // Also published as the servlet context attribute "logonLockCache" in init. checkLogonLock
    // returns a non-null Date while a login is locked.
    private ContractLogonLockCache    logonLockCache;
    private ServletContext            servletContext;
    // Filled and refreshed by AuthModes.loadConfig on every request, then used to map a login and
    // the optional midAuth parameter to a ModuleUser.
    private Map<Integer, List<Integer>> authModes = new HashMap<>();
    // When web.error.all is non-zero, attempts with an unknown login are also written to the logon
    // error log, with contract id -1.
    private boolean saveAllError = false;
    // Last value returned by AuthModes.loadConfig; it is passed back on the next request together
    // with authModes.
    private long               setupInitDate = 0;

    @Override
    public void init( FilterConfig filterConfig ) throws ServletException
    {
        _setup         = Setup.getSetup();
        logonLockCache = new ContractLogonLockCache();
        servletContext = filterConfig.getServletContext();

        servletContext.setAttribute( "logonLockCache", logonLockCache );
        saveAllError = _setup.getInt( "web.error.all", 0 ) != 0;

        log.debug( "init filter "+filterConfig.getFilterName() );
    }
    
    // Credentials taken from the request. A one-time password arrives alone, and name is filled
    // from it later by checkPasswordOnce.
    class User
    {
        public String name         = null;
        public String password     = null;
        public String passwordOnce = null;

        @Override
        public String toString()
        {
            // Masks both passwords with one asterisk per character so the debug log never shows
            // them; a null password gives an empty mask.
            return new StringBuilder()
                .append( "name=" ).append( name ).append( "; " )
                .append( "password=" ).append( "*".repeat( password != null ? password.length() : 0 ) ).append( "; " )
                .append( "passwordOnce=" ).append( "*".repeat( passwordOnce != null ? passwordOnce.length() : 0 ) )
                .toString();
        }
    }
    
    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain )
        throws IOException, ServletException
    {
        // Runs before anything reads authModes, so a changed configuration takes effect on this
        // very request.
        this.setupInitDate = AuthModes.loadConfig( _setup, this.setupInitDate, authModes );

        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpSession httpSession = httpRequest.getSession();

        // A non-null clientid means the session has already logged on. Such requests skip
        // authentication and go straight to the chain.
        Integer clid = (Integer)httpSession.getAttribute( "clientid" );
        
        log.trace( "clid={}", clid );

        // A contractId parameter naming a contract the session does not hold ends the session. The
        // request is then handled as a fresh logon on a new session.
        if( clid != null && !checkContractId( httpRequest ) ) {
            httpSession.invalidate();
            clid = null;
            httpSession = httpRequest.getSession();
        }

        if( clid == null )
        {
            HttpServletResponse httpResponse = (HttpServletResponse)response;
            User user = getLoginAndPassword( httpRequest );
            // Null means none of the three credential forms was present.
            if( user == null )
            {
                error( "userNull", httpRequest, httpResponse );
                return;
            }
            
            // For a one-time password this fills user.name from the stored contract title. If the
            // lookup yields nothing or throws, name stays null and the next check rejects the
            // request.
            checkPasswordOnce( user );

            if( log.isDebugEnabled() )
            {
                log.debug( "user = [{}]; midAuth={}", user.toString(), httpRequest.getParameter( "midAuth" ) );
            }

            if( user.name == null )
            {
                error( "userNameNull", httpRequest, httpResponse );
                return;
            }
            httpRequest.setAttribute( "user", user );
            httpRequest.setAttribute( "userName", user.name );
            
            // Checked before the login lookup, so a locked login is refused without consulting the
            // auth modes.
            Date lockTime = logonLockCache.checkLogonLock( user.name );
            if( lockTime != null )
            {
                httpRequest.setAttribute( "lockTime", lockTime );
                error( "accountLock", httpRequest, httpResponse );
                return;
            }

            ModuleUser moduleUser = AuthModes.findModuleUserUserByLogin( user.name, httpRequest.getParameter( "midAuth" ), authModes );

            if ( moduleUser == null )
            {
                if( saveAllError )
                {
                    saveContractLogonError( -1, ServletUtils.getIpFromHeader( httpRequest, _setup ), httpRequest );
                }
                error( "loginNotFound", httpRequest, httpResponse );
                return;
            }

            if( log.isDebugEnabled() )
            {
                log.debug( "moduleUser = [{}]", moduleUser.toString() );
            }
            
            int contractId = moduleUser.getContractId();
            
            // Called before the password check, keyed by contract and login, and the lock is
            // checked again right after, because this update can change the login's lock state.
            logonLockCache.updateLogonLock( contractId, user.name );
            
            lockTime = logonLockCache.checkLogonLock( user.name );
            if( lockTime != null )
            {
                httpRequest.setAttribute( "lockTime", lockTime );
                error( "accountLock", httpRequest, httpResponse );
                return;
            }

            String userPasswordDigest = Utils.getDigest( user.password, "utf-8" );
            String passwordType       = null;

            // passwordType records how the logon was accepted. "p" is a one-time password, already
            // consumed in checkPasswordOnce. "a" is a match with the web.admin.password digest.
            // "c" is the contract's own password, matched as plain text or as digest. Because of
            // this order, a one-time password is accepted with no further check.
            if( user.passwordOnce != null )
                passwordType = "p";
            else
            if( userPasswordDigest.equals( _setup.get( "web.admin.password", "" ) ) )
                passwordType = "a";
            else
            if( moduleUser.getPassword().equals( user.password ) ||  moduleUser.getPassword().equals( userPasswordDigest ) )
                passwordType = "c";

            String remoteAddr = ServletUtils.getIpFromHeader( httpRequest, _setup );

            // On a wrong password, status 1 is stored as the last logon and the attempt goes to
            // the error log. updateLogonLock is called once more, and the resulting lock time
            // (possibly null) is handed to the error response.
            if( passwordType == null )
            {
                updateContractLogonLast( contractId, 1, remoteAddr );
                saveContractLogonError( contractId, remoteAddr, httpRequest );
                logonLockCache.updateLogonLock( contractId, user.name );

                lockTime = logonLockCache.checkLogonLock( user.name );
                httpRequest.setAttribute( "lockTime", lockTime );
                error( "passwordInvalid", httpRequest, httpResponse );
                return;
            }

            // A false result means logon has already sent the error response.
            if ( !logon( contractId, httpRequest, httpResponse, httpSession, remoteAddr, passwordType ) )
            {
                return;
            }
            
            ThreadContext parentContext;
            ServerContext context;

            // The login event runs inside its own ServerContext pushed on the thread. A
            // BGException is only logged, so the logon still stands, and pop always restores the
            // parent context.
            context = new ServerContext( _setup, ConnectionSet.newInstance( _setup, false ), 0, 0 );
            parentContext = ThreadContext.push( context );
            try
            {
                EventProcessor.getInstance().request( new ContractWebLoginEvent( httpRequest, contractId ) );
                context.commit();
            }
            catch( BGException e )
            {
                log.error( e.getMessage(), e );
            }
            finally
            {
                ThreadContext.pop( context, parentContext );
            }

            // A URL saved by error() when an earlier request came without credentials. After logon
            // the browser is sent back there instead of continuing the chain, and the attribute is
            // removed so it is used once.
            String referer = (String) httpSession.getAttribute( "reference" );
            if ( referer != null )
            {
                httpResponse.sendRedirect( referer );
                httpSession.removeAttribute( "reference" );
                return;
            }
        }
        chain.doFilter( request, response );
    }
    
    // Loads the contract on a pooled slave connection and refuses the logon for a denied status or
    // a closed contract period. Otherwise it records the success and fills the session attributes
    // that checkContractId later reads.
    private boolean logon( int contractId, HttpServletRequest httpRequest, HttpServletResponse httpResponse,
        HttpSession httpSession, String remoteAddr, String passwordType ) throws IOException
    {
        Connection con = _setup.getDBSlaveConnectionFromPool();
        try
        {
            ContractManager cm = new ContractManager( con );
            Contract contract  = cm.getContractById( contractId );

            List<Integer> denyStatuses   = Utils.toIntegerList( _setup.get( "web.auth.deny.statuses", null ) );
            boolean       periodCloseFlag = _setup.getBoolean( "web.auth.deny.periodClose", false );

            boolean err;

            // err is assigned inside the condition so the error code can tell which test failed.
            // The period test runs only when the status is not denied and
            // web.auth.deny.periodClose is true; a contract dateTo before now then gives
            // denyClosedPeriod.
            if( (err = denyStatuses.contains( contract.getStatus() )) || (periodCloseFlag && TimeUtils.dateBefore( contract.getDateTo(), new Date() )) )
            {
                error( err ? "denyStatus" : "denyClosedPeriod", httpRequest, httpResponse );
                return false;
            }

            // сброс заблокированной учетной записи
            updateContractLogonLast( contractId, -1, remoteAddr );
            // The success record carries the session id and passwordType.
            saveContractLogonOk( contractId, remoteAddr, httpRequest.getSession().getId(), passwordType );
            
            httpSession.setAttribute( "clientid",         contractId );
            httpSession.setAttribute( "userName",         contract.getTitle() );
            httpSession.setAttribute( "contract_current", contract );

            // contract_general is the head of the group: the contract itself when it is
            // independent or a super contract, otherwise its super contract. contract_sublist
            // holds that head's subcontracts and is not set for an independent contract.
            if( contract.isIndepend() )
            {
                httpSession.setAttribute( "contract_general", contract );
            }
            else if( contract.isSuper() )
            {
                httpSession.setAttribute( "contract_general", contract );
                httpSession.setAttribute( "contract_sublist", cm.getSubContracts( contract.getId() ) );
            }
            else
            {
                httpSession.setAttribute( "contract_general", cm.getContractById( contract.getSuperId() ) );
                httpSession.setAttribute( "contract_sublist", cm.getSubContracts( contract.getSuperId() ) );
            }

            // Customer contracts are optional, so any failure here is only logged and the logon
            // goes on.
            try
            {
                CustomerDao customerDao = new CustomerDao( con );
                // All contracts linked to the same customer right now are stored as
                // customer_contracts, so checkContractId can switch to them.
                Optional<CustomerLink> optional = customerDao.getCustomerLink( contractId, LocalDateTime.now() );
                if( optional.isPresent() )
                {
                    List<Contract> list = new ArrayList<>();
                    customerDao.getCustomerContracts( optional.get().getCustomerId(), LocalDateTime.now() )
                        .forEach( customerContract -> list.add( cm.getContractById( customerContract.getContractId() ) ) );
                    httpSession.setAttribute( "customer_contracts", list );
                }
            }
            catch( Exception ex )
            {
                log.error( ex );
            }
        }
        catch( Exception ex )
        {
            // Any exception while loading the contract or filling the session ends in
            // loginNotFound.
            log.error( ex );
            error( "loginNotFound", httpRequest, httpResponse );
            return false;
        }
        finally
        {
            // Runs on every path, including the early return for denied contracts.
            ServerUtils.closeConnection( con );
        }

        return true;
    }
    
    // Lets a logged-on session switch contracts through the contractId parameter. A missing or
    // unparsable value, or one below 1, means no switch and passes. A match with contract_current
    // passes unchanged. A match with contract_general, contract_sublist or customer_contracts
    // becomes the new contract_current and clientid. Example: current 10, general 5; contractId=5
    // switches the session to 5, while contractId=99, held nowhere, returns false.
    private boolean checkContractId( HttpServletRequest request )
    {
        HttpSession session = request.getSession();
        int contractId = Utils.parseInt( request.getParameter( "contractId"), -1 );
        boolean result = contractId < 1;
        if( !result )
        {
            Contract contract = (Contract)session.getAttribute( "contract_current" );
            result = contract.getId() == contractId;
            if( !result )
            {
                contract = (Contract)session.getAttribute( "contract_general" );
                result = contract.getId() == contractId;
                if( !result )
                {
                    contract = checkContractInList( (List<?>)session.getAttribute( "contract_sublist" ), contractId );
                    result = contract != null;
                }
                if( !result )
                {
                    contract = checkContractInList( (List<?>)session.getAttribute( "customer_contracts" ), contractId );
                    result = contract != null;
                }
                if( result )
                {
                    session.setAttribute( "contract_current", contract );
                    session.setAttribute( "clientid", contract.getId() );
                }
            }
        }
        return result;
    }
    
    // Returns the first Contract with the given id, skipping non-Contract elements; a null list
    // gives null.
    private Contract checkContractInList( List<?> contracts, int contractId )
    {
        if( contracts != null )
        {
            for( Object object : contracts )
            {
                if( object instanceof Contract )
                {
                    Contract testContract = (Contract)object;
                    if( testContract.getId() == contractId )
                    {
                        return testContract;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void destroy()
    {
    }
    
    // Precedence: user plus pswd first, then userIp, then passwordOnce alone. For userIp the login
    // becomes the client IP taken from the headers and the password becomes the passwordless
    // marker; the userIp value itself is not used.
    private User getLoginAndPassword( HttpServletRequest request )
    {
        User user = null;
        String userName = request.getParameter( "user" );
        String userIp = request.getParameter( "userIp" );
        String userPassword = request.getParameter( "pswd" );
        String userPasswordOnce = request.getParameter( "passwordOnce" );
        if( userName != null && userPassword != null )
        {
            user = new User();
            user.name = userName;
            user.password = userPassword;
        }
        else if( userIp != null )
        {
            user = new User();
            user.name = ServletUtils.getIpFromHeader( request, _setup );
            user.password = AuthModes.passwordless();
        }
        else if( userPasswordOnce != null )
        {
            user = new User();
            user.passwordOnce = userPasswordOnce;
        }
        return user;
    }
    
    // Invalidates the session first, then picks the reply format from the ct or contentType
    // parameter, with jsp as the default.
    private void error( String error, HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if( log.isDebugEnabled() )
        {
            log.debug( "error: {}", error );
        }
        
        String page = authPage;
        request.setAttribute( "error", error );

        // пароль не верный или нет такого пользователя - уничтожение сессии
        Optional.ofNullable( request.getSession() ).ifPresent( e -> e.invalidate() );

        //найдем типа возвращаемых данных
        String ct = request.getParameter( "ct");
        if( ct == null )
        {
            ct = request.getParameter( "contentType" );
        }

        // по умолчанию старый формат - jsp формат -
        if( ct == null )
        {
            ct = "jsp";
        }

        // ajax
        if( "json".equals( ct ) )
        {
            // Request attributes set earlier in doFilter travel into the JSON; lockTime and user
            // are absent when the failure happened before they were set.
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put( "status", "error" );
            dataMap.put( "errorCode", request.getAttribute( "error" ) );
            dataMap.put( "lockTime", request.getAttribute( "lockTime" ) );
            dataMap.put( "user", request.getAttribute( "user" ) );
            dataMap.put( "userName", request.getAttribute( "userName" ) );
            
            JSONObject jsonObject = new JSONObject(dataMap);

            String type = request.getHeader( "Content-Type" );
            String contentType = "application/json";
            // Requests posted as multipart/form-data get the JSON text with type text/plain; all
            // others get application/json.
            if( null != type && type.startsWith( "multipart/form-data" ) )
                contentType = "text/plain";

            response.setContentType( contentType + "; charset=UTF-8" );

            try( PrintWriter out = response.getWriter() )
            {
                out.print( jsonObject.toString() );
                out.flush();
            }
        }
        // authError
        else
        {
            // ошибка ввода пароля при входе через страницу
            if( request.getParameter( "user" ) != null )
            {
                // A failed form logon, marked by the user parameter, is forwarded to authError
                // with the error attribute. If forwarding fails, the error code goes into a
                // redirect query instead.
                page = "/pubexecuter?module=admin&action=authError";
                RequestDispatcher dispatcher = request.getRequestDispatcher( page );
                try
                {
                    dispatcher.forward( request, response );
                }
                catch( ServletException ex )
                {
                    log.error( ex );
                    response.sendRedirect( page + "&error=" + error );
                }
                return;
            }

            // getSession here creates a new session, because the old one was invalidated above.
            // The requested URL with its query is kept there for the redirect in doFilter after
            // the next successful logon.
            if( request.getQueryString() != null )
            {
                StringBuilder sb = new StringBuilder()
                    .append( request.getRequestURL().toString() )
                    .append( "?" )
                    .append( request.getQueryString() );

                request.getSession().setAttribute( "reference", sb.toString() );
            }

            // Overwritten with a generic code; the login page is reached by redirect, which does
            // not carry request attributes.
            request.setAttribute( "error", "parameterLoginAndPasswordNotFound" );

            // AJAX requests get the login URL in the bg-redirect-to header instead of a redirect
            // response.
            if( "XMLHttpRequest".equals( request.getHeader( "X-Requested-With" ) ) )
            {
                response.setHeader( "bg-redirect-to", servletContext.getContextPath() + page  );
            }
            else
            {
                response.sendRedirect( servletContext.getContextPath() + page );
            }
        }
    }
    
    // Each logon-log helper opens its own pooled connection and only logs its own failures, so a
    // database error never changes the logon outcome. Here passwordType is passed as the last
    // argument.
    private void saveContractLogonOk( int contractId, String remoteAddr, String sessionId, String user )
    {
        try( Connection con = _setup.getDBConnectionFromPool() )
        {
            new LogonManager( con ).saveLogonOk( contractId, remoteAddr, sessionId, user );
        }
        catch( Exception e )
        {
            log.error( "error save contract logon ok", e );
        }
    }

    private void saveContractLogonError( int contractId, String remoteAddr, HttpServletRequest request )
    {
        try( Connection con = _setup.getDBConnectionFromPool() )
        {
            new LogonManager( con ).saveLogonError( contractId, remoteAddr, request );
        }
        catch( Exception e )
        {
            log.error( "error save contract logon error", e );
        }
    }

    // A contract id of 0 or below, such as -1 for an unknown login, is skipped. When the stored
    // last logon is older than 24 hours (24*60*60*1000 = 86,400,000 ms), the ok and error logs are
    // trimmed with logon.log.record and logon.log.period (both default 100) before the new status
    // is written.
    private void updateContractLogonLast( int contractId, int status, String remoteAddr )
    {
        if( contractId > 0 )
        {
            try( Connection con = _setup.getDBConnectionFromPool() )
            {
                LogonManager logonManager = new LogonManager( con );
                ContractLogonLast contractLogonLast = logonManager.getContractLogonLast( contractId );
                if( contractLogonLast != null && contractLogonLast.getDateTime().getTime() < System.currentTimeMillis() - 24*60*60*1000 )
                {
                    int logonLogRecord = _setup.getInt( "logon.log.record", 100 );
                    int logonLogPeriod = _setup.getInt( "logon.log.period", 100 );
                    logonManager.clearLogonOkLog( contractId, logonLogRecord, logonLogPeriod );
                    logonManager.clearLogonErrorLog( contractId, logonLogRecord, logonLogPeriod );
                }
                logonManager.updateContractLogonLast( contractId, status, remoteAddr );
            }
            catch( Exception e )
            {
                log.error( "error update contract logon last", e );
            }
        }
    }
    
    // Acts only for a user carrying just a one-time password. The contract title found for it
    // becomes the login, and the entry is deleted so it works once. An exception in the lookup
    // leaves name null.
    private void checkPasswordOnce( User user )
    {
        if( user != null && user.name == null && user.passwordOnce != null )
        {
            try( Connection con = _setup.getDBConnectionFromPool() )
            {
                PasswordManager passwordManager = new PasswordManager( con );
                user.name = passwordManager.findContractTitle( user.passwordOnce );
                passwordManager.deleteContractTitle( user.passwordOnce );
            }
            catch( Exception ex )
            {
                log.error( "error check password once", ex );
            }
        }
    }
}
