package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.datatransfer.DataFlavor;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.bgsecure.client.UserMenuUserObject;

/**
 * Узел дерева меню личного кабинета: XML-элемент пункта (menuBar, menu, group, item...) и признак
 * перетаскивания - перемещение (из дерева) или копирование (из списка). Отображается заголовком
 * (атрибут title). Устроен как узел меню пользователя, но переносится под своим форматом {@link #FLAVOR}.
 */
public class WebMenuUserObject
	extends UserMenuUserObject
{
	public static final DataFlavor FLAVOR = new DataFlavor( WebMenuUserObject.class, "WebMenuUserObject" );

	public WebMenuUserObject( Element element )
	{
		super( element );
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { FLAVOR };
	}

	@Override
	public boolean isDataFlavorSupported( DataFlavor flavor )
	{
		return FLAVOR.equals( flavor );
	}
}
