/*
 * Web service contract for searching, reading, saving and deleting contract periods, implemented
 * by ContractPeriodServiceImpl; XmlSeeAlso registers ContractPeriod with JAXB binding.
 */
package ru.seltevo.bgbilling.kernel.contract.period.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.kernel.contract.period.common.bean.ContractPeriod;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService
@XmlSeeAlso(ContractPeriod.class)
public interface ContractPeriodService {

    /**
     * A contractId of zero or less searches every contract.
     */
    @WebMethod
    SearchResult<ContractPeriod> contractPeriodSearch(@WebParam(name = "contractId") int contractId,
            @WebParam(name = "sort") String[] sort, @WebParam(name = "page") Page page) throws Exception;

    @WebMethod
    ContractPeriod contractPeriodGet(@WebParam(name = "id") int id) throws Exception;

    /**
     * An id below 1 inserts a new row; the returned object carries the calling user's id.
     */
    @WebMethod
    ContractPeriod contractPeriodUpdate(@WebParam(name = "contractPeriod") ContractPeriod contractPeriod) throws Exception;

    @WebMethod
    boolean contractPeriodDelete(@WebParam(name = "id") int id) throws Exception;
}
