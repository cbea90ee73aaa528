package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.util.Date;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.common.TimeUtils;

/**
 * Проверки смены статуса договора на сервере.
 */
public class ServerStatusUtil
{
	/**
	 * Проверка перед сменой статуса: если у договора (объекта) есть статусы, начинающиеся позже
	 * начала нового, они будут перекрыты, и без подтверждения смена не выполняется - в result
	 * записываются result=confirm и текст вопроса в message.
	 *
	 * @return true - смену можно выполнять
	 */
	public static boolean checkStatusChange( int contractId, int userId, ContractStatus contractStatus, boolean confirmChecked,
											 Map<String, String> result )
		throws Exception
	{
		return checkStatusChange( contractId, contractStatus.getObjectId(), userId, contractStatus.getStatus(), contractStatus.getDateFrom(),
								  contractStatus.getDateTo(), contractStatus.getComment(), confirmChecked, result );
	}

	/**
	 * @see #checkStatusChange(int, int, ContractStatus, boolean, Map)
	 */
	public static boolean checkStatusChange( int contractId, int objectId, int userId, int statusId, Date dateFrom, Date dateTo, String comment,
											 boolean confirmChecked, Map<String, String> result )
		throws Exception
	{
		if( confirmChecked || dateFrom == null )
		{
			return true;
		}

		ServerContext context = (ServerContext)ServerContext.get();
		ContractStatusDao contractStatusDao = new ContractStatusDao( context.getConnection() );

		int count = 0;
		for( ContractStatus status : contractStatusDao.list( contractId, objectId, TimeUtils.convertDateToLocalDate( dateFrom ) ) )
		{
			if( status.getObjectId() != objectId )
			{
				continue;
			}
			if( TimeUtils.dateBefore( dateFrom, status.getDateFrom() ) && ( dateTo == null || !TimeUtils.dateBefore( dateTo, status.getDateFrom() ) ) )
			{
				count++;
			}
		}

		if( count == 0 )
		{
			return true;
		}

		result.put( "result", "confirm" );
		result.put( "message", "Новый статус перекрывает " + count + " запланированных статус(а) с более поздней датой начала. Продолжить?" );
		return false;
	}
}
