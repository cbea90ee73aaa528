package ru.seltevo.bgbilling.common.bean;

import java.io.IOException;

/**
 * Значение параметра запроса, которое само записывает себя в поток при отправке
 * (например, большой XML-документ), вместо того чтобы заранее строиться в строку.
 */
public abstract class Writable
{
	private final Class<?> type;

	/**
	 * @param type тип приемника, который получит {@link #write(Object)}: Writer или OutputStream
	 */
	public Writable( Class<?> type )
	{
		this.type = type;
	}

	public Class<?> getType()
	{
		return type;
	}

	/**
	 * Записывает значение в приемник заданного в конструкторе типа.
	 */
	public abstract void write( Object w )
		throws IOException;
}
