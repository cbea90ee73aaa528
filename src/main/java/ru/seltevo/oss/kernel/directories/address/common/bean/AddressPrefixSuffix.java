package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;

/**
 * Элемент адреса с префиксом и суффиксом названия ("ул.", "пр-т"...).
 */
public interface AddressPrefixSuffix
{
	public String getTitlePrefix();

	public void setTitlePrefix( String titlePrefix );

	public String getTitleSuffix();

	public void setTitleSuffix( String titleSuffix );

	public String getTitle();

	/**
	 * Полное название с префиксом и суффиксом, например "ул. Ленина".
	 */
	public default String toTitle()
	{
		return AddressStruct.toTitle( getTitlePrefix(), getTitle(), getTitleSuffix() );
	}
}
