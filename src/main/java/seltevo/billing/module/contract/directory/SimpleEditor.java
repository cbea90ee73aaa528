/*
 * A panel that lists the items of one directory, chosen by `mode`, in a single-selection table and
 * lets the user create, rename and delete them through server requests. `setData` sends
 * `ListDirectory`, and `setDocument` turns each `//directory/item` element into an `IdTitle` row
 * of `directoryTableModel`. The new, edit, delete and refresh commands all come through
 * `actionPerformed`, and a double click also opens the editor. Each successful change is followed
 * by `setData`, so the table is always rebuilt from the server's reply rather than patched
 * locally.
 */
package seltevo.billing.module.contract.directory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Редактор коллекции элементов справочника.
 *
 */
public class SimpleEditor extends BGPanel
{
	/** Тип справочника */
	private int mode;
	/**
	 * Caption shown in the titled border around the table.
	 */
	private String nameEditor;
	/** Название типа элементов справочника для edit/create диалога */
	private String editor_name;
	/**
	 * Shared by the table, the action handlers and the nested `Editor`, which all read the
	 * selected row from it.
	 */
	private DirectoryTableModel directoryTableModel = new DirectoryTableModel();

	/**
	 * Конструктор редактора коллекции справочника.
	 *
	 * @param mode
	 *            тип справочника
	 * @param editor_name
	 *            тип элементов справочника для edit/create диалога
	 */
	public SimpleEditor(String nameEditor, String editor_name, int mode)
	{
		super();
		this.nameEditor = nameEditor;
		this.editor_name = editor_name;
		this.mode = mode;
		// A failure while building the UI is reported in a dialog, so construction still returns a
		// panel, possibly without its table.
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			ClientUtils.showErrorMessageDialog(e);
		}
	}

	private void jbInit() throws Exception
	{
		this.setLayout(new GridBagLayout());
		this.add(getTablePanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	private JPanel getTablePanel()
	{
		BGUTable table = new BGUTable(directoryTableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				list_mouseClicked(e);
			}
		});

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BGTitleBorder(nameEditor));
		panel.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 5, 5, 5), 0, 0));
		return panel;
	}

	@Override
	public void setData()
	{
		// `mode` goes with every request, so one class can serve any directory type the server
		// accepts.
		Request request = new Request().setModule(this.module).setAction("ListDirectory").setAttribute("mode", mode);
		Document doc = getDocument(request);
		if (ClientUtils.checkStatus(doc))
		{
			trySetDocument(doc);
		}
	}

	@Override
	public void setDocument(Document doc) throws Exception
	{
		this.id = 0;
		List<IdTitle> items = new ArrayList<>();
		// Missing or non-numeric `id` attributes go through `Utils.parseInt`, and the whole list
		// replaces the previous rows in one `setData` call.
		XMLUtils.selectElements(doc, "//directory/item").forEach(element -> {
			IdTitle item = new IdTitle(Utils.parseInt(element.getAttribute("id")), element.getAttribute("title"));
			items.add(item);
		});

		directoryTableModel.setData(items);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		final String actionCommand = e.getActionCommand();
		if ("newItem".equals(actionCommand))
			newItem();
		else if ("editItem".equals(actionCommand))
			editItem();
		else if ("deleteItem".equals(actionCommand))
		{
			// Delete works only on the single selected row: with none selected it stops with a
			// message, and after the user confirms it sends `DeleteDirectoryItem` and reloads the
			// list only when the reply status passes.
			IdTitle item = directoryTableModel.getSelectedRow();
			if (item == null)
			{
				ClientUtils.showErrorMessageDialog("Выберите строку для удаления!");
				return;
			}

			if (!ClientUtils.confirmDelete(item))
				return;

			Request r = new Request().setModule(module).setAction("DeleteDirectoryItem").setAttribute("mode", mode).setAttribute("id", item.getId());

			if (!ClientUtils.checkStatus(getDocument(r)))
				return;

			setData();
		}
		else if ("refresh".equals(actionCommand))
			setData();
	}

	void list_mouseClicked(MouseEvent e)
	{
		// Only double clicks open the editor; single clicks just change the selection.
		if (e.getClickCount() == 2)
			editItem();
	}

	@Override
	public void newItem()
	{
		BGUListItem item = new BGUListItem();
		// The `id` attribute is marked as `new` before the `Editor` is opened for a new item.
		item.setAttribute("id", "new");
		new Editor("Создание " + editor_name, item).open();
	}

	@Override
	public void editItem()
	{
		// With a selected row, the dialog is opened on that same `IdTitle` object; without one, an
		// error message is shown.
		Optional.ofNullable(directoryTableModel.getSelectedRow())
				.ifPresentOrElse(p -> new Editor("Редактирование " + editor_name, p).open(),
						() -> ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!"));

	}

	/**
	 * A one-field dialog that edits a directory item's title.
	 */
	class Editor extends BGEditorDialog<IdTitle>
	{
		private JTextField title = new JTextField(50);

		public Editor(String title, IdTitle data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0F, 0F, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
			panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			title.setText(data.getGuiTitle());
		}

		@Override
		public boolean doApply() throws Exception
		{
			// A blank title returns `false` without sending any request.
			if (Utils.isBlankString(title.getText()))
			{
				ClientUtils.showErrorMessageDialog("Введите наименование");
				return false;
			}

			// An id of zero or less is sent as `new`. The typed title is trimmed. The item's
			// current title goes in `list`, trimmed and with null masked through `Utils.maskNull`.
			Request r = new Request().setModule(module).setAction("UpdateDirectoryItem").setAttribute("mode", mode)
					.setAttribute("id", data.getId() <= 0 ? "new" : data.getId())
					.setAttribute("title", title.getText().trim()).setAttribute("list", Utils.maskNull(data.getTitle()).trim());

			// A failed status skips the reload, but `true` is still returned.
			if (ClientUtils.checkStatus(getDocument(r)))
				setData();

			return true;
		}

	}

	class DirectoryTableModel extends BGTableModel<IdTitle>
	{
		public DirectoryTableModel()
		{
			super(DirectoryTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			// Columns are title first, then id.
			addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumnId();
		}
	}
}
