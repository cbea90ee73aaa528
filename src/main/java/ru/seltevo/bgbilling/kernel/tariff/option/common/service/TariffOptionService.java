package ru.seltevo.bgbilling.kernel.tariff.option.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;

/**
 * Сервис тарифных опций: справочник опций и режимов их активации, опции договора (активация,
 * деактивация, реактивация, удаление, история).
 */
@WebService
public interface TariffOptionService
{
    @WebMethod
    public TariffOption tariffOptionGet(
            @WebParam(name = "id")
            int id)
            throws Exception;

    @WebMethod
    public List<TariffOption> tariffOptionList()
            throws Exception;

    /**
     * Опции, доступные договору на дату (null - сейчас); currentContractOptionList - действующие
     * опции договора (null - загрузить).
     */
    @WebMethod
    public List<TariffOption> tariffOptionListAvailable(
            @WebParam(name = "contractId")
            int contractId,
            @WebParam(name = "date")
            Date date,
            @WebParam(name = "currentContractOptionList")
            List<ContractTariffOption> currentContractOptionList,
            @WebParam(name = "onlyAvailable")
            boolean onlyAvailable,
            @WebParam(name = "web")
            boolean web)
            throws Exception;

    @WebMethod
    public List<TariffOption> tariffOptionWebList(
            @WebParam(name = "contractId")
            int contractId,
            @WebParam(name = "date")
            Date date,
            @WebParam(name = "fullOptionList")
            List<TariffOption> fullOptionList)
            throws Exception;

    @WebMethod
    public void tariffOptionUpdate(
            @WebParam(name = "option")
            TariffOption option)
            throws Exception;

    @WebMethod
    public void tariffOptionDelete(
            @WebParam(name = "id")
            int id)
            throws Exception;

    @WebMethod
    public List<TariffOptionActivateMode> tariffOptionActivateModeList(
            @WebParam(name = "optionId")
            int optionId,
            @WebParam(name = "date")
            Date date)
            throws Exception;

    @WebMethod
    public TariffOptionActivateMode tariffOptionActivateModeGet(
            @WebParam(name = "optionId")
            int optionId,
            @WebParam(name = "modeId")
            int modeId)
            throws Exception;

    @WebMethod
    public List<ContractTariffOption> contractTariffOptionList(
            @WebParam(name = "contractId")
            int contractId,
            @WebParam(name = "date")
            Date date)
            throws Exception;

    @WebMethod
    public List<ContractTariffOption> contractTariffOptionListWeb(
            @WebParam(name = "contractId")
            int contractId,
            @WebParam(name = "date")
            Date date,
            @WebParam(name = "list")
            List<ContractTariffOption> list)
            throws Exception;

    @WebMethod
    public void contractTariffOptionActivate(
            @WebParam(name = "contractTariffOptionData")
            ContractTariffOptionData contractTariffOptionData)
            throws Exception;

    /**
     * @return код созданного расхода или 0
     */
    @WebMethod
    public int contractTariffOptionActivateWhithSum(
            @WebParam(name = "contractTariffOptionData")
            ContractTariffOptionData contractTariffOptionData)
            throws Exception;

    @WebMethod
    public void contractTariffOptionDeactivate(
            @WebParam(name = "contractId")
            int contractId,
            @WebParam(name = "contractOptionId")
            int contractOptionId)
            throws Exception;

    @WebMethod
    public void contractTariffOptionReactivate(
            @WebParam(name = "contractId")
            int contractId,
            @WebParam(name = "contractOptionId")
            int contractOptionId)
            throws Exception;

    @WebMethod
    public List<ContractTariffOption> contractTariffOptionHistory(
            @WebParam(name = "contractId")
            int contractId,
            @WebParam(name = "date")
            Date date,
            @WebParam(name = "web")
            boolean web)
            throws Exception;

    @WebMethod
    public void contractTariffOptionDelete(
            @WebParam(name = "contractId")
            int contractId,
            @WebParam(name = "id")
            int id,
            @WebParam(name = "customer")
            boolean customer)
            throws Exception;

    /**
     * Настройки опций для клиента, JSON-массив объектов name/value.
     */
    @WebMethod
    public String configOption()
            throws Exception;
}
