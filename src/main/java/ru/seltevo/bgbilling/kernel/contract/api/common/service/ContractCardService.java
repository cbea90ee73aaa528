/*
 * SOAP service interface for contract cards: it lists the cards of a contract and exports one
 * card, named by a string id, as a FileDto; @MTOM lets the exported file's bytes travel as a
 * binary attachment instead of inline base64.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.soap.MTOM;

import java.util.List;

import ru.seltevo.bgbilling.common.dto.FileDto;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;

@MTOM
@WebService
public interface ContractCardService
{
    List<ContractCard> contractCardList( @WebParam(name = "contractId") int contractId )
        throws Exception;

    FileDto contractCardExport( @WebParam(name = "contractId") int contractId, @WebParam(name = "contractCardId") String contractCardId )
        throws Exception;
}
