/*
 * Sends mail over SMTP. The constructor builds a Jakarta Mail session and one MimeMessage from the
 * settings, failing if the sender address or the SMTP host is missing. sendMessage(MailData)
 * resolves a component id from the data's class name, loads and completes its MailConfig, and lets
 * a default handler and then an optional named handler adjust the data. It then hands off to the
 * multipart overload, which sends to each recipient separately on the shared message and returns
 * one status line per recipient. Every public entry pushes a "mail" logging context and pops it in
 * finally.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.common.handler.MailConfigAbstractHandler;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailConfigCache;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.admin.mail.server.handler.MailConfigDefaultHandler;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.BGNestedContext;

public class MailMsg extends BGLogger
{
    /**
     * Charset for the sender's display name, for plain-text bodies and for subjects; it defaults
     * to UTF-8.
     */
    private String encoding;
    /**
     * Created once in the constructor and reused for every send; each recipient overwrites its
     * subject, content and TO list before it goes out.
     */
    private MimeMessage msg;
    /**
     * Controlled by mail.send.log, default true; when set, every successful delivery is logged at
     * info level.
     */
    private boolean logSendEmail;

    /**
     * Reads the mail.* settings. Both mail.from.email and mail.smtp.host are required; without
     * either it logs and throws BGException. Optional values fall back to defaults, for example
     * port "25" and the sender name "BGBilling server".
     */
    public MailMsg( Preferences setup )
        throws BGException
    {
        try
        {
            BGNestedContext.push( "mail" );

            String senderEmail = setup.get( "mail.from.email", null );
            String senderPersonal = setup.get( "mail.from.name", "BGBilling server" );
            encoding = setup.get( "mail.encoding", "UTF-8" );
            logSendEmail = setup.getBoolean( "mail.send.log", true );

            String smtpUser = setup.get( "mail.smtp.user", null );
            String smtpPswd = setup.get( "mail.smtp.pswd", null );

            if( senderEmail == null )
            {
                getLogger().error( "Not set parameter: mail.from.email" );
                throw new BGException( "Not set parameter: mail.from.email" );
            }

            Properties props = new Properties();

            props.setProperty( "mail.debug", String.valueOf( setup.getBoolean( "mail.debug", false ) ) );

            // The SMTP host is required; without it construction fails.
            String smtpHost = setup.get( "mail.smtp.host", null );
            if( smtpHost == null )
            {
                getLogger().error( "Not set parameter: mail.smtp.host" );
                throw new BGException( "Not set parameter: mail.smtp.host" );
            }
            props.setProperty( "mail.smtp.host", smtpHost );
            props.setProperty( "mail.smtp.port", setup.get( "mail.smtp.port", "25" ) );
            props.setProperty( "mail.smtp.localhost", setup.get( "mail.smtp.localhost", "" ) );

            props.setProperty( "mail.smtp.starttls.enable", String.valueOf( setup.getBoolean( "mail.smtp.starttls.enable", false ) ) );

            // These entries are put after the fixed properties, so any returned key equal to one
            // set above replaces it.
            for( Map.Entry<String, String> entry : setup.sub( "mail.properties." ).entrySet() )
                props.put( entry.getKey(), entry.getValue() );

            Authenticator authentificator = null;
            // SMTP authentication is turned on only when both user and password are non-blank;
            // otherwise the session has no authenticator and mail.smtp.auth is left unset.
            if( Utils.notBlankString( smtpUser ) && Utils.notBlankString( smtpPswd ) )
            {
                authentificator = new Authenticator( smtpUser, smtpPswd );
                props.setProperty( "mail.smtp.auth", "true" );
                props.setProperty( "mail.smtp.submitter", authentificator.getPasswordAuthentication().getUserName() );
            }

            Session s = Session.getInstance( props, authentificator );

            msg = new MimeMessage( s );

            // A failure here is only logged and the object is still created, so later sends may go
            // out without a From header. The sent date is set once at construction, not per send.
            try
            {
                msg.setFrom( new InternetAddress( senderEmail, senderPersonal, encoding ) );
                msg.setSentDate( new Date() );
            }
            catch( Exception ex )
            {
                logError( "error init MimeMessage", ex );
            }
        }
        finally
        {
            BGNestedContext.pop();
        }
    }

    /**
     * Wraps the text in a single MIME part using the configured charset. The logging context is
     * popped before delegating, and the overload pushes its own.
     */
    @Deprecated
    public void sendMessage( String recipients, String subject, String text ) throws BGException
    {
        BGNestedContext.push( "mail" );

        Multipart multipart = new MimeMultipart();

        try
        {
            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            mimeBodyPart.setText( text, encoding );
            multipart.addBodyPart( mimeBodyPart );
        }
        catch( MessagingException e )
        {
            throw new BGException( "error send message", e );
        }
        finally
        {
            BGNestedContext.pop();
        }

        sendMessage( recipients, subject, multipart );
    }


    /**
     * If no config is found for the resolved triple, the data is sent as it is, without any
     * handler. Whatever the handlers change in the MailData decides the recipients, subject and
     * body that are sent.
     */
    public String sendMessage(MailData md) throws BGException
    {
        try
        {
            BGNestedContext.push("mail");

            // Stays null when the class name matches none of the prefixes below, and is passed to
            // the cache as null.
            String componentId = null;
            String mailDataClassName = md.getClass().getName();

            // ядро
            if (mailDataClassName.startsWith("ru.seltevo.bgbilling.kernel.admin.mail.server.mail"))
            {
                componentId = "kernel";
            }
            // модуль
            else if (mailDataClassName.startsWith("ru.seltevo.bgbilling.modules."))
            {
                // For module and plugin classes the id is computed by a regular-expression replace
                // on the full class name.
                componentId = mailDataClassName.replaceAll("^ru\\.bitel\\.bgbilling\\.modules\\.([^.]+)\\.server\\.mail\\..*$", "$1");
            }
            // плагин
            else if (mailDataClassName.startsWith("ru.seltevo.bgbilling.plugins."))
            {
                componentId = mailDataClassName.replaceAll("^(ru\\.bitel\\.bgbilling\\.plugins\\.[^.]+)\\.server\\.mail\\..*$", "$1");
            }
            else if (mailDataClassName.startsWith("ru.seltevo.bgbilling.kernel.admin.mail.server.bean"))
            {
                // Mail beans in the kernel's own bean package are looked up under the component id
                // "none".
                componentId = "none";
            }

            // A new MailConfigCache is created on each call.
            MailConfig mailConfig = new MailConfigCache().getMailConfig(componentId, md.getModuleId(), md.getMailKey());
            if (mailConfig != null)
            {
                MailConfig defMailConfig = new MailConfigCache().getMailConfig("default", md.getModuleId(), "default");
                if (defMailConfig != null)
                {
                    // устанавливаем значения по-умолчанию
                    mailConfig.setPatternDefault(defMailConfig.getPatternCustom());
                    mailConfig.setHandlerDefault(defMailConfig.getHandlerCustom());
                }

                // установка дефолтных параметров
                MailConfigDefaultHandler mailConfigHandler = new MailConfigDefaultHandler();
                mailConfigHandler.applyMailConfig(md, mailConfig);

                // применение обработчика для конкретной группы
                String handlerClassName = null;
                // Example: mode CUSTOM with handlerCustom "  " gives no handler, because the name
                // is blank; mode OFF never loads one.
                if (mailConfig.getHandlerMode() == MailConfig.HandlerMode.DEFAULT)
                {
                    if (Utils.notBlankString(mailConfig.getHandlerDefault()))
                    {
                        handlerClassName = mailConfig.getHandlerDefault();
                    }
                }
                else if (mailConfig.getHandlerMode() == MailConfig.HandlerMode.CUSTOM)
                {
                    if (Utils.notBlankString(mailConfig.getHandlerCustom()))
                    {
                        handlerClassName = mailConfig.getHandlerCustom();
                    }
                }

                if (handlerClassName != null)
                {
                    // The named class is created through DynamicClassManager as a
                    // MailConfigAbstractHandler and applied to the same data and config.
                    DynamicClassManager.getInstance().newInstance(MailConfigAbstractHandler.class, handlerClassName).applyMailConfig(md, mailConfig);
                }
            }

            return sendMessage(md.getRecipients(), md.getSubject(), md.getMultipart());
        }
        finally
        {
            BGNestedContext.pop();
        }
    }


    public String sendMessage( String recipients, String subject, Multipart multipart ) throws BGException
    {
        try
        {
            BGNestedContext.push( "mail" );

            if( msg == null )
            {
                getLogger().error( "mail not configured! (set config parameters mail.from.email, ...)" );
                throw new BGException( "msg == null" );
            }

            List<String> sendResult = new ArrayList<String>();

            StringTokenizer st = new StringTokenizer( recipients, ";,\n\r" );
            while( st.hasMoreTokens() )
            {
                String mail = st.nextToken().trim();
                try
                {
                    getLogger().debug( "Message send to {}...", mail );

                    InternetAddress[] addresses = null;

                    try
                    {
                        // A parse failure adds an error line and moves to the next token without
                        // touching the message.
                        addresses = InternetAddress.parse( mail );
                    }
                    catch( Exception e )
                    {
                        getLogger().error( "Error parse address - {} [{}]", mail, e.getLocalizedMessage() );
                        sendResult.add( "Отправка на \"" + mail + "\" => ОШИБКА [" + e.getLocalizedMessage() + "]" );

                        continue;
                    }

                    // If parsing yields no addresses, nothing is sent and no status line is added
                    // for that token.
                    if( addresses != null && addresses.length > 0 )
                    {
                        msg.setSubject( subject, encoding );
                        msg.setContent( multipart );

                        // Display names are re-encoded before the addresses are set, so non-ASCII
                        // names go out encoded.
                        encodingPersonal( addresses );
                        msg.setRecipients( Message.RecipientType.TO, addresses );

                        // This uses the session built in the constructor, including the
                        // authenticator when credentials were configured.
                        Transport.send( msg );

                        sendResult.add( "Отправка на \"" + mail + "\" => ОТПРАВЛЕНО" );

                        if( logSendEmail )
                            getLogger().info( "Recipient: {}; Subject: {}; BodyPartCount: {}", mail, subject, multipart.getCount() );
                    }
                }
                catch( Exception ex )
                {
                    logError( "Error send message to " + mail, ex );

                    sendResult.add( "Отправка на \"" + mail + "\" => ОШИБКА [" + ex.getLocalizedMessage() + "]" );
                }
            }

            return Utils.toString( sendResult, "\n" );
        }
        finally
        {
            BGNestedContext.pop();
        }
    }

    /**
     * Hands the session the fixed login and password captured at construction.
     */
    private static class Authenticator extends jakarta.mail.Authenticator
    {
        private PasswordAuthentication authentication;

        public Authenticator( String login, String password )
        {
            authentication = new PasswordAuthentication( login, password );
        }

        protected PasswordAuthentication getPasswordAuthentication()
        {
            return authentication;
        }
    }

    /**
     * Re-applies each address's existing display name with an explicit charset; a charset error is
     * wrapped in BGRuntimeException, which the per-recipient catch in sendMessage turns into an
     * error line.
     */
    private void encodingPersonal(InternetAddress[] addresses)
    {
        if(addresses != null)
        {
            for (InternetAddress address : addresses)
            {
                try
                {
                    address.setPersonal(address.getPersonal(), "utf-8");
                }
                catch (UnsupportedEncodingException uee)
                {
                    throw new BGRuntimeException("error encoding personal", uee);
                }
            }
        }
    }
}
