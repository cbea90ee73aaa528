package ru.seltevo.bgbilling.kernel.customer.common.bean;

/**
 * Тип контакта контрагента: key - путь в JSON данных контрагента, description - название.
 * Имя типа в нижнем регистре - имя массива в customer/contact.
 */
public enum CustomerContactType
{
	PHONE( "/customer/contact/phone", "Телефон" ),
	MOBILE( "/customer/contact/mobile", "Мобильный телефон" ),
	EMAIL( "/customer/contact/email", "E-mail" );

	public final String key;
	public final String description;

	private CustomerContactType( String key, String description )
	{
		this.key = key;
		this.description = description;
	}

	public String key()
	{
		return key;
	}

	@Override
	public String toString()
	{
		return description;
	}
}
