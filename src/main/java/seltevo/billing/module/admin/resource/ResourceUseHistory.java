package seltevo.billing.module.admin.resource;

import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;

/**
 * Панель истории использования ресурса. Подклассы в init() задают заголовок таблицы и actionName;
 * id панели - код ресурса, он уходит на сервер параметром resource_id.
 */
public abstract class ResourceUseHistory
	extends BGPanel
{
	protected BGTable table = new BGTable();
	protected String actionName;

	public ResourceUseHistory()
	{
		jbInit();
		init();
	}

	private void jbInit()
	{
		setLayout(new GridBagLayout());
		setBorder(new BGTitleBorder(" История использования ресурса "));

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(100, 150));
		scrollPane.setMinimumSize(new Dimension(100, 150));

		JButton closeButton = new JButton("Закрыть");
		closeButton.addActionListener(e -> setVisible(false));

		add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		add(closeButton, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
	}

	protected abstract void init();

	/**
	 * Запрос истории; подклассы добавляют свои параметры к запросу, собранному здесь.
	 */
	protected Request getRequest()
	{
		Request req = new Request();
		req.setModule(module);
		req.setAction(actionName);
		req.setModuleId(getModuleId());
		req.setAttribute("resource_id", id);
		return req;
	}

	@Override
	public void setData() throws Exception
	{
		Document doc = getDocument(getRequest());

		if (ClientUtils.checkStatus(doc)) {
			table.updateData(XMLUtils.selectNode(doc, "//table"));
		}
	}
}
