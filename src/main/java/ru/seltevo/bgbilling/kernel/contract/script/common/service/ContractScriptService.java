/*
 * Web service interface, with MTOM enabled, for the scripts bound to a contract, their logs and
 * the extra contract actions. The client panel uses contractScriptList, contractScriptUpdate and
 * contractScriptDelete. The remaining methods serve lookup by id, log browsing and listing or
 * running extra actions.
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;
import jakarta.xml.ws.soap.MTOM;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractAction;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractActionResult;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Скрипты, привязанные к договору.
 */
@WebService
@MTOM(enabled = true)
public interface ContractScriptService {

    /**
     * Returns the log titles for the contract within the period; a title can then be passed to
     * getScriptLogList as its filter.
     */
    List<String> getScriptLogTitleList(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "period") Period period) throws Exception;

    /**
     * pageHolder is INOUT: the caller passes the requested Page in the holder and reads back the
     * Page the server puts into the same holder.
     */
    List<ContractScriptLog> getScriptLogList(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "period") Period period,
            @WebParam(name = "title") String title,
            @WebParam(name = "pageHolder", mode = WebParam.Mode.INOUT) Holder<Page> pageHolder) throws Exception;

    List<ContractScript> contractScriptList(int contractId) throws Exception;

    ContractScript contractScriptGet(int id) throws Exception;

    /**
     * The panel sends both unsaved records (id below 1) and edited ones here, with contractId,
     * scriptId, period and comment filled in.
     */
    void contractScriptUpdate(ContractScript contractScript) throws Exception;

    void contractScriptDelete(int id) throws Exception;

    /**
     * Both Java overloads are named additionalContractActionList, so this older one is published
     * under its own operation name and request and response wrapper classes to keep the SOAP
     * operations distinct.
     */
    @Deprecated
    @WebMethod(operationName = "additionalContractActionListOld")
    @RequestWrapper(className = "ru.seltevo.bgbilling.kernel.contract.script.common.jaxws.AdditionalContractActionListOldRequest")
    @ResponseWrapper(className = "ru.seltevo.bgbilling.kernel.contract.script.common.jaxws.AdditionalContractActionListOldResponse")
    List<AdditionalContractAction> additionalContractActionList(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "customer") boolean customer) throws Exception;

    /**
     * Same listing as the deprecated form, with an extra string-to-string map of parameters.
     */
    List<AdditionalContractAction> additionalContractActionList(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "customer") boolean customer,
            @WebParam(name = "params") MapHolder<String, String> params) throws Exception;

    /**
     * Runs the action with the given actionId for the contract, taking the same customer flag and
     * parameter map as the listing.
     */
    AdditionalContractActionResult additionalContractActionInvoke(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "actionId") int actionId,
            @WebParam(name = "customer") boolean customer,
            @WebParam(name = "params") MapHolder<String, String> params) throws Exception;
}
