/*
 * SOAP service interface for managing contract groups: list them, get one by id, save one, and
 * delete several at once by a set of ids.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;

@WebService
public interface ContractGroupService
{
    List<ContractGroup> contractGroupList( @WebParam(name = "all") boolean all, @WebParam(name = "order") String order )
        throws Exception;

    void contractGroupUpdate( @WebParam(name = "contractGroup") ContractGroup contractGroup )
        throws Exception;

    void contractGroupDelete( @WebParam(name = "ids") Set<Integer> ids )
        throws Exception;

    ContractGroup contractGroupGet( @WebParam(name = "id") int id )
        throws Exception;
}
