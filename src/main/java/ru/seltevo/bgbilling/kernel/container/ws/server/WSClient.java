/*
 * Client-side SOAP access that attaches the system.username and system.password parameters to each
 * outgoing request. The handler resolver gives each port one new handler. That handler logs the
 * WSDL location, service and operation of each outbound message, then adds an auth element with
 * user and pswd attributes to the SOAP header, the element the server handler reads. Inbound
 * messages and faults pass through unchanged.
 */
package ru.seltevo.bgbilling.kernel.container.ws.server;

import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFactory;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.handler.Handler;
import jakarta.xml.ws.handler.HandlerResolver;
import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.PortInfo;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.ParameterMap;

public final class WSClient extends ru.seltevo.bgbilling.kernel.container.ws.common.WSClient
{
    /**
     * Keeps the Service only to name its WSDL location in the log line.
     */
    class ServiceAuthenticationSOAPHandler extends BGLogger
            implements SOAPHandler<SOAPMessageContext>
    {
        private final Service service;

        ServiceAuthenticationSOAPHandler(Service service) {
            this.service = service;
        }

        @Override
        public Set<QName> getHeaders() {
            return null;
        }

        @Override
        public void close(MessageContext context)
        {
        }

        @Override
        public boolean handleFault(SOAPMessageContext context) {
            return true;
        }

        /**
         * Основной метод обмена сообщениями.
         */
        @Override
        public boolean handleMessage(SOAPMessageContext messageContext) {
            try {
                // осуществляем запись логов запросов
                Boolean outbound = (Boolean) messageContext.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
                // Only requests are touched; responses arrive inbound and skip this block.
                if (outbound.booleanValue()) {
                    QName operation = (QName) messageContext.get(MessageContext.WSDL_OPERATION);
                    WSClient.logger.info(service.getWSDLDocumentLocation() + " -> " + messageContext.get(
                            MessageContext.WSDL_SERVICE) + (operation != null ? ":" + operation.getLocalPart() : ""));

                    // добавляем заголовки авторизации
                    SOAPEnvelope se = messageContext.getMessage().getSOAPPart().getEnvelope();
                    // A message without a header gets one before the auth element is added.
                    SOAPHeader sh = se.getHeader();
                    if (sh == null) {
                        sh = se.addHeader();
                    }

                    SOAPFactory soapFactory = SOAPFactory.newInstance();
                    // A new auth element is added on every send, carrying the credentials captured
                    // in the constructor.
                    SOAPElement auth = soapFactory.createElement("auth", "", "http://ws.base.kernel.bgbilling.seltevo.ru/");
                    auth.setAttribute("user", username);
                    auth.setAttribute("pswd", password);
                    sh.addChildElement(auth);
                }
            } catch (SOAPException ex) {
                // A SAAJ error is only logged; returning true still lets the message continue.
                logError(ex);
            }

            return true;
        }
    }

    final private static Logger logger = LogManager.getLogger();

    final private String username;
    final private String password;

    public WSClient(ParameterMap params) {
        this(params, true);
    }

    public WSClient(ParameterMap params, boolean cacheFrozenParamValue) {
        super(cacheFrozenParamValue);
        // Missing parameters default to empty strings, which are still sent as auth attributes.
        this.username = params.get("system.username", "");
        this.password = params.get("system.password", "");
    }

    @Override
    public <T> T getPort(final String url, Class<T> iface, int mid) {
        return getPort(url, iface, null, mid);
    }

    @Override
    public HandlerResolver newHandlerResolver(final Service webService)
    {
        return new HandlerResolver()
        {
            @SuppressWarnings("rawtypes")
            public List<Handler> getHandlerChain(PortInfo portInfo)
            {
                // Each port gets its own list and handler instance, so handlers are not shared
                // between ports.
                List<Handler> result = new ArrayList<Handler>();
                result.add(new ServiceAuthenticationSOAPHandler(webService));
                return result;
            }
        };
    }
}
