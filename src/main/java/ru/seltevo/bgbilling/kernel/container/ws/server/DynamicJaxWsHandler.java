package ru.seltevo.bgbilling.kernel.container.ws.server;

import jakarta.servlet.ServletContext;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Обработчик веб-сервисов, реализации которых загружаются из динамического кода: на время
 * создания конечной точки используется загрузчик класса реализации, опубликованные конечные
 * точки сбрасываются при перекомпиляции кода.
 */
public abstract class DynamicJaxWsHandler
	extends AbstractJaxWsHandler
{
	public DynamicJaxWsHandler( ServletContext context )
		throws BGException
	{
		super( context );
	}
}
