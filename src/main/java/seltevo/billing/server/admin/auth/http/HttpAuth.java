/*
 * Authenticates an HTTP request in a fixed order of checks and returns the login object built by
 * the subclass. login() first looks for a login already stored in the session under a key made
 * from the runtime class name; if one is found it is returned with no further checks. Otherwise it
 * parses any Basic credentials, has getLogin build the login, then asks the subclass hooks whether
 * a secure connection, Basic authentication and a client certificate are required. Each failed
 * check throws an HttpAuthException with its own error code.
 */
package seltevo.billing.server.admin.auth.http;

import seltevo.billing.server.admin.auth.Auth;
import seltevo.billing.server.admin.auth.AuthException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.io.Base64;

public abstract class HttpAuth<A extends HttpLogin, B, C, D> extends Auth<A, HttpServletRequest, B, C, D>
{
    /**
     * The key includes the runtime class name, so each subclass keeps its own login in the session
     * and they do not overwrite one another.
     */
    private String loginPath = this.getClass().getName() + ".HttpLogin";

    public HttpAuth( Setup setup )
    {}

    @Override
    public A login( HttpServletRequest request, B b, C c, D d ) throws AuthException
    {
        try
        {
            // getSession() with no argument creates a session when the request has none, so the
            // lookup below never runs on a null session.
            HttpSession session = request.getSession();
            A httpLogin = (A) session.getAttribute( loginPath );
            if( httpLogin == null )
            {
                String[] baseAuth = getBasicAuth( request );

                httpLogin = getLogin( request, b, c, d, baseAuth );

                boolean needCertificateAuth = isNeedCertificateAuth( httpLogin, b, c, d );
                // The transport check comes before the password and certificate checks, so
                // credentials are never compared on a plain connection when either hook asks for
                // security.
                if( ( needCertificateAuth || isNeedSecureConnection( httpLogin, b, c, d ) ) && !request.isSecure() )
                    throw new HttpAuthException( HttpAuthError.NEED_SECURE_CONNECTION, "Необходимо SSL/TLS соединение." );

                if( isNeedBaseAuth( httpLogin, b, c, d ) )
                {
                    if( baseAuth == null )
                        throw new HttpAuthException( HttpAuthError.NEED_BASE_AUTH, "Необходима BASE аутентификация." );

                    // проверка логина и пароля из BASE аутентификации
                    if( !baseAuth[0].equals( httpLogin.login ) || !Arrays.equals( baseAuth[1].toCharArray(), httpLogin.password ) )
                        throw new HttpAuthException( HttpAuthError.LOGIN_PASSWORD_ERROR, "Неверный пароль." );
                }

                if( isNeedCertificateAuth( httpLogin, b, c, d ) )
                {
                    // The servlet container puts the client chain under this attribute; element 0
                    // is the client's own certificate.
                    X509Certificate certs[] = (X509Certificate[]) request.getAttribute( "jakarta.servlet.request.X509Certificate" );
                    if( certs != null && certs.length > 0 )
                    {
                        X509Certificate cert = certs[0];
                        boolean certOk;

                        try
                        {
                            // проверка просроченности
                            cert.checkValidity( new Date() );
                            certOk = true;
                        }
                        catch( CertificateExpiredException e )
                        {
                            throw new HttpAuthException( HttpAuthError.CERTIFICATE_EXPIRED, "Клиентский сертификат просрочен." );
                        }
                        catch( CertificateNotYetValidException e )
                        {
                            throw new HttpAuthException( HttpAuthError.CERTIFICATE_NOT_YET_VALID, "Клиентский сертификат еще не активен." );
                        }

                        // Besides matching the key, the certificate must pass checkCertificate,
                        // which accepts everything unless a subclass overrides it.
                        try
                        {
                            // проверка что открытый ключ совпадает с тем, что используется для аутентификации
                            certOk = httpLogin.getPublicKey().equals( cert.getPublicKey() )
                                     && checkCertificate( cert );
                        }
                        catch( AuthException auth )
                        {
                            throw auth;
                        }
                        catch( Exception e )
                        {
                            // Any other failure here, for example a null public key on the login,
                            // counts as a rejected certificate rather than a system error.
                            certOk = false;
                            getLogger().error( "HttpAuth. Ошибка получения(сравнения) открытого ключа у клиентского сертификата." );
                            e.printStackTrace();
                        }

                        if( !certOk )
                            throw new HttpAuthException( HttpAuthError.CERTIFICATE_NOT_VALID, "Клиентский сертификат отклонен системой." );
                    }
                    else
                    {
                        throw new HttpAuthException( HttpAuthError.CERTIFICATE_NOT_VALID, "Необходим клиентский сертификат." );
                    }
                }
            }
            return httpLogin;
        }
        catch( AuthException auth )
        {
            // Auth errors raised above keep their own error code; only unexpected exceptions, such
            // as a ClassCastException from the session attribute, become SYSTEM_ERROR below.
            throw auth;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new HttpAuthException( HttpAuthError.SYSTEM_ERROR, "Внутренняя ошибка сервера." );
        }
    }

    protected abstract A getLogin( HttpServletRequest request, B b, C c, D d, String[] authData ) throws AuthException;

    protected abstract boolean isNeedBaseAuth( A httpLogin, B b, C c, D d );

    protected abstract boolean isNeedSecureConnection( A httpLogin, B b, C c, D d );

    protected abstract boolean isNeedCertificateAuth( A httpLogin, B b, C c, D d );

    protected boolean checkCertificate( X509Certificate x509Certificate ) throws AuthException
    {
        return true;
    }

    protected final String[] getBasicAuth( HttpServletRequest httpServletRequest )
    {
        String userName = null, userPswd = null;

        String authorization = httpServletRequest.getHeader( "Authorization" );

        if( authorization != null && authorization.startsWith( "Basic " ) )
        {
            // Skips the six characters of the scheme name and its space; the rest is the Base64
            // token.
            authorization = authorization.substring( 6 ).trim();

            String unencoded = Base64.decodeUTF8( authorization );

            int colon = unencoded.indexOf( ':' );

            // Splits at the first colon only, so a decoded "user:pa:ss" gives name "user" and
            // password "pa:ss"; a colon at position 0 (empty name) or no colon leaves both null.
            if( colon > 0 )
            {
                try
                {
                    userName = unencoded.substring( 0, colon );
                    userPswd = unencoded.substring( colon + 1 );
                }
                catch( Exception ex )
                {
                    userName = null;
                    userPswd = null;
                    ex.printStackTrace();
                }
            }
        }

        if( userName != null && userPswd != null )
            return new String[] { userName, userPswd };

        // A null result means no usable Basic credentials, which login() turns into NEED_BASE_AUTH
        // only when the subclass requires Basic authentication.
        return null;
    }
}
