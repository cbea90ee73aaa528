package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.bgbilling.kernel.contract.script.server.bean.ContractScriptLogDao;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * @deprecated
 * use {@link ContractScriptLogDao}
 */
@Deprecated
public class ContractScriptLogManager
	extends	BGLogger
{
	private DefaultServerSetup setup;

	/**
	 * Конструктор.
	 *
	 * @param setup Настройки сервера.
	 */
	public ContractScriptLogManager( DefaultServerSetup setup )
	{
		this.setup = setup;
	}

	public List<ContractScriptLog> getScriptLogList( int cid, Date start, Date end )
	{
		return getScriptLogList( cid, start, end, null );
	}

	/**
	 * Выборка журнала выполнения скриптов.
	 *
	 * @param cid Id лицевого счета contract.
	 * @param start Дата начала периода.
	 * @param end Дата конца переода.
	 * @param page Страница выборки.
	 * @return Список журналов выполнения скриптов за указанный период для указанного счета.
	 */
	public List<ContractScriptLog> getScriptLogList( int cid, Date start, Date end, Page page )
	{
		List<ContractScriptLog> result = new ArrayList<ContractScriptLog>();

		// A null start gives an empty list without touching the database.
		if( start == null )
			return result;

		// The table is chosen from the month of start only, so rows of other months in the period
		// are not read.
		String tableName = ServerUtils.getMonthTableName("log_function_process", start);

		// The pooled connection is closed on exit. On error the empty list is returned.
		try( Connection con = setup.getDBTrashOrSlaveConnectionFromPool( tableName ) )
		{
			result = new ContractScriptLogDao( con, tableName ).getScriptLogList( cid, new Period( start, end ), null, page );
		}
		catch( Exception ex )
		{
			logError( ex );
		}

		return result;
	}
}
