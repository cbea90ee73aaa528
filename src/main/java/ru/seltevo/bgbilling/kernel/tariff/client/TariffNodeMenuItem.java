package ru.seltevo.bgbilling.kernel.tariff.client;

import javax.swing.JDialog;

import ru.seltevo.bgbilling.kernel.tariff.client.tree.DefaultTariffTreeNode;

/**
 * Дополнительный пункт контекстного меню узла дерева тарифа (задаётся в конфигурации типа узла
 * элементом menu с атрибутами class и title). При выборе пункта вызывается init с узлом, затем
 * показывается диалог getDialog (модальный).
 */
public abstract class TariffNodeMenuItem
{
	protected DefaultTariffTreeNode _node;

	private String title;

	public void init( DefaultTariffTreeNode node )
	{
		this._node = node;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public abstract JDialog getDialog();
}
