/*
 * Swing panel for attribute sets: a table lists set summaries, and an editor dialog edits a set's
 * title, title template, comment and ordered attribute list. Editing first loads the full set from
 * the service by the selected row's id, because the table holds only summary DTOs. In the dialog,
 * two lists split all known attributes into those in the set and those still available, and arrow
 * buttons move highlighted entries between them. On apply the selected list, in its displayed
 * order, becomes the set's attribute list, which is saved before the table is refreshed and the
 * saved row reselected.
 */
package ru.seltevo.oss.kernel.entity.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.dto.EntitySpecDTO;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

public class EntitySpecPanel
	extends BGUPanel
{
	/**
	 * Holds EntitySpecDTO summary rows; the editor reselects a row here by id after saving.
	 */
	private EntitySpecTableModel model = new EntitySpecTableModel();
	/**
	 * Fetched lazily by getEntityService on first use and then cached.
	 */
	private EntityService entityService = null;

	public EntitySpecPanel()
	{
		super(new GridBagLayout());
	}

	@Override
	protected void shownNotify()
	{
		// When the panel is shown, keyboard focus moves to the component after this panel in the
		// focus traversal cycle.
		KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		manager.focusNextComponent(this);		
	}
	
	@Override
	protected void jbInit()
	{
		BGUTable table = new BGUTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		BGSwingUtilites.handleEdit(table, this);
	}
	
	private EntityService getEntityService()
	{
		if (entityService == null)
			entityService = getContext().getPort(EntityService.class);
		return entityService;
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh(e -> {
			Async.of(() -> {
				// The DTO list from the service replaces the model's whole data set.
				model.setData(getEntityService().entitySpecDtoList());
			});
		});

		new BGActionNew(e -> new EntitySpecEditor("Новый набор атрибутов", new EntitySpec()).open());

		new BGActionEdit(e -> {
			// With a selected row, the full EntitySpec is fetched by id and opened in the editor,
			// and a failed fetch shows an error dialog. With no selection, a message asks the user
			// to pick a row.
			model.optSelectedRow()
					.ifPresentOrElse(row -> {
						try {
							EntitySpec entitySpec = getEntityService().entitySpecGet(row.getId());
							showEditDialog(entitySpec, EntitySpecEditor.class, "Редактирование набора атрибутов");
						} catch (Exception ex) {
							ClientUtils.showErrorMessageDialog(ex);
						}
					}, () -> {
						ClientUtils.showErrorMessageDialog("Выберите строку для редактирования");
					});
		});

		new BGActionDelete(e -> {
			// Delete never removes anything: it always shows a message that the set may be bound
			// to the module's entities.
			ClientUtils.showErrorMessageDialog("Операция недоступна, т.к. набор может быть привязана к сущностям модуля.");
		});
	}

	public class EntitySpecEditor
			extends BGEditorDialog<EntitySpec>
	{
		/**
		 * Attributes in the set, in the order they will be saved; avaiblAttr holds the remaining
		 * known attributes.
		 */
		private BGUList<AbstractSpecAttr> selectAttr = new BGUList<AbstractSpecAttr>();
		private BGUList<AbstractSpecAttr> avaiblAttr = new BGUList<AbstractSpecAttr>();
		private BGTextField title = new BGTextField(50);
		private JTextArea titleMacros = new JTextArea(3, 50);
		private JTextArea comment = new JTextArea(3, 50);

		public EntitySpecEditor(String title, EntitySpec data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			// One renderer is shared by both lists and shows each entry as its title followed by
			// its type name in brackets, e.g. title "Phone" with type name "Text" becomes "Phone
			// [Text]". Every value is cast to EntitySpecAttr before rendering.
			DefaultListCellRenderer listCellRenderer = new DefaultListCellRenderer() {

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					EntitySpecAttr entitySpecAttr = (EntitySpecAttr) value;
					JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					component.setText(entitySpecAttr.getTitle() + " [" + entitySpecAttr.getTypeName() + "]");
					return component;
				}
			};
			selectAttr.setCellRenderer(listCellRenderer);
			avaiblAttr.setCellRenderer(listCellRenderer);
			comment.setMargin(new Insets(3, 3, 3, 3));

			panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Шаблон названия:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			panel.add(new JScrollPane(titleMacros), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			panel.add(new JScrollPane(comment), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
			panel.add(getAttrListPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			title.setText(data.getTitle());
			titleMacros.setText(data.getEntityTitleMacros());
			comment.setText(data.getComment());

			// selectSet mirrors the set's current attributes so the available list can exclude
			// them. A null attribute list leaves both the selected list and the set empty, so
			// every attribute is available.
			Set<AbstractSpecAttr> selectSet = new HashSet<>();
			List<AbstractSpecAttr> selectListModel = new ArrayList<>();
			if (data.getAttributeList() != null) {
				for (AbstractSpecAttr entitySpecAttr : data.getAttributeList()) {
					selectListModel.add(entitySpecAttr);
					selectSet.add(entitySpecAttr);
				}
			}
			selectAttr.setData(selectListModel);

			List<AbstractSpecAttr> avaibleListModel = new ArrayList<>();
			try {
				// Exclusion relies on the attribute classes' equals and hashCode, so an attribute
				// stays available unless it compares equal to one already in the set. If the
				// service call fails, the error is shown and the available list is set empty.
				for (EntitySpecAttr entitySpecAttr : getEntityService().entitySpecAttrList()) {
					if (!selectSet.contains(entitySpecAttr))
						avaibleListModel.add(entitySpecAttr);
				}
			} catch (Exception e) {
				ClientUtils.showErrorMessageDialog(e);
			}
			avaiblAttr.setData(avaibleListModel);
		}

		private JPanel getAttrListPanel()
		{
			JPanel panel = new JPanel(new GridBagLayout());
			// Lays out three cells in one row, left to right: the selected list, the move buttons
			// and the available list. Both lists take equal horizontal weight, and the button
			// column takes none.
			panel.add(getSelectPanel("Выбранные атрибуты:", selectAttr), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(getButtonPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
			panel.add(getSelectPanel("Доступные атрибуты:", avaiblAttr), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			return panel;
		}

		private JPanel getSelectPanel(String title, JList<AbstractSpecAttr> list)
		{
			// Each list panel has a minimum and preferred size of 400 by 300 pixels.
			final Dimension dimension = new Dimension(400, 300);
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setMinimumSize(dimension);
			panel.setPreferredSize(dimension);
			panel.add(new JLabel(title), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			panel.add(new JScrollPane(list), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
					GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			return panel;
		}

		private JPanel getButtonPanel()
		{
			// "<<<" moves highlighted entries from the available list into the set, and ">>>"
			// moves them back out.
			JButton addButton = new JButton("<<<"), delButton = new JButton(">>>");
			addButton.addActionListener(new MoveEntitySpecAttr(avaiblAttr, selectAttr));
			delButton.addActionListener(new MoveEntitySpecAttr(selectAttr, avaiblAttr));
			JPanel panel = new JPanel(new GridBagLayout());
			// The blank label sits level with the list title labels, so the buttons start beside
			// the lists. The glue at the bottom takes all spare height, keeping the buttons at the
			// top.
			panel.add(new JLabel(" "), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(addButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(delButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(Box.createGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			return panel;
		}

		@Override
		public boolean doApply() throws Exception
		{
			List<AbstractSpecAttr> attrs = new ArrayList<>();
			// Reads the selected list's model in display order, so the order in which entries were
			// moved in becomes the saved attribute order.
			ListModel<AbstractSpecAttr> listModel = selectAttr.getModel();
			for (int index = 0; index < listModel.getSize(); index++)
				attrs.add(listModel.getElementAt(index));

			data.setTitle(title.getText());
			data.setEntityTitleMacros(titleMacros.getText());
			data.setComment(comment.getText());
			data.setAttributeList(attrs);
			// The service returns the saved set's id, used after the refresh to reselect its row.
			// Any exception from the service propagates before the refresh.
			final int id = getEntityService().entitySpecUpdate(data);
			performAction("refresh");
			model.setSelectedRow(id);
			return true;
		}
	}

	/**
	 * Moves the highlighted entries of one list to the end of another, in their selection order.
	 */
	class MoveEntitySpecAttr
			implements ActionListener
	{
		private BGUList<AbstractSpecAttr> from = null;
		private BGUList<AbstractSpecAttr> to = null;

		MoveEntitySpecAttr(BGUList<AbstractSpecAttr> from, BGUList<AbstractSpecAttr> to)
		{
			this.from = from;
			this.to = to;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// getSelectedValuesList returns a new list, so removing elements from the source model
			// inside the loop does not disturb the iteration.
			for (AbstractSpecAttr entitySpecAttr : from.getSelectedValuesList()) {
				to.getModel().addElement(entitySpecAttr);
				from.getModel().removeElement(entitySpecAttr);
			}
		}
	}

	public class EntitySpecTableModel
			extends
			BGTableModel<EntitySpecDTO>
	{
		public EntitySpecTableModel()
		{
			super(EntitySpecTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			// Columns are the id, then title, title template and comment, keyed by "title",
			// "entityTitleMacros" and "comment".
			addColumnId();
			addColumn("Название", 160, 300, 400, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Шаблон названия", 160, 160, -1, "entityTitleMacros", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Комментарий", -1, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}
	}
}
