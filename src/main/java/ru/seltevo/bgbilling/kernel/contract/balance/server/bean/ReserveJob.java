package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.util.Date;
import java.util.concurrent.Callable;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.oss.kernel.job.server.JobContext;

/**
 * Задание закрытия резерва по окончании его периода (параметр reserveId).
 */
public class ReserveJob
    implements Callable<Object>
{
    public static final String PARAM_RESERVE_ID = "reserveId";

    @Override
    public Object call()
        throws Exception
    {
        JobContext context = JobContext.get();

        Connection con = context.getConnection();

        ParameterMap params = context.getJobParams();

        int reserveId = params.getInt( PARAM_RESERVE_ID, -1 );
        if( reserveId <= 0 )
        {
            return null;
        }

        ReserveDao reserveDao = new ReserveDao( con );

        // резерв закрывается один раз: повторный запуск для закрытого резерва ничего не меняет
        if( !reserveDao.closeReserve( reserveId ) )
        {
            return null;
        }

        Reserve reserve = reserveDao.get( reserveId );
        if( reserve == null )
        {
            return null;
        }

        reserveDao.recalculationSumReserve( reserve.getContractId() );

        if( ReserveDao.flagReserve )
        {
            EventProcessor.getInstance().publish( new ContractBalanceChangedEvent( reserve.getContractId(), 6, new Date(), reserve.getSum() ) );
        }

        return reserve;
    }
}
