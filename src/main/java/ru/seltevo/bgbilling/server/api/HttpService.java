package ru.seltevo.bgbilling.server.api;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * HTTP обработчик из динамического кода (сервлет {@link DynamicExecutor}), вызываемый
 * в серверном контексте.
 */
public interface HttpService
{
	public void service( HttpServletRequest request, HttpServletResponse response );
}
