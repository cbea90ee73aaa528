/*
 * Admin panel for number resources, laid out like the IP one, with a category tree tab that allows
 * editing and a management tab, all bound to the "admin.resource" module. setData and
 * actionPerformed go to whichever tab is selected, and each tab switch reloads the newly shown
 * tab.
 */
package seltevo.billing.module.admin.resource;

import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGPanel;

public class NumberResourcePanel
	extends ServiceConfigTabbedPanel
{
	private JTabbedPane tabbedPanel = new JTabbedPane();
	private NumberResourceCategoriesTreePanel categoriesEditor = new NumberResourceCategoriesTreePanel(true);
	private NumberResourceManager resourceManager = new NumberResourceManager();

	public NumberResourcePanel()
	{
		jbInit();
	}

	private void jbInit()
	{
		setLayout(new GridBagLayout());

		add(tabbedPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		tabbedPanel.addTab("Категории", categoriesEditor);
		tabbedPanel.addTab("Управление", resourceManager);
		// The listener is added after the tabs, so adding them triggers no reload.
		tabbedPanel.addChangeListener(e -> setData());
	}

	@Override
	public void setData()
	{
		((BGPanel)tabbedPanel.getComponentAt(tabbedPanel.getSelectedIndex())).trySetData();
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		((BGPanel)tabbedPanel.getComponentAt(tabbedPanel.getSelectedIndex())).actionPerformed(e);
	}

	@Override
	public void init(String module, int mid)
	{
		// The module argument is not used. All three panels get "admin.resource" and the given
		// module id, guarded by the inherited init flag.
		if (!init) {
			super.init("admin.resource", mid);
			categoriesEditor.init("admin.resource", mid);
			resourceManager.init("admin.resource", mid);
		}
	}
}
