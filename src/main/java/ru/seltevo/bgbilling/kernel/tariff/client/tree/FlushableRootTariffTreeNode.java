package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import javax.swing.JMenuItem;

/**
 * Root node that tracks unsent tariff changes and offers a menu item to push them to the module.
 */
public abstract class FlushableRootTariffTreeNode
	extends	DefaultRootTariffTreeNode
{
	private boolean needFlush = false;
	
	private JMenuItem flushMenu;

	public FlushableRootTariffTreeNode()
	{
		super();
		flushMenu = new JMenuItem("Оповестить об изменениях");
	}
	
	/**
	 * Указать нод, как ожидающий обновления настроек тарифа
	 */
	public void markNeedFlush()
	{
		this.needFlush = true;
		if( flushMenu != null )
		{
			flushMenu.setEnabled(true);
		}
		// The tree is told right away so it can recheck its overall pending state.
		tree.checkNeedFlush();
	}

	/**
	 * Признак того, что нужно внести изменения в тариф
	 */
	public boolean isNeedFlush()
	{
		return this.needFlush;
	}

	/**
	 * Создать попап меню для нода
	 * */
	@Override
	protected void initRightClickMenu()
	{
		super.initRightClickMenu();

		flushMenu.setEnabled(true);
		rcMenu.addSeparator();
		rcMenu.add(flushMenu);
		// The menu item is enabled in every state, so flush() can be run even with nothing
		// pending.
		flushMenu.addActionListener(e -> flush());
	}

	/**
	 * Оповестить модуль об изменениях тарифа и обновить дерево
	 */
	public void flush()
	{
		// отправляем в модуль по MTree
		tree.mtreeChanged(getMTreeId());
		
		// The flag is cleared only after the module is notified and before the tree is rebuilt and
		// rechecked.
		needFlush = false;
		flushMenu.setEnabled(true);

		tree.updateTree();
		tree.checkNeedFlush();
	}
}
