package ru.seltevo.common.util;

/**
 * Определяет границы диапазона объекта. Значение null означает отсутствие границы.
 * 
 * @param <T> тип объекта
 * @param <V> тип значения границы
 */
public interface Ranger<T, V>
{
	/**
	 * Нижняя граница (включительно) или null.
	 */
	public V getMinValue( T t );

	/**
	 * Верхняя граница (включительно) или null.
	 */
	public V getMaxValue( T t );
}
