/*
 * Base tab panel that keeps a tab's id, title, icon and tooltip. Title and icon changes are pushed
 * to the parent BGTabbedPane once the panel has been added to it. The context constructor makes
 * the panel's input and action maps fall back to those of the main window's tab pane. On closing,
 * the panel is put into ClosedTabs and closing is allowed. getCopyTabPanel builds a fresh copy
 * only for BGServiceConfig panels.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.common.BGTabbedPane;

import javax.swing.Icon;
import javax.swing.JComponent;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

/**
 * Базовый класс закладок
 */
public abstract class BGUTabPanel
	extends BGUPanel
	implements AbstractTabPanel
{
	private String tabId;
	private String tabTitle;
	protected Icon tabIcon;
	protected String tabTip;

	public BGUTabPanel()
	{
	}

	public BGUTabPanel(ClientContext ctx)
	{
		super(ctx);

		// привязки клавиш и действия наследуются от панели вкладок главного окна
		getInputMap().setParent(BGClientBase.getFrame().getTabbedPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW));
		getActionMap().setParent(BGClientBase.getFrame().getTabbedPane().getActionMap());
	}

	public BGUTabPanel(ClientContext ctx, String tabId, String tabTitle)
	{
		// Runs the context constructor first, so the key binding parents are set before the id and
		// title are stored.
		this(ctx);

		this.tabId = tabId;
		this.tabTitle = tabTitle;
	}

	@Override
	public void setTabId(String tabID)
	{
		this.tabId = tabID;
	}

	@Override
	public String getTabId()
	{
		return this.tabId;
	}

	@Override
	public void setTabTitle(String tabTitle)
	{
		this.tabTitle = tabTitle;

		// Before the panel has a parent, only the stored title changes; the tab header is not
		// updated.
		if(getParent() != null)
		{
			((BGTabbedPane)getParent()).setTabTitle(this, tabTitle);
		}
	}

	public void setTabIcon(Icon tabIcon)
	{
		this.tabIcon = tabIcon;

		if(getParent() instanceof BGTabbedPane)
		{
			((BGTabbedPane)getParent()).setTabIcon(this, tabIcon);
		}
	}

	@Override
	public String getTabTitle()
	{
		return tabTitle;
	}

	@Override
	public boolean onClosing()
	{
		ClosedTabs.getInstance().put(this);

		return true;
	}

	public void onOpening()
	{
	}

	public void closeTab()
	{
		((BGTabbedPane)getParent()).removeTab(this);
	}

	/**
	 * Возвращает иконку вкладки
	 */
	public Icon getTabIcon()
	{
		return tabIcon;
	}

	public String getTabTip()
	{
		return tabTip;
	}

	public void setTabTip(String tabTip)
	{
		this.tabTip = tabTip;
	}

	/**
	 * Получить размножаемую панель
	 */
	public BGUTabPanel getCopyTabPanel(String tabTitle)
	{
		BGUTabPanel tabPanel = null;
		try
		{
			if(this instanceof BGServiceConfig)
			{
				// The copy is created from the class name. Any other panel type returns null, and
				// so does a failure, after the error dialog has been shown.
				tabPanel = Utils.newInstance(this.getClass().getName(), this.getClass());
				tabPanel.setTabTitle(tabTitle);
				((BGServiceConfig)tabPanel).initPanel(((BGServiceConfig)this).getPrefix(), this.getContext(), tabId, true);
				((BGServiceConfig)tabPanel).setData();
			}
		}
		catch(Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}
		return tabPanel;
	}
}
