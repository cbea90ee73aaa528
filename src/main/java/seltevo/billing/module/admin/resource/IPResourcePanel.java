/*
 * Admin panel for IP resources, with one tab for editing the IP category tree and one for managing
 * the resources. It also defines the IP variants of the shared category editor, category tree and
 * use-history view, which differ from their bases only in the action prefix, table header key and
 * extra request attributes they set. Loading data and forwarding actions both go to whichever tab
 * is selected, and every tab switch reloads the newly shown tab.
 */
package seltevo.billing.module.admin.resource;

import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.common.bean.IPUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;

public class IPResourcePanel
	extends ServiceConfigTabbedPanel
{
	public static class IPCategoryEditor
		extends CategoryEditor
	{
		@Override
		protected void init()
		{
			// Gives the editor IPResourceCategoryGet and IPResourceCategoryUpdate as its server
			// actions.
			actionPrefix = "IPResourceCategory";
		}
	}

	public static class IPResourceCategoriesTreePanel
		extends ResourceCategoriesTreePanel
	{
		public IPResourceCategoriesTreePanel(boolean isEdit)
		{
			super(isEdit);
		}

		@Override
		protected void init()
		{
			actionPrefix = "IPResourceCategory";
			// The tree and its editor share the same prefix, so both use the same category
			// actions.
			editorPanel = new IPCategoryEditor();
		}
	}

	public static class IPResourceUseHistory
		extends ResourceUseHistory
	{
		private long ip1;
		private long ip2;
		private int itemId;

		public final void setIp1(String ip1)
		{
			// Text that does not parse as an IP becomes 0, and getRequest then sends "0".
			this.ip1 = IPUtils.convertStringIPtoLong(ip1, 0L);
		}

		public final void setIp2(String ip2)
		{
			this.ip2 = IPUtils.convertStringIPtoLong(ip2, 0L);
		}

		public final void setItemId(String itemId)
		{
			this.itemId = Utils.parseInt(itemId);
		}

		@Override
		protected void init()
		{
			table.setHeader(rb_name, moduleDoc, "ip_resource_history");
			actionName = "IPResourceUseHistory";
		}

		@Override
		protected Request getRequest()
		{
			Request req = super.getRequest();

			req.setAttribute("item_id", String.valueOf(itemId));
			req.setAttribute("ip1", String.valueOf(ip1));
			req.setAttribute("ip2", String.valueOf(ip2));

			return req;
		}
	}

	private JTabbedPane tabbedPanel = new JTabbedPane();
	private IPResourceCategoriesTreePanel categoriesEditor = new IPResourceCategoriesTreePanel(true);
	private IPResourceManager resourceManager = new IPResourceManager();

	public IPResourcePanel()
	{
		jbInit();
	}

	private void jbInit()
	{
		setLayout(new GridBagLayout());

		add(tabbedPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		tabbedPanel.addTab("Категории", categoriesEditor);
		tabbedPanel.addTab("Управление", resourceManager);
		// The listener is registered after both tabs are added, so building the tabs triggers no
		// load. Only later switches reload the selected tab.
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
		// The module argument is not used. The panel and both tabs are bound to "admin.resource"
		// with the given module id, guarded by the inherited init flag.
		if (!init) {
			super.init("admin.resource", mid);
			categoriesEditor.init("admin.resource", mid);
			resourceManager.init("admin.resource", mid);
		}
	}
}
