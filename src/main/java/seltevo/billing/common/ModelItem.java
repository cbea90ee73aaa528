package seltevo.billing.common;

import java.util.Collection;

/**
 * Модель данных, значения которой передаются в запрос по списку разрешенных ключей.
 */
public interface ModelItem
{
	/**
	 * Ключи, значения которых передаются в запрос.
	 */
	public Collection<String> getAllowKeys();

	public Object getValue( String key );
}
