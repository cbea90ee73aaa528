package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import org.w3c.dom.Element;

/**
 * Узел дерева меню личного кабинета: XML-элемент пункта (menuBar, menu, group, item...) и признак
 * перетаскивания - перемещение (из дерева) или копирование (из списка). Отображается заголовком
 * (атрибут title).
 */
public class WebMenuUserObject
	implements Transferable
{
	public static final DataFlavor FLAVOR = new DataFlavor( WebMenuUserObject.class, "WebMenuUserObject" );

	private final Element element;
	private boolean move;

	public WebMenuUserObject( Element element )
	{
		this.element = element;
	}

	public Element getElement()
	{
		return element;
	}

	public boolean isMove()
	{
		return move;
	}

	public void setMove( boolean move )
	{
		this.move = move;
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

	@Override
	public Object getTransferData( DataFlavor flavor )
		throws UnsupportedFlavorException
	{
		if( !isDataFlavorSupported( flavor ) )
		{
			throw new UnsupportedFlavorException( flavor );
		}
		return this;
	}

	@Override
	public String toString()
	{
		String title = element.getAttribute( "title" );
		return title.isEmpty() ? element.getNodeName() : title;
	}
}
