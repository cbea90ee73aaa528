package ru.seltevo.common.logging;

import org.apache.logging.log4j.ThreadContext;

/**
 * Вложенный контекст логирования текущего потока (стек log4j ThreadContext, выводится
 * в шаблонах через %x / %NDC).
 */
public class BGNestedContext
{
	/**
	 * Добавляет контекст на вершину стека.
	 */
	public static void push( String context )
	{
		ThreadContext.push( context );
	}

	/**
	 * Снимает контекст с вершины стека.
	 * 
	 * @return снятый контекст или пустая строка, если стек пуст
	 */
	public static String pop()
	{
		return ThreadContext.pop();
	}

	/**
	 * Контекст на вершине стека без снятия или пустая строка.
	 */
	public static String peek()
	{
		return ThreadContext.peek();
	}
}
