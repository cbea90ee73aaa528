/*
 * Passes a request (returns 1) when the contract status valid on the request's date is one of the
 * ids configured in "status". Returns 0 when the status differs, when no status is found, or when
 * the lookup fails, in which case the failure is logged.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Узел проверяет тип статуса на договоре.
 */
public class StatusTariffTreeNode
    extends DefaultTariffTreeNode<AbstractTariffRequest<?>, TariffContext>
{
    /**
     * Идентификаторы статусов. Если на дату запроса на объекте
     * установлен один из этих статусов, то вернет 1 иначе 0
     */
    private List<Integer> statusIds = new ArrayList<>();

    public StatusTariffTreeNode(int id, ParameterMap parameterMap)
    {
        super(id, parameterMap);
        statusIds = Utils.toIntegerList(parameterMap.get("status", ""));
    }

    @Override
    protected int executeImpl(Long treeNodeId, AbstractTariffRequest<?> tariffRequest, TariffContext tariffContext)
    {   
        int contractId = tariffRequest.contractId;
        
        try
        {
            // A new DAO is created on the request's connection for every call.
            ContractStatusDao contractStatusDao = new ContractStatusDao(tariffRequest.getConnection());
            // The request time is reduced to a date, so the time of day does not affect which
            // status is found.
            LocalDate date = TimeUtils.convertDateToLocalDate(tariffRequest.getTime().getTime());
            // The status is looked up by contract id, the request's object id and that date.
            ContractStatus contractStatus = contractStatusDao.getStatus(contractId, tariffRequest.getObjectId(), date);
            if (contractStatus == null)
                return 0;
            if (statusIds.contains(contractStatus.getStatus()))
                return 1;
            return 0;
        }
        catch (Exception ex)
        {
            logError(ex);
        }
        
        return 0;
    }
}
