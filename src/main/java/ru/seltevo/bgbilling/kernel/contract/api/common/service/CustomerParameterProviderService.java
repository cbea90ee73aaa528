/*
 * Publishes three SOAP operations that pass parameter data as plain Strings: a search taking data
 * and a searchImplementation string, a list of strings from getParametersSearchImplementation, and
 * an update of one contract's parameters.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

@WebService
public interface CustomerParameterProviderService {

    String searchParameters(
            @WebParam(name = "data") String data,
            @WebParam(name = "searchImplementation") String searchImplementation
    ) throws Exception;

    @WebMethod
    List<String> getParametersSearchImplementation() throws Exception;

    @WebMethod
    void updateContractParameters(@WebParam(name = "contractId") int contractId, @WebParam(name = "parameters") String parameters) throws Exception;
}
