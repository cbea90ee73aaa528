/*
 * SOAP service interface for notes attached to a contract; every operation takes the contract id,
 * including get and delete, which also name the note id.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractNote;

@WebService
public interface ContractNoteService
{
    List<ContractNote> contractNoteList( @WebParam(name = "contractId") int contractId, @WebParam(name = "customer") boolean customer )
        throws Exception;

    void contractNoteDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "id") int id )
        throws Exception;

    /**
     * Saves a note and returns an int, while delete returns nothing; the customer flag appears
     * only on the list call.
     */
    int contractNoteUpdate( @WebParam(name = "contractId") int contractId,
                            @WebParam(name = "contractNote") ContractNote contractNote )
        throws Exception;

    ContractNote contractNoteGet( @WebParam(name = "contractId") int contractId, @WebParam(name = "id") int id )
        throws Exception;
}
