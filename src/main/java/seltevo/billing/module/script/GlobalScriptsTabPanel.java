/*
 * Top-level tab for global scripts. An outer `JTabbedPane` holds a "Скрипты" tab, itself a nested
 * pane with a `GlobalScriptPanel` and the `GlobalScripts` list, and a "Логи" tab with a
 * `ContractScriptLogPanel`. The toolbar methods `setData`, `newItem`, `editItem` and `deleteItem`
 * take the selected component and, if it is the nested pane, take that pane's selected tab. They
 * then call `performAction` with "refresh", "new", "edit" or "delete" on a `BGUPanel`, or the
 * matching `BGPanel` method on anything else. The log tab loads on its first selection, while the
 * script panels load during construction.
 */
package seltevo.billing.module.script;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractScriptLogPanel;
import ru.seltevo.bgbilling.kernel.script.client.GlobalScriptPanel;

/**
 * Главная панель модуля скриптов.
 */
public class GlobalScriptsTabPanel extends BGTabPanel
{
	/**
	 * Same string that the constructor passes to `super`.
	 */
	public static final String TAB_ID = "GlobalScripts";

	private JTabbedPane tabPanel = new JTabbedPane();
	
	/**
	 * Becomes true on the first selection of the log tab, so later selections do not load the logs
	 * again.
	 */
	private boolean logWasInit = false;

	public GlobalScriptsTabPanel()
	{
		super("GlobalScripts", "Глобальные скрипты поведения");

		module = "script.global";

		try
		{
			jbInit();
		}
		catch(Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}

	}

	private void jbInit() throws Exception
	{
		// The `GlobalScripts` constructor already loads its own table.
		GlobalScripts oldGsPanel = new GlobalScripts();

		GlobalScriptPanel globScriptPanel = new GlobalScriptPanel();

		ContractScriptLogPanel gsl = new ContractScriptLogPanel(true);

		JTabbedPane pane = new JTabbedPane();

		pane.addTab("Классы Java", globScriptPanel);
		pane.addTab("Скрипты BGBS", oldGsPanel);


		tabPanel.addTab( "Скрипты", pane );
		tabPanel.addTab( "Логи", gsl );
		
		// логи загружаются при первом открытии вкладки
		tabPanel.addChangeListener( e -> {
			// Index 1 is the log tab only because it was added second, so reordering the tabs
			// would change which tab triggers this load.
			if( !logWasInit && tabPanel.getSelectedIndex() == 1) {
				logWasInit = true;
				gsl.performAction( "refresh" );
			}
		} );

		setLayout(new GridBagLayout());

		add( tabPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0) );

		// Only `GlobalScriptPanel` needs an explicit first refresh, because the `GlobalScripts`
		// panel loads itself in its constructor.
		globScriptPanel.performAction( "refresh" );
	}

	// вызываем текущий метод загрузки данных у выбранной вкладки
	@Override
	public void setData()
	{
		// The log tab is not a nested pane, so it takes the final branch and is cast to `BGPanel`.
		final Component comp = tabPanel.getSelectedComponent();
		if( comp instanceof JTabbedPane )
		{
			Component selected = ((JTabbedPane) comp).getSelectedComponent();
			if( selected instanceof BGUPanel )
				((BGUPanel)selected).performAction( "refresh" );
			else
				((BGPanel)selected).trySetData();
		}
		else
			((BGPanel)comp).trySetData();
	}
	
	
	@Override
	public void newItem()
	{
		// Same two-level dispatch as `setData`, with "new" for a `BGUPanel`.
		final Component comp = tabPanel.getSelectedComponent();
		if( comp instanceof JTabbedPane )
		{
			final Component selected = ((JTabbedPane) comp).getSelectedComponent();
			if( selected instanceof BGUPanel )
				((BGUPanel)selected).performAction( "new" );
			else
				((BGPanel)selected).newItem();
		}
		else
			((BGPanel)comp).newItem();
	}
	
	
	@Override
	public void editItem()
	{
		// Same dispatch, with "edit" for a `BGUPanel`.
		final Component comp = tabPanel.getSelectedComponent();
		if( comp instanceof JTabbedPane )
		{
			Component selected = ((JTabbedPane) comp).getSelectedComponent();
			if( selected instanceof BGUPanel ) 
				((BGUPanel)selected).performAction( "edit" );
			else 
				((BGPanel)selected).editItem();
		}
		else
			((BGPanel)comp).editItem();
	}
	
	@Override
	public void deleteItem()
	{
		// Same dispatch, with "delete" for a `BGUPanel`, and `GlobalScripts` then forwards the
		// call to its editor if that editor is showing.
		final Component comp = tabPanel.getSelectedComponent();
		if( comp instanceof JTabbedPane )
		{
			Component selected = ((JTabbedPane) comp).getSelectedComponent();
			if( selected instanceof BGUPanel ) 
				((BGUPanel)selected).performAction( "delete" );
			else 
				((BGPanel)selected).deleteItem();
		}
		else
			((BGPanel)comp).deleteItem();
	}
}
