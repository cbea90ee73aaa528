/*
 * Exposes contract reserves and reserve types as a web service over two DAOs and a reserve-type
 * directory from the service context. The DAOs are created lazily on first use and share the
 * service's connection. Changing or closing a reserve recalculates the contract's reserve total.
 * When the static ReserveDao.flagReserve flag is set, it also queues a ContractBalanceChangedEvent
 * that is published after the transaction commits.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ReserveTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.model.Period;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService")
public class ReserveServiceImpl
    extends AbstractService
    implements ReserveService
{
    /**
     * Both DAOs are null until their getter first runs; go through the getters rather than these
     * fields.
     */
    private ReserveDao reserveDao;
    private ReserveTypeDao reserveTypeDao;

    private ReserveDao getReserveDao()
    {
        if (reserveDao == null)
        {
            reserveDao = new ReserveDao(getConnection());
        }
        return reserveDao;
    }

    private ReserveTypeDao getReserveTypeDao()
    {
        if (reserveTypeDao == null)
        {
            reserveTypeDao = new ReserveTypeDao(getConnection());
        }
        return reserveTypeDao;
    }

    @Override
    public List<Reserve> reserveList(int contractId, Period period, int reserveMembers )
        throws Exception
    {
        return getReserveDao().getReserveList(contractId, period, reserveMembers );
    }

    @Override
    public int updateReserve(Reserve reserve )
        throws Exception
    {
        // The old sum is read before the update overwrites it. A new reserve (id below 1) counts
        // its whole sum, so 30 gives 30. An existing reserve stored at 100 and saved at 150 gives
        // 150 - 100 = 50.
        BigDecimal sumChange = reserve.getId() < 1 ? reserve.getSum() : reserve.getSum().subtract(getReserveDao().get(reserve.getId()).getSum());

        getReserveDao().update(reserve);

        // A zero change skips both the recalculation and the event, so saving a reserve without
        // changing its sum publishes nothing.
        if (sumChange.compareTo(BigDecimal.ZERO) != 0)
        {
            getReserveDao().recalculationSumReserve(reserve.getContractId());

            if (ReserveDao.flagReserve)
            {
                // Code 5 marks this event as coming from an update, while closeReserve uses 6; the
                // delta itself is the event amount.
                EventProcessor.getInstance().publishAfterCommit(
                        new ContractBalanceChangedEvent(reserve.getContractId(), 5, new Date(), sumChange) );
            }
        }

       // The id is read after the DAO call, not before it.
       return reserve.getId();
    }

    @Override
    public void closeReserve(int reserveId)
        throws Exception
    {
       // Recalculation and the event happen only when the DAO reports that it closed the reserve.
       // The reserve is then reloaded to get its contract and sum.
       if (getReserveDao().closeReserve(reserveId))
       {
           Reserve reserve = getReserveDao().get(reserveId);

           getReserveDao().recalculationSumReserve(reserve.getContractId());

           if (ReserveDao.flagReserve)
           {
               EventProcessor.getInstance().publishAfterCommit(
                       new ContractBalanceChangedEvent(reserve.getContractId(), 6, new Date(), reserve.getSum()) );
           }
       }
    }

    @Override
    public BigDecimal reserveSum(int contractId)
        throws Exception
    {
        return getReserveDao().getReserveSum(contractId);
    }

    @Override
    public ReserveType reserveTypeGet(int id)
        throws Exception
    {
        return context.getDirectory(ReserveType.class,  0).get(id);
    }

    @Override
    public List<ReserveType> reserveTypeList(boolean used)
        throws Exception
    {
        // With used true the DAO filters the list; otherwise the full directory list is returned.
        if (used)
            return getReserveTypeDao().list(used);
        else
            return context.getDirectory(ReserveType.class,  0).list();
    }

    @Override
    public int reserveTypeUpdate(ReserveType reserveType)
        throws Exception
    {
        context.getDirectory(ReserveType.class,  0).update(reserveType);

        return (reserveType.getId());
    }

    @Override
    public int reserveTypeDelete(int reserveTypeId)
        throws Exception
    {
        // Deleting is refused with a user-facing message while any reserve still references this
        // type.
        if (getReserveDao().isUseReserveType(reserveTypeId) )
            throw new BGMessageException("Данный тип резерва не был удален, так как есть резервы с таким типом.");

        return (context.getDirectory(ReserveType.class,  0).delete(reserveTypeId));
    }
}
