package ru.seltevo.bgbilling.kernel.customer.common.bean;

import java.io.Serializable;

/**
 * Контакт контрагента: название и значение (телефон, e-mail).
 */
public class CustomerContactItem implements Serializable
{
	private String name = "";

	private String value = "";

	public String getName()
	{
		return name;
	}

	public CustomerContactItem setName( String name )
	{
		this.name = name;
		return this;
	}

	public String getValue()
	{
		return value;
	}

	public CustomerContactItem setValue( String value )
	{
		this.value = value;
		return this;
	}
}
