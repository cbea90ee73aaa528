package ru.seltevo.bgbilling.kernel.network.sms.enterix.impl;

import jakarta.jws.WebService;

/**
 * Интерфейс порта SOAP API шлюза SMS (порт SmscApiV1ImplPort сервиса {@link SmscApiV1ImplService}).
 * Операции порта описывает WSDL шлюза; в коде биллинга они не вызываются.
 */
@WebService( name = "SmscApiV1", targetNamespace = "http://impl.api/" )
public interface SmscApiV1
{
}
