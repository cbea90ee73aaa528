/*
 * Declares SOAP operations over contract tariffs: listing, reading, updating and deleting contract
 * tariffs and personal tariffs, customer tariff changes and cancellations with their available
 * dates, and tariff group assignment. It also covers per-tariff variables and counters, plus
 * master-data lookups. The interface keeps no state; each operation is a separate request keyed
 * mostly by int ids, with JAXB carrying the bean arguments and results. Every method declares
 * throws Exception.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffChangeData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffCounter;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffEntry;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;

/**
 * Registers IdTitle, ContractTariffVar and KeyValue with JAXB. Each appears here only as a List
 * element, which type erasure would hide from the marshaller.
 */
@WebService
@XmlSeeAlso({IdTitle.class, ContractTariffVar.class, KeyValue.class})
public interface ContractTariffService {

    // The fourth argument's wire name is entityModuleId here, while contractTariffEntryList names
    // its same-position argument entityMid. Clients must use each operation's own name.
    List<ContractTariff> contractTariffList(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "date") Date date,
        @WebParam(name = "entityModuleId") int entityModuleId,
        @WebParam(name = "entityId") int entityId)
        throws Exception;

    // Takes the whole ContractTariff bean and returns an int, while delete and get take only the
    // id.
    int contractTariffUpdate(@WebParam(name = "contractTariff") ContractTariff contractTariff) throws Exception;

    void contractTariffDelete(@WebParam(name = "id") int id) throws Exception;

    List<ContractTariffEntry> contractTariffEntryList(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "date") Date date,
        @WebParam(name = "entityMid") int entityMid,
        @WebParam(name = "entityId") int entityId)
        throws Exception;

    ContractTariff contractTariffGet(@WebParam(name = "id") int id) throws Exception;

    List<PersonalTariff> personalTariffList(@WebParam(name = "contractId") int contractId) throws Exception;

    PersonalTariff personalTariffGet(@WebParam(name = "id") int id) throws Exception;

    // Update and delete both take contractId next to the tariff or its id, and both return an int.
    int personalTariffUpdate(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "personalTariff") PersonalTariff personalTariff)
        throws Exception;

    int personalTariffDelete(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "personalTariffId") int personalTariffId)
        throws Exception;

    // Takes the contract, the tariff group, and both the source and target tariff plan ids, and
    // returns a list of dates.
    List<Date> contractTariffChangeAvailableDateList(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "tariffGroupId") int tariffGroupId,
        @WebParam(name = "fromTariffPlanId") int fromTariffPlanId,
        @WebParam(name = "toTariffPlanId") int toTariffPlanId)
        throws Exception;

    // Change and cancel by customer both return a String rather than a bean.
    String contractTariffChangeByCustomer(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "contractTariffChangeData") ContractTariffChangeData contractTariffChangeData)
        throws Exception;

    String contractTariffCancelByCustomer(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "contractTariffId") int contractTariffId)
        throws Exception;

    // Returns Integer keys mapped to lists of Integer, wrapped in a MapHolder.
    MapHolder<Integer, List<Integer>> contractTariffChangeAvailableMap(
        @WebParam(name = "contractId") int contractId)
        throws Exception;

    List<IdTitle> contractTariffListByParam(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "tariffPlanId") int tariffPlanId,
        @WebParam(name = "moduleId") int moduleId,
        @WebParam(name = "showUsed") boolean showUsed,
        @WebParam(name = "useFilter") boolean useFilter,
        @WebParam(name = "tariffGroupId") int tariffGroupId)
        throws Exception;

    // This method has no @WebParam, so JAX-WS names the four elements arg0 to arg3 by position.
    // Reordering the Java parameters changes which value each element carries.
    void groupOperationSetTariffGroup(String contractTitle, String contractComment, int moduleId, int tariffPlanId) throws Exception;

    ContractTariffGroup contractTariffGroupGet(@WebParam(name = "contractId") int contractId) throws Exception;

    void contractTariffGroupSet(@WebParam(name = "contractId") int contractId, @WebParam(name = "tariffGroupId") int tariffGroupId) throws Exception;

    List<IdTitle> contractTariffModuleList(@WebParam(name = "contractId") int contractId) throws Exception;

    List<TariffGroup> contractTariffGroupList(@WebParam(name = "contractId") int contractId) throws Exception;

    // A bare @WebMethod keeps the default operation name, which is the method name, so these
    // annotated operations are published the same way as the unannotated ones above.
    @WebMethod
    List<ContractTariffVar> contractTariffVars(
        @WebParam(name = "contractTariffId") int contractTariffId)
        throws Exception;

    @WebMethod
    void contractTariffVarUpdate(@WebParam(name = "contractTariffVar") ContractTariffVar contractTariffVar)
        throws Exception;

    // Deleting a variable, or a counter below, takes the whole bean rather than an id.
    @WebMethod
    void contractTariffVarDelete(@WebParam(name = "contractTariffVar") ContractTariffVar contractTariffVar)
        throws Exception;

    @WebMethod
    List<ContractTariffCounter> contractTariffCounters(
        @WebParam(name = "contractTariffId") int contractTariffId)
        throws Exception;

    @WebMethod
    void contractTariffCounterUpdate(@WebParam(name = "contractTariffCounter") ContractTariffCounter contractTariffCounter)
        throws Exception;

    @WebMethod
    void contractTariffCounterDelete(@WebParam(name = "contractTariffCounter") ContractTariffCounter contractTariffCounter)
        throws Exception;

    // Both master-data operations take the same ContractTariffMasterDataParam under the wire name
    // param.
    @WebMethod
    List<KeyValue> contractTariffMasterFilters(@WebParam(name = "param") ContractTariffMasterDataParam param) throws Exception;

    @WebMethod
    ContractTariffMasterData contractTariffMasterDataGet(@WebParam(name = "param") ContractTariffMasterDataParam param) throws Exception;
}
