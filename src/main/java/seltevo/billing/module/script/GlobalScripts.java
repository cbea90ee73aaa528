/*
 * Swing panel that lists global scripts in a table and hosts one shared `GlobalScriptEditor`,
 * switching between "table" and "editor" cards with a `CardLayout`. `setData` fills the table from
 * a `GlobalScriptTable` request. Editing opens the selected row's id in the editor, a new item
 * opens it with id 0, and the editor comes back through `hideEditor`, which reloads the table.
 * While the editor is showing, `newItem`, `editItem` and `deleteItem` are passed on to it, so
 * toolbar actions apply to the visible card.
 */
package seltevo.billing.module.script;

import seltevo.billing.module.common.table.BGTable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;

public class GlobalScripts extends BGPanel
{

	/**
	 * One editor instance is reused for every script and only its id changes between uses.
	 */
	private GlobalScriptEditor editor = null;

	private CardLayout cardLayout = new CardLayout();

	private BGTable table = new BGTable();


	public GlobalScripts()
	{
		// Set before `editor.init` so that the editor sends its requests to the same module.
		module = "script.global";

		editor = new GlobalScriptEditor(this);
		editor.init(module, 0);

		try
		{
			jbInit();
		}
		catch (Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}

		// The header is set only after `jbInit` has placed the table, and then the first load
		// runs.
		table.setHeader(rb_name, moduleDoc, "gscript");

		trySetData();
	}


	private void jbInit() throws Exception
	{
		JPanel mainPanel = new JPanel(new GridBagLayout());

		mainPanel.setName("table");

		mainPanel.add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		setLayout(new BorderLayout());
		setLayout(cardLayout);

		add(editor, "editor");
		add(mainPanel, "table");

		// `CardLayout` starts on the first card added, which is the editor, so the table must be
		// shown explicitly.
		cardLayout.show(this, "table");
		
		BGSwingUtilites.handleLDMouseClicked(table, e -> editItem());
	}


	/**
	 * `setId` must come before `setData`, because `setData` loads whatever id the editor holds at
	 * that moment.
	 */
	private void startEdit(int id)
	{
		editor.setId(id);
		cardLayout.show(this, "editor");
		editor.setData();
	}

	/**
	 * Reloads the table on every return from the editor.
	 */
	public void hideEditor()
	{
		cardLayout.show(this, "table");
		trySetData();
	}

	@Override
	public void setData() throws Exception
	{
		Request req = new Request().setModule(this.module).setAction("GlobalScriptTable");
		Document doc = getDocument(req);
		if (ClientUtils.checkStatus(doc))
		{
			// строим таблицу
			table.updateData(XMLUtils.selectNode(doc, "/data/table"));
		}

	}

	@Override
	public void newItem()
	{
		if (editor.isShowing())
		{
			editor.newItem();
			return;
		}

		// новый скрипт
		startEdit(0);
	}


	@Override
	public void editItem()
	{
		if (editor.isShowing())
		{
			editor.editItem();
			return;
		}

		int id = ClientUtils.getRowId(table);

		startEdit(id);
	}

	@Override
	public void deleteItem()
	{
		if (editor.isShowing())
		{
			editor.deleteItem();
			return;
		}

		int id = ClientUtils.getRowId(table);
		// An id of 0 skips both the confirmation and the request. The table is reloaded only when
		// the delete reply passes the status check.
		if (id != 0 && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Скрипт удалится вместе с бэкапами. Удалить скрипт?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			Request request = new Request();
			request.setModule(this.module);
			request.setAction("DeleteGlobalScript");
			request.setAttribute("id", id);

			if (ClientUtils.checkStatus(getDocument(request)))
				trySetData();
		}
	}

}
