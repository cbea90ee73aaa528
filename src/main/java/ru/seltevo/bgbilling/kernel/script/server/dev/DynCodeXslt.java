package ru.seltevo.bgbilling.kernel.script.server.dev;

import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Класс динамического кода, вызываемый из XSL-преобразования (отчёты, шаблоны печати)
 * через расширение DynCodeExecuter.
 */
public interface DynCodeXslt
{
	/**
	 * Вызов из XSLT: dyncode:execute(className, 'execute', args...).
	 */
	public Object execute( Setup setup, Connection con, Object[] args )
		throws Exception;
}
