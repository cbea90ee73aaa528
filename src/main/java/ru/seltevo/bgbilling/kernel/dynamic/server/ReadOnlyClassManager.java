package ru.seltevo.bgbilling.kernel.dynamic.server;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptUpdatedEvent;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;

/**
 * Менеджер классов, только загружающий классы из БД: компилирует их другой процесс
 * ({@link ReadWriteClassManager}), а об обновлении сообщает событие {@link ScriptUpdatedEvent}.
 */
public class ReadOnlyClassManager
	extends DynamicClassManager
{
	public ReadOnlyClassManager( ClassLoader parentClassLoader )
	{
		super( parentClassLoader );
	}

	@Override
	protected void addListeners()
		throws BGException
	{
		EventProcessor.getInstance().addListener( new EventListener<ScriptUpdatedEvent>()
		{
			@Override
			public void notify( ScriptUpdatedEvent e, EventListenerContext ctx )
				throws BGException
			{
				// классы в БД обновлены - следующая загрузка возьмёт новый байт-код
				flushLoadedClassCache();
			}
		}, ScriptUpdatedEvent.class );
	}
}
