package seltevo.billing.server.contract.logon;

import java.sql.Connection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Блокировки входа в личный кабинет по логину после серии неверных паролей.
 * <p>
 * Число неудачных попыток подряд хранится в contract_logon_last (n). Когда оно достигает
 * web.logon.error.count (по умолчанию 5, 0 - без блокировки), логин блокируется на
 * web.logon.lock.time секунд (по умолчанию 600) от времени последней попытки.
 */
public class ContractLogonLockCache
	extends BGLogger
{
	/**
	 * Логин - время окончания блокировки.
	 */
	private final Map<String, Date> lockMap = new ConcurrentHashMap<>();

	/**
	 * Время окончания действующей блокировки логина или null, если логин не заблокирован.
	 */
	public Date checkLogonLock( String login )
	{
		if( login == null )
		{
			return null;
		}

		Date lockTime = lockMap.get( login );
		if( lockTime == null )
		{
			return null;
		}

		if( lockTime.getTime() <= System.currentTimeMillis() )
		{
			lockMap.remove( login, lockTime );
			return null;
		}

		return lockTime;
	}

	/**
	 * Обновить блокировку логина по счётчику неудачных попыток договора.
	 */
	public void updateLogonLock( int contractId, String login )
	{
		if( contractId <= 0 || login == null )
		{
			return;
		}

		Setup setup = Setup.getSetup();
		int maxErrors = setup.getInt( "web.logon.error.count", 5 );
		long lockSeconds = setup.getLong( "web.logon.lock.time", 600 );

		if( maxErrors <= 0 )
		{
			lockMap.remove( login );
			return;
		}

		try( Connection con = setup.getDBConnectionFromPool() )
		{
			ContractLogonLast last = new LogonManager( con ).getContractLogonLast( contractId );
			if( last != null && last.getCounter() >= maxErrors && last.getDateTime() != null )
			{
				Date lockTime = new Date( last.getDateTime().getTime() + lockSeconds * 1000L );
				if( lockTime.getTime() > System.currentTimeMillis() )
				{
					lockMap.put( login, lockTime );
					return;
				}
			}
			lockMap.remove( login );
		}
		catch( Exception ex )
		{
			logError( ex );
		}
	}
}
