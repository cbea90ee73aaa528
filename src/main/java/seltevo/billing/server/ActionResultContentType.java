package seltevo.billing.server;

/**
 * Тип результата операции (параметр contentType/ct запроса или атрибут contentType).
 */
public enum ActionResultContentType
{
	xml,
	html,
	jsp,
	json,
	binary,
	forward;

	/**
	 * Имя типа, как оно передаётся в запросе.
	 */
	public String getType()
	{
		return name();
	}

	/**
	 * Совпадает ли значение (сам тип или его строковое имя) с этим типом.
	 */
	public boolean isEquals( Object value )
	{
		return value == this || ( value != null && name().equalsIgnoreCase( value.toString() ) );
	}
}
