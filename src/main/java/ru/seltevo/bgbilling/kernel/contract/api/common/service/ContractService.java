/*
 * Declares the SOAP operations for contracts: lookup by id or title, sub-contract and filtered
 * listings, searches, parameter reads and typed updates, module configuration, passwords, comment
 * patterns, creation with its validation steps, and changes to mode, face and end date. The
 * interface holds no state, and each method is a separate request. The @WebParam names, not the
 * Java parameter names, fix the XML element names clients send. Beans, enums and JSONObject values
 * cross the wire through JAXB. Every operation except contractsDomainUpdate declares throws
 * Exception.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import jakarta.xml.ws.Holder;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.model.ConfigParameter;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractSearchParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterHistoryData;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractHistoryRecord;
import ru.seltevo.common.model.IdTitleValue;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.xml.XmlAdapters;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrContract;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrInt;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

@WebService
@XmlSeeAlso({
    // Adds these classes to the JAXB context. Types used only as generic arguments, such as
    // ContractSearchDto or ContractPasswordLogItem inside SearchResult, are erased at runtime and
    // would otherwise be unknown to the marshaller.
    EntityAttr.class, ContractHistoryRecord.class, FilterEntityAttr.class, ConfigParameter.class,
    ContractParameterHistoryData.class, CustomerContract.class, IdTitleValue.class, ContractPasswordLogItem.class, ContractSearchDto.class
})
public interface ContractService {

    public Contract contractGet(@WebParam(name = "contractId") int contractId) throws Exception;

    // The wire element is contractTitle although the Java parameter is title. Clients must send
    // contractTitle, and renaming the Java parameter alone does not change the message.
    Contract contractByTitle(@WebParam(name = "contractTitle") String title) throws Exception;

    // The target contract is named by the separate contractId argument, passed next to the full
    // Contract bean.
    void contractUpdate(@WebParam(name = "contractId") int contractId, @WebParam(name = "contract") Contract contract) throws Exception;

    // onDate is a Date object and so may arrive as null, unlike the int and boolean arguments.
    // Nothing here constrains the range of subMode, which is a plain int.
    public List<Contract> contractSubList(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "subMode") int subMode, @WebParam(name = "withSuperCid") boolean withSuperCid, @WebParam(name = "onDate") Date onDate)
        throws Exception;

    // This search and the next two share one input type, one wire element name
    // (contractSearchParam) and one result type; only the operation name tells them apart.
    SearchResult<ContractSearchDto> searchContractByParameter(@WebParam(name = "contractSearchParam") ContractSearchParam searchParam)
        throws Exception;

    SearchResult<ContractSearchDto> searchContractByObjectParameter(@WebParam(name = "contractSearchParam") ContractSearchParam searchParam)
        throws Exception;

    SearchResult<ContractSearchDto> searchContractList(@WebParam(name = "contractSearchParam") ContractSearchParam searchParam)
        throws Exception;

    // Takes the filter as ten flat arguments instead of a bean. groupMask is a long, so it holds
    // up to 64 bits. page is sent in only, whereas contractListByFilter also returns its page.
    SearchResult<ContractSearchDto> contractList(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "title") String title,
        @WebParam(name = "comment") String comment,
        @WebParam(name = "fc") int fc,
        @WebParam(name = "groupMask") long groupMask,
        @WebParam(name = "entityFilter") List<FilterEntityAttr> entityFilter,
        @WebParam(name = "subContracts") boolean subContracts,
        @WebParam(name = "closed") boolean closed,
        @WebParam(name = "hidden") boolean hidden,
        @WebParam(name = "page") Page page) throws Exception;

    // page travels in a Holder with INOUT mode: the caller's Page is sent, and whatever value the
    // implementation sets in the Holder comes back in the response, so callers read page.value
    // after the call. The listing itself is returned as a single String.
    String contractListByFilter(@WebParam(name = "contractFilters") ContractFilters filters,
        @WebParam(name = "entityFilter") List<FilterEntityAttr> entityFilter,
        @WebParam(name = "page", mode = WebParam.Mode.INOUT) Holder<Page> page) throws Exception;

    // Neither parameter has @WebParam, so JAX-WS uses the default element names arg0 and arg1.
    // Adding @WebParam later would rename them on the wire and break existing clients.
    boolean hasModuleInstance(int contractId, int modulId) throws Exception;

    void contractPasswordReset(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "email") String email) throws Exception;

    int contractPasswordOnceCheck(@WebParam(name = "passwordOnce") String passwordOnce) throws Exception;

    // Because parameterIds is a Set, each id can appear only once on the Java side. mode is a
    // free-form String with no enum restricting it here.
    void contractParametersCopy(@WebParam(name = "fromContractId") int fromContractId, @WebParam(name = "toContractId") int toContractId,
        @WebParam(name = "parameterIds") Set<Integer> parameterIds, @WebParam(name = "mode") String mode) throws Exception;

    MapHolder<Integer, EntityAttr> contractParameterMap(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "paramGroupId") int paramGroupId) throws Exception;

    List<IdTitleValue> contractParameterList(@WebParam(name = "contractId") int contractId) throws Exception;

    // The Java parameter is parameterGroupId, but the wire element is paramGroupId, the same name
    // contractParameterMap uses.
    void contractParameterGroupSet(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "paramGroupId") int parameterGroupId) throws Exception;

    // @Deprecated only affects Java compilation. JAX-WS still publishes this operation and
    // contractParameterGroupList, so removing either breaks SOAP clients that call it.
    @Deprecated
    ContractParameterGroup contractParameterGroupGet(@WebParam(name = "id") int id) throws Exception;

    @Deprecated
    List<ContractParameterGroup> contractParameterGroupList() throws Exception;

    SearchResult<ContractHistoryRecord> searchContractHistoryRecord(@WebParam(name = "page") Page page) throws Exception;

    void updateContractHistoryRecord(@WebParam(name = "contractId") int contractId) throws Exception;

    // The read and write of module configuration share the contractId, moduleId and key elements.
    // The set operation adds value, and both carry the value as a plain String.
    String contractModuleConfigGet(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "moduleId") int moduleId,
        @WebParam(name = "key") String key) throws Exception;

    void contractModuleConfigSet(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "moduleId") int moduleId,
        @WebParam(name = "key") String key,
        @WebParam(name = "value") String value) throws Exception;

    void contractDomainUpdate(@WebParam(name = "contractId") int contractId, @WebParam(name = "domainId") int domainId) throws Exception;

    // Unlike every other operation here, this one declares no checked exception, so an
    // implementation can only fail through unchecked exceptions. The ids arrive as a List, which
    // may contain repeats.
    void contractsDomainUpdate(@WebParam(name = "contractIds") List<Integer> contractIds, @WebParam(name = "domainId") int domainId);

    // This generic update takes the base EntityAttr. The typed variants below each accept one
    // concrete attribute class, which fixes the XML schema of their parameter element to that
    // class.
    void contractParameterUpdate(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "parameter") EntityAttr attr) throws Exception;

    void contractParameterTextUpdate(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "parameter") EntityAttrText attr) throws Exception;

    void contractParameterDateUpdate(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "parameter") EntityAttrDate attr) throws Exception;

    void contractParameterBooleanUpdate(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "parameter") EntityAttrBoolean attr) throws Exception;

    void contractParameterPhoneUpdate(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "parameter") EntityAttrPhone attr) throws Exception;

    void contractParameterListUpdate(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "parameter") EntityAttrList attr) throws Exception;

    void contractParameterIntUpdate(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "parameter") EntityAttrInt attr) throws Exception;

    void contractParameterAddressUpdate(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "parameter") EntityAttrAddress attr) throws Exception;

    void contractParameterEmailUpdate(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "parameter") EntityAttrEmail attr) throws Exception;

    void contractParameterContractUpdate(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "parameter") EntityAttrContract attr) throws Exception;

    void contractParameterMultiListUpdate(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "parameter") EntityAttrMultiList attr) throws Exception;

    EntityAttr contractParameterGet(@WebParam(name = "contractId") int contractId, @WebParam(name = "parameterId") int parameterId) throws Exception;

    // The type argument is a raw int sent as parameterType, with no enum limiting its values here.
    MapHolder<Integer, EntityAttr> contractParameterMapByType(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "parameterType") int type) throws Exception;

    /**
     * Отправляет по электронной почте пароль для интернет доступа договора к клиентскому web-интерфейсу.
     * @param email Адрес электронной почты.
     * @param contractId Идентификатор договора.
     * @throws Exception
     */
    void sendWebPasswordOfContractToEmail(
        @WebParam(name = "email") String email, @WebParam(name = "contractId") int contractId) throws Exception;

    /**
     * Удаление договора.
     * @param contractId идентификатор договора
     * @param save признак сохранения
     * @param folder папка
     * @throws Exception
     */
    void contractDelete(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "save") boolean save, @WebParam(name = "folder") String folder)
        throws Exception;

    // JAXB cannot bind org.json.JSONObject on its own, so XmlAdapters.JSONAdapter converts it for
    // the response. The next two JSON-returning operations carry the same adapter, and any new
    // JSONObject operation needs it too.
    @XmlJavaTypeAdapter(type = JSONObject.class, value = XmlAdapters.JSONAdapter.class)
    JSONObject contractInfoGet(@WebParam(name = "contractId") int contractId) throws Exception;

    @XmlJavaTypeAdapter(type = JSONObject.class, value = XmlAdapters.JSONAdapter.class)
    JSONObject contractTitleAndCommentGet(@WebParam(name = "contractId") int contractId) throws Exception;

    @XmlJavaTypeAdapter(type = JSONObject.class, value = XmlAdapters.JSONAdapter.class)
    JSONObject contractCommentPatternList(@WebParam(name = "contractId") int contractId) throws Exception;

    // Title, comment and patternId are sent in one request. patternId is a primitive int, so a
    // value is always passed.
    void contractTitleAndCommentUpdate(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "title") String title,
        @WebParam(name = "comment") String comment,
        @WebParam(name = "patternId") int patternId) throws Exception;

    String contractCommentPatternValue(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "patternId") int patternId) throws Exception;

    List<ContractCard> contractCardList(@WebParam(name = "contractId") int contractId) throws Exception;

    List<ConfigParameter> configParameterList(@WebParam(name = "className") String className) throws Exception;

    ContractPattern contractPatternGet(@WebParam(name = "id") int id) throws Exception;

    void contractPatternDelete(@WebParam(name = "id") int id) throws Exception;

    List<ContractParameterHistoryData> contractParameterHistoryList(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "parameterId") int parameterId, @WebParam(name = "parameterType") int type) throws Exception;

    // Returns an int and takes the same ContractCreateData bean as the two validation operations
    // that follow.
    int contractCreate(@WebParam(name = "contractCreateData") ContractCreateData contractCreateData) throws Exception;

    // Returns nothing, so this check and the tariff check after it can report a rejected
    // ContractCreateData only by throwing.
    void contractCreateValidateParameters(@WebParam(name = "contractCreateData") ContractCreateData contractCreateData) throws Exception;

    void contractCreateValidateTariffs(@WebParam(name = "contractCreateData") ContractCreateData contractCreateData) throws Exception;

    // Add and delete take the same contractId and a List of module ids, so one call covers several
    // modules.
    void contractModuleAdd(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "moduleIds") List<Integer> moduleIds) throws Exception;

    void contractModuleDelete(
        @WebParam(name = "contractId") int contractId,
        @WebParam(name = "moduleIds") List<Integer> moduleIds) throws Exception;

    void contractDateToUpdate(@WebParam(name = "contractId") int contractId, @WebParam(name = "dateTo") Date dateTo) throws Exception;

    // sort is a String array, sent as repeated sort elements next to a Page for paging.
    SearchResult<ContractPasswordLogItem> contractPasswordLogs(@WebParam(name = "contractId") int contractId,
        @WebParam(name = "sort") String[] sort, @WebParam(name = "page") Page page) throws Exception;

    void contractPasswordUpdate(@WebParam(name = "contractId") int contractId, @WebParam(name = "password") String password,
        @WebParam(name = "generate") boolean generate) throws Exception;

    // ContractMode and ContractFace travel as JAXB enums, written as their constant names unless
    // the enums map them with @XmlEnumValue.
    void contractModeUpdate(@WebParam(name = "contractId") int contractId, @WebParam(name = "contractMode") ContractMode contractMode) throws Exception;

    void contractFaceUpdate(@WebParam(name = "contractId") int contractId, @WebParam(name = "contractFace") ContractFace contractFace) throws Exception;

}
