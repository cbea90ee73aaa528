/*
 * SOAP service interface for configuring contract parameters: parameter groups, the attributes
 * placed in them, and the items of list and multi-list parameter types. List and multi-list items
 * have parallel list, update and delete operations keyed by parameterTypeId. Update operations
 * return an int, while deletes return nothing.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerPropertyParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

@WebService
@XmlSeeAlso(
    {
        EntityAttr.class,
        CustomerPropertyParam.class,
        CustomerContract.class
    }
)
public interface ContractParameterService
{
    ContractParameterGroup contractParameterGroupGet( @WebParam(name = "id") int id )
        throws Exception;

    List<ContractParameterGroup> contractParameterGroupList()
        throws Exception;

    // Returns a plain String, unlike contractParameterGroupList, which returns beans.
    String contractParameterGroupJson()
        throws Exception;

    int contractParameterGroupUpdate( @WebParam(name = "group") ContractParameterGroup group )
        throws Exception;

    void contractParameterGroupDelete( @WebParam(name = "id") int id )
        throws Exception;

    List<ContractParameterListItem> contractParameterListItemList( @WebParam(name = "parameterTypeId") int parameterTypeId )
        throws Exception;

    List<ContractParameterMultiListItem> contractParameterMultiListItemList( @WebParam(name = "parameterTypeId") int parameterTypeId )
        throws Exception;

    int contractParameterListItemUpdate( @WebParam(name = "parameterTypeId") int parameterTypeId,
                                         @WebParam(name = "item") ContractParameterListItem item )
        throws Exception;

    int contractParameterMultiListItemUpdate( @WebParam(name = "parameterTypeId") int parameterTypeId,
                                              @WebParam(name = "item") ContractParameterMultiListItem item )
        throws Exception;

    void contractParameterListItemDelete( @WebParam(name = "parameterTypeId") int parameterTypeId,
                                          @WebParam(name = "id") int id )
        throws Exception;

    void contractParameterMultiListItemDelete( @WebParam(name = "parameterTypeId") int parameterTypeId, @WebParam(name = "id") int id )
        throws Exception;

    ContractParameterGroupAttr contractParameterGroupAttrGet( @WebParam(name = "id") int id )
        throws Exception;

    List<ContractParameterGroupAttr> contractParameterGroupAttrList()
        throws Exception;

    int contractParameterGroupAttrUpdate( @WebParam(name = "parameter") ContractParameterGroupAttr parameter )
        throws Exception;

    void contractParameterGroupAttrDelete( @WebParam(name = "id") int id )
        throws Exception;

    // Takes a group id and a set of parameter ids, so each parameter id appears at most once in a
    // request.
    void contractParameterGroupUpdateLink( @WebParam(name = "contractParameterGroupId") int contractParameterGroupId,
                                           @WebParam(name = "parameterIds") Set<Integer> parameterIds )
        throws Exception;

    // This is the only parameter here without @WebParam, so JAX-WS gives it a default generated
    // element name; adding a name later changes the wire format for clients.
    void contractParameterGroupAttrOrderSet( List<ContractParameterGroupAttr> attrs )
        throws Exception;

    String paramPhoneFormats()
        throws Exception;
}
