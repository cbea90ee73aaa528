/*
 * Declares a SOAP web service, through JAX-WS annotations, for managing the objects attached to a
 * contract. It lists, pages, reads, saves, deletes, clones and reorders those objects, and reads
 * and writes their typed parameters (address, text, flag, date, list), including parameter
 * history. It also maintains the object types, parameter definitions and list values the objects
 * rely on. Parameters are named with @WebParam, so those names, not the Java parameter names, form
 * the message contract clients must use. Every operation declares Exception.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectTypeParameter;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectModuleDTO;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectParameterDTO;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

@WebService
@XmlSeeAlso({ContractObjectParameterDTO.class, ContractObjectModuleDTO.class})
public interface ContractObjectService {
    // Returns the objects of the given contract as a plain list, with no paging or filtering,
    // unlike contractObjectTable below.
    @WebMethod
    List<ContractObject> contractObjectList(@WebParam(name = "contractId") int contractId) throws Exception;

    // Paged and filtered variant of the listing. The Java parameter filterString travels as
    // filterTitle and typeId travels as filterType, so clients must send the wire names.
    @WebMethod
    SearchResult<ContractObject> contractObjectTable(@WebParam(name = "contractId") int contractId,
                                                     @WebParam(name = "filterTitle") String filterString,
                                                     @WebParam(name = "filterType") int typeId,
                                                     @WebParam(name = "page") Page page) throws Exception;

    // Addresses a single object by its id, with the owning contract's id passed alongside it.
    @WebMethod
    ContractObject contractObjectGet(@WebParam(name = "contractId") int contractId,
                                     @WebParam(name = "objectId") int objectId) throws Exception;

    // Receives the whole object bean under the wire name contractObject and answers with an int
    // rather than the saved bean.
    @WebMethod
    int contractObjectUpdate(@WebParam(name = "contractId") int contractId,
                             @WebParam(name = "contractObject") ContractObject contractObject) throws Exception;

    @WebMethod
    void contractObjectDelete(@WebParam(name = "contractId") int contractId,
                              @WebParam(name = "objectId") int objectId) throws Exception;

    // The clonePeriod flag travels with the request as a plain boolean next to the ids of the
    // contract and the source object.
    @WebMethod
    void contractObjectClone(@WebParam(name = "contractId") int contractId,
                             @WebParam(name = "objectId") int objectId,
                             @WebParam(name = "clonePeriod") boolean clonePeriod) throws Exception;

    // The up flag selects the direction of the move, matching the up flag of
    // ContractObjectDao.orderObject, which swaps positions with the nearest neighbour in that
    // direction.
    @WebMethod
    void contractObjectOrder(@WebParam(name = "contractId") int contractId,
                             @WebParam(name = "objectId") int objectId,
                             @WebParam(name = "up") boolean up) throws Exception;

    // Both this operation and the next return DTO types that are registered through @XmlSeeAlso on
    // the interface.
    @WebMethod
    List<ContractObjectParameterDTO> contractObjectParameters(@WebParam(name = "contractId") int contractId,
                                                              @WebParam(name = "objectId") int objectId) throws Exception;

    @WebMethod
    List<ContractObjectModuleDTO> contractObjectModuleList(@WebParam(name = "contractId") int contractId,
                                                          @WebParam(name = "objectId") int objectId) throws Exception;

    /** Параметры контрактых объектов. */

    @WebMethod
    EntityAttr objectParameterGet(@WebParam(name = "contractId") int contractId,
                                  @WebParam(name = "entityId") int entityId,
                                  @WebParam(name = "entitySpecId") int entitySpecId) throws Exception;

    // The address value arrives as a whole EntityAttrAddress; only the contract id is sent
    // separately.
    @WebMethod
    void objectParameterAddressUpdate(@WebParam(name = "contractId") int contractId,
                                      @WebParam(name = "entityAttrAddress") EntityAttrAddress entityAttrAddress) throws Exception;

    // Address removal takes plain ids for the object and the parameter, not an attribute bean.
    @WebMethod
    void objectParameterAddressDelete(@WebParam(name = "contractId") int contractId,
                                      @WebParam(name = "objectId") int objectId,
                                      @WebParam(name = "parameterId") int parameterId) throws Exception;

    // Returns the structured form of an address, as opposed to the attribute bean read by
    // objectParameterGet.
    @WebMethod
    AddressStruct objectParameterAddressStructGet(@WebParam(name = "contractId") int contractId,
                                                  @WebParam(name = "objectId") int objectId,
                                                  @WebParam(name = "parameterId") int parameterId) throws Exception;

    // The EntityAttrText argument travels under the wire name parameterId, not under a name
    // matching its type, so clients must send it as parameterId.
    @WebMethod
    void objectParameterTextUpdate(@WebParam(name = "contractId") int contractId,
                                   @WebParam(name = "parameterId") EntityAttrText parameterText) throws Exception;

    // Flag, date and list updates each take their own attribute subtype, so each value kind has a
    // separate operation.
    @WebMethod
    void objectParameterFlagUpdate(@WebParam(name = "contractId") int contractId,
                                   @WebParam(name = "entityAttrBoolean") EntityAttrBoolean entityAttrBoolean) throws Exception;

    @WebMethod
    void objectParameterDateUpdate(@WebParam(name = "contractId") int contractId,
                                   @WebParam(name = "entityAttrDate") EntityAttrDate entityAttrDate) throws Exception;

    @WebMethod
    void objectParameterListUpdate(@WebParam(name = "contractId") int contractId,
                                   @WebParam(name = "entityAttrList") EntityAttrList entityAttrList) throws Exception;

    // The int parameterType code accompanies the object and parameter ids when history entries are
    // requested.
    @WebMethod
    List<ParameterHistoryEntry> objectParameterHistoryList(@WebParam(name = "contractId") int contractId,
                                                           @WebParam(name = "objectId") int objectId,
                                                           @WebParam(name = "parameterId") int parameterId,
                                                           @WebParam(name = "parameterType") int parameterType) throws Exception;

    // Takes the same four arguments as objectParameterHistoryList, so a client can clear exactly
    // the history it has just listed.
    @WebMethod
    void objectParameterHistoryClear(@WebParam(name = "contractId") int contractId,
                                         @WebParam(name = "objectId") int objectId,
                                         @WebParam(name = "parameterId") int parameterId,
                                         @WebParam(name = "parameterType") int parameterType) throws Exception;

    // Takes no arguments, so the caller cannot page or filter the result it gets back.
    @WebMethod
    SearchResult<ObjectParameterGroupAttr> objectParamSearch() throws Exception;

    // Parameter definitions are addressed by parameterId here, but the delete operation names its
    // id simply id.
    @WebMethod
    ObjectParameterGroupAttr objectParamGet(@WebParam(name = "parameterId") int parameterId) throws Exception;

    @WebMethod
    void objectParamUpdate(@WebParam(name = "contractObjectParam") ObjectParameterGroupAttr contractObjectParam) throws Exception;

    @WebMethod
    void objectParamDelete(@WebParam(name = "id") int id) throws Exception;

    /**
     * Операции над типами контрактных объектов.
     */

    @WebMethod
    List<ObjectType> objectTypeList(@WebParam(name = "onlyVisible") boolean onlyVisible) throws Exception;

    // Unlike the operations around it, this method has no @WebMethod annotation. It returns
    // id/title pairs rather than full ObjectType beans.
    List<IdTitle> objectTypeTitles(@WebParam(name = "onlyVisible") boolean onlyVisible) throws Exception;

    // Takes the whole type bean and returns an int result.
    @WebMethod
    int objectTypeUpdate(@WebParam(name = "objectType") ObjectType objectType) throws Exception;

    @WebMethod
    ObjectType objectTypeGet(@WebParam(name = "typeId") int typeId) throws Exception;

    @WebMethod
    void objectTypeDelete(@WebParam(name = "typeId") int typeId) throws Exception;

    // Lists the parameters attached to one object type, keyed by objectTypeId.
    @WebMethod
    List<ObjectTypeParameter> objectTypeParameterList(@WebParam(name = "objectTypeId") int objectTypeId) throws Exception;

    // Returns only id/title pairs for the given object type id.
    @WebMethod
    List<IdTitle> getAvailableTypeForObjectType(@WebParam(name = "objectTypeId") int objectTypeId) throws Exception;

    // The add flag chooses which way the link between the object type and the parameter changes.
    @WebMethod
    void updateLinkParameterWithObjectType(@WebParam(name = "objectTypeId") int objectTypeId,
                                           @WebParam(name = "parameterId") int parameterId,
                                           @WebParam(name = "add") boolean add) throws Exception;

    // moveToUp selects the direction of the move, in the same way as the up flag of
    // contractObjectOrder.
    @WebMethod
    void parameterMoving(@WebParam(name = "objectTypeParameterId") int objectTypeParameterId,
                         @WebParam(name = "parameterId") int parameterId,
                         @WebParam(name = "moveToUp") boolean moveToUp) throws Exception;


    /**
     * Операции с параметрами.
     */

    List<ListValue> getValuesForListParameter(@WebParam(name = "parameterId") int parameterId) throws Exception;

    // Takes no arguments and returns full parameter definitions, the same bean type objectParamGet
    // returns.
    @WebMethod
    List<ObjectParameterGroupAttr> getListParameters() throws Exception;

    // A single ListValue bean carries the whole value to save.
    @WebMethod
    void updateListParameterValue(@WebParam(name = "listValue") ListValue listValue) throws Exception;

    // Values are removed by their own id, with no parameter id given.
    @WebMethod
    void deleteListParameterValue(@WebParam(name = "valueId") int valueId) throws Exception;

}
