package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.util.Objects;

/**
 * Параметр модуля поиска договора: ключ, тип и текущее значение. Параметры равны, если равны
 * их ключи.
 */
public class WebContractSearchParam
{
	private final String key;
	private final WebContractSearchParamType type;
	private String value;

	public WebContractSearchParam( String key, WebContractSearchParamType type )
	{
		this.key = key;
		this.type = type;
	}

	public String getKey()
	{
		return key;
	}

	public WebContractSearchParamType getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	@Override
	public boolean equals( Object obj )
	{
		return obj instanceof WebContractSearchParam && Objects.equals( key, ((WebContractSearchParam)obj).key );
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode( key );
	}
}
