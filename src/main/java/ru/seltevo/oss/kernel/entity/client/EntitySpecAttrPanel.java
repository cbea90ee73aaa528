/*
 * Swing panel that lists entity attribute definitions in a table and lets the user create, edit
 * and delete them through the entity service port. The refresh action reloads the whole table from
 * the service. The nested editor dialog writes its fields back into the attribute, saves it, then
 * triggers refresh and reselects the saved row by the id the service returns. Delete asks for
 * confirmation first and refreshes afterwards.
 */
package ru.seltevo.oss.kernel.entity.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.client.model.EntitySpecAttrTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

public class EntitySpecAttrPanel
	extends BGUPanel
{
	/**
	 * Fetched lazily by getEntityService on first use and then cached, so read it only through
	 * that method.
	 */
	private EntityService entityService = null;
	/**
	 * Shared by the table, the actions and the editor dialog, which reselects a row in it after
	 * saving.
	 */
	private EntitySpecAttrTableModel model = new EntitySpecAttrTableModel(EntitySpecAttrTableModel.class.getName());

	public EntitySpecAttrPanel()
	{
		super(new GridBagLayout());
		setName("entitySpecAttrPanel");
	}

	private EntityService getEntityService()
	{
		if (entityService == null)
			entityService = getContext().getPort(EntityService.class);
		return entityService;
	}
	
	@Override
	protected void shownNotify()
	{
		// When the panel is shown, keyboard focus moves to the component after this panel in the
		// focus traversal cycle.
		final KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		manager.focusNextComponent(this);		
	}

	@Override
	protected void jbInit()
	{
		BGUTable table = new BGUTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The table fills its grid cell in both directions inside a 3-pixel margin.
		add(new JScrollPane(table), new GridBagConstraints(0, 2, 1, 1, 1.0, 0.8, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		BGSwingUtilites.handleEdit(table, this);
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh(e -> {
			// The service call runs inside Async.of, and its result replaces the model's whole
			// data set.
			Async.of(() -> {
				model.setData(getEntityService().entitySpecAttrList());
			});
		});

		new BGActionNew(e -> new EntitySpecAttrEditor("Новый атрибут", new EntitySpecAttr()).open());

		new BGActionEdit(e -> showEditDialog(model, EntitySpecAttrEditor.class, "Редактирование атрибута"));
		
		new BGActionDelete(e -> {
			// Nothing happens when no row is selected or the user declines the confirmation.
			// Otherwise the attribute is deleted by its id and the list is reloaded.
			EntitySpecAttr entitySpecAttr = model.getSelectedRow();
			if (entitySpecAttr != null && BGSwingUtilites.confirmDelete("атрибут", entitySpecAttr)) {
					getEntityService().entitySpecAttrDelete(entitySpecAttr.getId());
					performAction("refresh");
			}
		});
	}

	public class EntitySpecAttrEditor
			extends BGEditorDialog<EntitySpecAttr>
	{
		private BGUComboBox<IdTitle> type = new BGUComboBox<IdTitle>();
		private BGTextField title = new BGTextField();
		private JTextArea comment = new JTextArea(4, 50);
		
		public EntitySpecAttrEditor(String title, EntitySpecAttr data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			// The type combo offers five fixed types, each keyed by its enum code, so the chosen
			// item's id can be stored directly as the attribute's type in doApply.
			List<IdTitle> listData = new ArrayList<>();
			listData.add(new IdTitle(EntitySpecAttrType.TEXT.getCode(), "Текст"));
			listData.add(new IdTitle(EntitySpecAttrType.INT.getCode(), "Число"));
			listData.add(new IdTitle(EntitySpecAttrType.LIST.getCode(), "Список"));
			listData.add(new IdTitle(EntitySpecAttrType.DATE.getCode(), "Дата"));
			listData.add(new IdTitle(EntitySpecAttrType.ADDRESS.getCode(), "Адрес"));
			type.setData(listData);
			comment.setMargin(new Insets(3, 3, 3, 3));

			panel.add(new JLabel("Тип:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			panel.add(type, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			panel.add(new JScrollPane(comment), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
			
			// The type can be changed only while the attribute's id is below 1, before it has been
			// saved. For example, an attribute with id 7 opens with the type combo disabled, so a
			// saved attribute keeps its type.
			type.setSelectedItem(data.getType());
			type.setEnabled(data.getId() < 1);
			title.setText(data.getTitle());
			comment.setText(data.getComment());
		}

		@Override
		public boolean doApply() throws Exception
		{
			data.setTitle(title.getText());
			data.setType(type.getSelectedItem().getId());
			data.setComment(comment.getText());
			// The service returns the saved attribute's id, which is used after the refresh to
			// reselect that row. Any exception from the service propagates out of doApply before
			// the refresh, and true is returned only after a save that did not throw.
			final int id = getEntityService().entitySpecAttrUpdate(data);
			performAction("refresh");
			model.setSelectedRow(id);
			return true;
		}
	}
}
