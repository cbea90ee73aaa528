/*
 * Declares the tariff web service contract: tariff plans, tariff groups, tariff variables with
 * their values, and a label tree per plan, each exposed as a SOAP operation that takes and returns
 * beans from the bean package. Each @WebParam name becomes the XML element name on the wire, and
 * the request and response wrapper classes in the jaxws package repeat those names and the service
 * namespace, so renaming a parameter here means changing the matching wrapper as well. Every
 * operation declares throws Exception, so failures in the implementation reach the client as SOAP
 * faults.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService
@XmlSeeAlso(IdTitle.class)
public interface TariffService
{
    /**
     * labelIds and moduleIds are lists, so each id travels as a repeated element; showUsed is a
     * plain int rather than a boolean.
     */
    @WebMethod
    public SearchResult<TariffPlan> searchTariffPlans(
            @WebParam(name="labelIds")
            List<Integer> labelIds,
            @WebParam(name="moduleIds")
            List<Integer> moduleIds,
            @WebParam(name="showUsed")
            int showUsed,
            @WebParam(name="page")
            Page page)
            throws Exception;

    @WebMethod
    public TariffPlan tariffPlanGet(
            @WebParam(name = "id")
            int id)
            throws Exception;

    @WebMethod
    public void tariffPlanDelete(
            @WebParam(name = "id")
            int id)
            throws Exception;

    @WebMethod
    public int tariffPlanUpdate(
            @WebParam(name = "tariffPlan")
            TariffPlan tariffPlan)
            throws Exception;

    /**
     * The wire names differ from the Java ones: labelIds is sent as contractLabelIds and filter as
     * title, and personType is a boxed Integer so a request may leave it out.
     */
    @WebMethod
    List<TariffPlan> tariffPlanList(
            @WebParam(name = "contractLabelIds")
            List<Integer> labelIds,
            @WebParam(name = "personType")
            Integer personType,
            @WebParam(name = "title")
            String filter)
            throws Exception;

    @WebMethod
    public List<IdTitle> tariffPlanTitles()
            throws Exception;

    @WebMethod
    public TariffGroup tariffGroupGet(
            @WebParam(name = "id")
            int id)
            throws Exception;

    @WebMethod
    public void tariffGroupDelete(
            @WebParam(name = "id")
            int id)
            throws Exception;

    @WebMethod
    public int tariffGroupUpdate(
            @WebParam(name = "tariffGroup")
            TariffGroup tariffGroup)
            throws Exception;

    @WebMethod
    public List<TariffGroup> tariffGroupList()
            throws Exception;

    /*************************************
     * TariffVar
     *************************************/

    /**
     * Получение списка переменных тарифных планов для определённого типа переменной
     */
    @WebMethod
    public List<TariffVar> tariffVars(
            @WebParam(name="tariffVarType")
            TariffVarType tariffVarType,
            @WebParam(name="tariffPlanIds")
            List<Integer> tariffPlanIds
            )
            throws Exception;

    @WebMethod
    public TariffVar tariffVarGet(
            @WebParam(name="tariffVarId")
            int tariffVarId)
            throws Exception;

    @WebMethod
    public int tariffVarUpdate(
            @WebParam(name="tariffVar")
            TariffVar tariffVar)
            throws Exception;

    /**
     * Unlike the plan and group deletes, which return nothing, this delete returns an int.
     */
    @WebMethod
    public int tariffVarDelete(
            @WebParam(name="tariffVarId")
            int tariffVarId)
            throws Exception;

    /**
     * Takes the variable type as a string code, whereas tariffVars takes a TariffVarType bean.
     */
    @WebMethod
    public List<IdTitle> tariffVarListItems(
            @WebParam(name="moduleId")
            int moduleId,
            @WebParam(name="varTypeCode")
            String varTypeCode
            )
            throws Exception;


    /*************************************
     * TariffVarValue
     *************************************/

    /**
     *  Получение списка значений для переменной.
     */
    @WebMethod
    public SearchResult<TariffVarValue> tariffVarValues(
            @WebParam(name="tariffVarId")
            int tariffVarId,
            @WebParam(name="page")
            Page page
            )
            throws Exception;

    /**
     * Returns nothing, which is why its response wrapper TariffVarValueSetResponse has no fields.
     */
    @WebMethod
    public void tariffVarValueSet(
            @WebParam(name="tariffVarValue")
            TariffVarValue tariffVarValue)
            throws Exception;

    /**
     * Takes the whole value bean rather than an id, and its int result comes back in the return
     * element of TariffVarValueDeleteResponse.
     */
    @WebMethod
    public int tariffVarValueDelete(
            @WebParam(name="tariffVarValue")
            TariffVarValue tariffVarValue)
            throws Exception;

    @WebMethod
    public List<TariffLabelItem> getTariffLabelTreeItemList(
            @WebParam(name = "tariffPlanId")
            int tariffPlanId)
            throws Exception;

    /**
     * Sends the whole item list for one plan in a single call; its request wrapper keeps
     * tariffPlanId ahead of items on the wire.
     */
    @WebMethod
    public void setTariffLabelTreeItemList(
            @WebParam(name = "tariffPlanId")
            int tariffPlanId,
            @WebParam(name = "items")
            List<TariffLabelItem> items)
            throws Exception;

    @WebMethod
    public int updateTariffLabelTreeItem(
            @WebParam(name = "tariffLabelItem")
            TariffLabelItem tariffLabelItem)
            throws Exception;

    /**
     * Returns a Set, so the ids come back with no duplicates and in no order the contract fixes.
     */
    @WebMethod
    public Set<Integer> getTariffLabelIds(
            @WebParam(name = "tariffPlanId")
            int tariffPlanId)
            throws Exception;

    @WebMethod
    public void removeTariffLabelTreeItem(
            @WebParam(name = "tariffLabelItemId")
            int tariffLabelItemId)
            throws Exception;

    /**
     * Looks up plans from the label side, the reverse direction of getTariffLabelIds.
     */
    @WebMethod
    public List<TariffPlan> getTariffListByLabelId(
            @WebParam(name = "labelId")
            int labelId)
            throws Exception;

}
