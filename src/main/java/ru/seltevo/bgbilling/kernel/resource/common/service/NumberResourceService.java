package ru.seltevo.bgbilling.kernel.resource.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.Date;

/**
 * Web service contract for reserving number resources; both methods declare Exception, so callers
 * must handle any failure reported by the server.
 */
@WebService
public interface NumberResourceService {
    /**
     * Reserves the resource until the given date.
     */
    @WebMethod
    public void setReserveDate(@WebParam(name = "resourceId") int resourceId, @WebParam(name = "date") Date dateReserve,
            @WebParam(name = "comment") String comment) throws Exception;

    /**
     * Removes the reservation of the resource.
     */
    @WebMethod
    public void removeReserveDate(@WebParam(name = "resourceId") int resourceId) throws Exception;
}
