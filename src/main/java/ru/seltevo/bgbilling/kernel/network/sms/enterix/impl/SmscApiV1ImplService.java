/*
 * Builds a JAX-WS client for a SOAP SMS service from a fixed WSDL address and service QName. A
 * static block parses that address once, when the class loads. The constructors that take no URL
 * pass it to jakarta.xml.ws.Service. If parsing failed, the saved WebServiceException is thrown
 * from those constructors rather than from class initialization, while the constructors taking a
 * URL never touch it. The getSmscApiV1ImplPort methods then ask the Service for a typed SmscApiV1
 * proxy on the SmscApiV1ImplPort port.
 */
package ru.seltevo.bgbilling.kernel.network.sms.enterix.impl;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.WebServiceFeature;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.xml.namespace.QName;

@WebServiceClient(name = "SmscApiV1ImplService", targetNamespace = "http://impl.api/", wsdlLocation = "http://soap.enterix.ru:10002/SoapApiV1?wsdl")
public class SmscApiV1ImplService
                                  extends Service
{

    private final static URL SMSCAPIV1IMPLSERVICE_WSDL_LOCATION;

    private final static WebServiceException SMSCAPIV1IMPLSERVICE_EXCEPTION;

    private final static QName SMSCAPIV1IMPLSERVICE_QNAME = new QName("http://impl.api/", "SmscApiV1ImplService");
    static {
        // A parse failure is stored rather than thrown, so a bad address cannot make class
        // initialization fail and leave the class unusable.
        URL url = null;
        WebServiceException e = null;
        try
        {

            url = URI.create("http://soap.enterix.ru:10002/SoapApiV1?wsdl").toURL();
        }
        catch(MalformedURLException ex)
        {

            e = new WebServiceException(ex);
        }
        SMSCAPIV1IMPLSERVICE_WSDL_LOCATION = url;
        SMSCAPIV1IMPLSERVICE_EXCEPTION = e;
    }

    public SmscApiV1ImplService() {

        super(__getWsdlLocation(), SMSCAPIV1IMPLSERVICE_QNAME);
    }

    public SmscApiV1ImplService(WebServiceFeature... features) {

        super(__getWsdlLocation(), SMSCAPIV1IMPLSERVICE_QNAME, features);
    }

    public SmscApiV1ImplService(URL wsdlLocation) {

        super(wsdlLocation, SMSCAPIV1IMPLSERVICE_QNAME);
    }

    public SmscApiV1ImplService(URL wsdlLocation, WebServiceFeature... features) {

        super(wsdlLocation, SMSCAPIV1IMPLSERVICE_QNAME, features);
    }

    /**
     * The caller supplies both the WSDL and the service name here, but getSmscApiV1ImplPort still
     * asks for the fixed port QName.
     */
    public SmscApiV1ImplService(URL wsdlLocation, QName serviceName) {

        super(wsdlLocation, serviceName);
    }

    public SmscApiV1ImplService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {

        super(wsdlLocation, serviceName, features);
    }

    @WebEndpoint(name = "SmscApiV1ImplPort")
    public SmscApiV1 getSmscApiV1ImplPort() {

        return super.getPort(new QName("http://impl.api/", "SmscApiV1ImplPort"), SmscApiV1.class);
    }

    @WebEndpoint(name = "SmscApiV1ImplPort")
    public SmscApiV1 getSmscApiV1ImplPort(WebServiceFeature... features) {

        return super.getPort(new QName("http://impl.api/", "SmscApiV1ImplPort"), SmscApiV1.class, features);
    }

    /**
     * This runs inside super(...) of the no-URL constructors, so it makes them fail only when the
     * fixed address could not be turned into a URL.
     */
    private static URL __getWsdlLocation() {

        if (SMSCAPIV1IMPLSERVICE_EXCEPTION!= null) {
            throw SMSCAPIV1IMPLSERVICE_EXCEPTION;
        }
        return SMSCAPIV1IMPLSERVICE_WSDL_LOCATION;
    }

}
