/*
 * Builds one tab per contract module that supplies a ServiceReportPanel class in its client
 * package, and refreshes only the selected tab. init(editor) asks ModuleService for the contract's
 * modules, creates each panel while a ClientContext for it is pushed, and adds it under the module
 * title. setData refreshes the selected tab once, until an UpdateContractTreeEvent clears the
 * inited flag. For this contract, that event also rebuilds all tabs, with fl set so the change
 * listener skips refreshes during the rebuild. Delete and edit go to the selected tab when it is a
 * BGPanel.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.services.ServicePanel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;

/**
 * Панель для отображения отчетной информации по договору.
 * Представляет собой вкладки реализованных в модулях отчетных представлений
 * по данным заданного договора.
 */
public class ContractPanel_Report
	extends ContractPanel
	implements EventSubscriber<UpdateContractTreeEvent>
{
	private JTabbedPane reportTabbedPane = new JTabbedPane();

	/**
	 * init(editor) fills the tabs before jbInit places the tabbed pane. Subscribing last means
	 * events reach a panel that is already built.
	 */
	public ContractPanel_Report(ContractEditor editor)
	{
		init(editor);

		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}

		EventBus.subscribe(UpdateContractTreeEvent.class, this);
	}

	private void jbInit() throws Exception
	{
		reportTabbedPane.setTabPlacement(JTabbedPane.TOP);
		setLayout(new GridBagLayout());
		add(reportTabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Cleared by onEvent, so the next setData refreshes the selected tab again.
	 */
	private boolean inited = false;

	@Override
	public void setData()
	{
		if (!inited)
		{
			inited = true;
			refreshSelectedPanel();
		}
	}

	/**
	 * A BGPanel gets trySetData and a BGUPanel gets the "refresh" action; any other panel, or no
	 * selection, is left alone.
	 */
	protected void refreshSelectedPanel()
	{
		JPanel panel = getSelectedTab();
		if (panel != null)
		{
			if (panel instanceof BGPanel)
			{
				((BGPanel)panel).trySetData();
			}
			else if (panel instanceof BGUPanel)
			{
				((BGUPanel)panel).performAction("refresh");
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// A "refresh" command refreshes the selected tab instead of going to the superclass; other
		// commands go to ContractPanel.
		if (e.getActionCommand() == "refresh")
		{
			refreshSelectedPanel();
			return;
		}
		super.actionPerformed(e);
	}

	@Override
	public void init(ContractEditor editor)
	{
		super.init(editor);
		// Tabs are built only while the pane is empty, which is why onEvent removes every tab
		// before calling init.
		if (reportTabbedPane.getTabCount() == 0)
		{
			try
			{
				reportTabbedPane.removeAll();

				ModuleService moduleService = getContext().getWebService(ModuleService.class, 0);
				List<BGModule> contractModules = moduleService.contractModules(getContractId());

				if (Utils.notEmptyCollection(contractModules))
				{
					for (BGModule bgModule : contractModules)
					{
						int packageID = bgModule.getId();
						String packageName = bgModule.getInstalledModule().getPackageClient();
						String packageTitle = bgModule.getTitle();
						// Modules with no client package, no title or an id of -1 get no tab.
						if (packageName != null && packageTitle != null && packageID != -1)
						{
							try
							{
								String className = packageName + ".ServiceReportPanel";
								// The module id is read from the package's ".setup" resource
								// bundle under "module.id", falling back to this panel's module.
								String module = ClientUtils.getValueFromResourceBundle(packageName + ".setup", "module.id", this.module);

								ClientContext context = new ClientContext(module, packageID, this.getContractId(), rb_name);

								// The context stays pushed while the panel is built and is popped
								// in finally, even on an exception or on continue.
								ClientContext.push(context);
								try
								{
									JPanel panel = Utils.newInstance(className, JPanel.class);
									// A ServicePanel is given the contract and module ids. For a
									// BGUPanel, the first instance is replaced by one built
									// through its ClientContext constructor. Any other type gets
									// no tab.
									if (panel instanceof ServicePanel)
									{
										((ServicePanel)panel).init(this.getContractId(), packageID);
									}
									else if (panel instanceof BGUPanel)
									{
										Constructor<?> constructor = panel.getClass().getConstructor(ClientContext.class);
										panel = (BGUPanel)constructor.newInstance(context);
									}
									else
									{
										continue;
									}
									reportTabbedPane.add(panel, packageTitle);
								}
								finally
								{
									ClientContext.pop();
								}
							}
							catch (Exception ex)
							{
								// A failure for one module is shown, and the loop goes on to the
								// next.
								ClientUtils.showErrorMessageDialog(ex);
							}
						}
					}
				}

				reportTabbedPane.addChangeListener((ChangeEvent e) -> {
						// Refreshes the newly selected tab when the user switches tabs, except
						// while onEvent is rebuilding.
						if (!fl)
							refreshSelectedPanel();
					});

			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
	}

	private JPanel getSelectedTab()
	{
		// The cast holds because only JPanel instances are added as tabs.
		return (JPanel)reportTabbedPane.getSelectedComponent();
	}

	@Override
	public void deleteItem()
	{
		Component comp = reportTabbedPane.getSelectedComponent();
		if (comp instanceof BGPanel)
		{
			((BGPanel)comp).deleteItem();
		}
	}


	@Override
	public void editItem()
	{
		Component comp = reportTabbedPane.getSelectedComponent();
		if (comp instanceof BGPanel)
		{
			((BGPanel)comp).editItem();
		}
	}

	@Override
	public void onEvent(UpdateContractTreeEvent event)
	{
		// The inited flag is cleared for an event about any contract, but the tabs are rebuilt
		// only for this one.
		inited = false;
		fl = true;

		if (event.getContractId() == getContractId())
		{
			// Removing every tab brings the tab count to zero, so init rebuilds the tabs instead
			// of skipping.
			while (reportTabbedPane.getTabCount() > 0)
			{
				reportTabbedPane.removeTabAt(0);
			}
			init(editor);
		}

		fl = false;
	}
}
