package ru.seltevo.bgbilling.kernel.directory.api.client;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.ws.common.WSLinkedClient;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;

/**
 * Создание клиентских представлений справочников.
 */
public class ClientDirectoryFactory
{
	/**
	 * @param context клиентский контекст (порты веб-сервисов)
	 * @param clazz класс бина с аннотацией DirectoryItem
	 * @param moduleId код модуля
	 * @param cached кешировать с проверкой версии на сервере
	 */
	public static <K extends Id> Directory<K> newDirectory( WSLinkedClient context, Class<K> clazz, int moduleId, boolean cached )
		throws BGException
	{
		ClientDirectoryInfo<K> info = ClientDirectoryInfo.getInstance( clazz );
		try
		{
			return new ClientDirectoryView<>( context, info, moduleId, info.newService( context, moduleId ), cached );
		}
		catch( BGException e )
		{
			throw e;
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
	}
}
