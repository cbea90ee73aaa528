package ru.seltevo.common.util;

/**
 * Условие отбора объектов.
 * 
 * @param <T> тип объекта
 */
@FunctionalInterface
public interface Matcher<T>
{
	/**
	 * Удовлетворяет ли объект условию.
	 */
	public boolean matched( T t );
}
