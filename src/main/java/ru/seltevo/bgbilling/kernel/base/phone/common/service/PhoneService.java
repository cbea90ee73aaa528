/*
 * Declares a SOAP web service for telephony objects whose single operation exports a cost map by
 * id as a string, using the given encoding.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

/**
 * Сервис для взаимодействия с объектами телефонии.
 */
@WebService
public interface PhoneService
{
    String exportCostMap( @WebParam(name = "costMapId") int costMapId, @WebParam(name = "code") final String encoding ) throws Exception;
}
