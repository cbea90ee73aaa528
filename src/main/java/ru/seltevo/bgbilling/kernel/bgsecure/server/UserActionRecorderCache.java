package ru.seltevo.bgbilling.kernel.bgsecure.server;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;

/**
 * Идущие записи действий пользователей (мониторинг прав), по коду пользователя.
 * Проверка прав вызывает {@link #recIfEnable}, и действие добавляется в запись пользователя,
 * если она ведётся.
 */
public class UserActionRecorderCache
{
	private static final UserActionRecorderCache INSTANCE = new UserActionRecorderCache();

	public static UserActionRecorderCache getInstance()
	{
		return INSTANCE;
	}

	private final Map<Integer, RequestRecordLog> inProgress = new ConcurrentHashMap<>();

	private UserActionRecorderCache()
	{
	}

	/**
	 * Записи, которые ведутся сейчас, по коду пользователя.
	 */
	public Map<Integer, RequestRecordLog> getInProgress()
	{
		return inProgress;
	}

	/**
	 * Добавляет действие в запись пользователя, если для него ведётся запись.
	 */
	public void recIfEnable( int userId, String moduleId, String service, String operation, String description, Object actionId )
	{
		RequestRecordLog log = inProgress.get( userId );
		if( log == null )
		{
			return;
		}

		RecordAction action = new RecordAction();
		action.setModuleId( moduleId );
		action.setService( service );
		action.setOperation( operation );
		action.setDescription( description );
		action.setActionId( actionId != null ? String.valueOf( actionId ) : null );

		synchronized( log )
		{
			log.getActions().add( action );
			log.setAllActionsCount( log.getAllActionsCount() + 1 );
		}
	}

	/**
	 * Заканчивает запись пользователя: убирает её из идущих и ставит время окончания.
	 *
	 * @return остановленная запись или null, если запись не велась
	 */
	public RequestRecordLog stopRecording( int userId )
	{
		RequestRecordLog log = inProgress.remove( userId );
		if( log != null )
		{
			synchronized( log )
			{
				log.setEndRecordingTime( new Date() );
				log.setActions( new HashSet<>( log.getActions() ) );
			}
		}
		return log;
	}
}
