/*
 * JAX-WS client handler that writes SOAP traffic to a Log4j logger at a chosen level. For outgoing
 * messages it logs the WSDL location, the service name and the operation, then the serialized
 * envelope; for incoming messages it logs only the envelope. Messages with attachments get no body
 * dump, and outgoing operations whose name contains File are skipped too. It never blocks or
 * changes a message, because both handle methods return true.
 */
package ru.seltevo.common.logging;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class LoggingSOAPHandlerClient implements SOAPHandler<SOAPMessageContext>
{
    private final Service service;
    private final Logger logger;
    private final Level level;
    
    public LoggingSOAPHandlerClient( Service service, Logger logger, Level level )
    {
        this.service = service;
        this.logger = logger;
        this.level = level;
    }
    
    @Override
    public Set<QName> getHeaders()
    {
        // Null means the handler declares no SOAP headers that it processes.
        return null;
    }

    @Override
    public void close( MessageContext context )
    {
    }

    @Override
    public boolean handleFault( SOAPMessageContext context )
    {
        return true;
    }

    @Override
    public boolean handleMessage( SOAPMessageContext context )
    {
        // Checked first, so the envelope is not serialized at all when the level is disabled.
        if( !logger.isEnabled( level ) )
                return true;
        
        try
        {
            // The outbound flag separates a request sent by this client from a response coming
            // back.
            boolean outbound = (Boolean)context.get( MessageContext.MESSAGE_OUTBOUND_PROPERTY );
            if( outbound )
            {
                QName operation = (QName)context.get( "jakarta.xml.ws.wsdl.operation" );
                logger.log( level, service.getWSDLDocumentLocation() + " -> " + context.get( "jakarta.xml.ws.wsdl.service" )
                    + (operation != null ? ":" + operation.getLocalPart() : "") );

                // тело сообщения не пишется для вложений и файловых операций
                if(context.getMessage().countAttachments()==0 
                    && (operation==null || !operation.getLocalPart().contains( "File" )))
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream( 500 );
                    context.getMessage().writeTo( out );
                    // The written bytes are decoded as UTF-8 to form the log line.
                    logger.log( level, new String( out.toByteArray(), "UTF-8" ) );
                }
            }
            else
            {
                if(context.getMessage().countAttachments()==0)
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream( 500 );
                    context.getMessage().writeTo( out );
                    logger.log( level, new String( out.toByteArray(), "UTF-8" ) );
                }
            }
        }
        catch( SOAPException ex )
        {
            // Errors while logging are reported but not rethrown, and the method still returns
            // true, so the message goes on.
            logger.error( ex );
        }
        catch( IOException ex )
        {
            logger.error( ex );
        }

        return true;
    }
}
