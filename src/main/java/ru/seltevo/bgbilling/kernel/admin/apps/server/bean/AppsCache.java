package ru.seltevo.bgbilling.kernel.admin.apps.server.bean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.kernel.admin.apps.common.bean.AppInfo;
import ru.seltevo.bgbilling.kernel.event.events.system.AppNotificationEvent;

/**
 * Сведения о запущенных приложениях, которые периодически публикуют уведомление о себе
 * (монитор приложений). Приложение, не приславшее уведомление за три своих периода публикации,
 * считается остановленным и убирается из списка.
 */
public class AppsCache
{
	private static final AppsCache INSTANCE = new AppsCache();

	public static AppsCache getInstanse()
	{
		return INSTANCE;
	}

	private final Map<Integer, AppInfo> appInfos = new ConcurrentHashMap<>();

	private AppsCache()
	{
	}

	/**
	 * Обновляет сведения о приложении по его уведомлению.
	 */
	public void update( AppNotificationEvent event )
	{
		AppInfo appInfo = new AppInfo()
			.setAppId( event.getAppId() )
			.setAppName( event.getAppName() )
			.setUptime( event.getUptime() )
			.setPublishPeriod( event.getPublishPeriod() )
			.setPublishLastTime( System.currentTimeMillis() )
			.setData( event.getData() );
		appInfos.put( event.getAppId(), appInfo );
	}

	/**
	 * Работающие приложения, по коду.
	 */
	public List<AppInfo> getAppInfos()
	{
		long now = System.currentTimeMillis();
		appInfos.values().removeIf( a -> a.getPublishPeriod() > 0 && now - a.getPublishLastTime() > 3L * a.getPublishPeriod() * 1000L );

		List<AppInfo> result = new ArrayList<>( appInfos.values() );
		result.sort( Comparator.comparingInt( AppInfo::getAppId ) );
		return result;
	}
}
