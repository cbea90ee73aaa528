/*
 * A panel that shows payment types (`mode` 0) or charge types (`mode` 1 or 16) as an expanded tree
 * and edits them. Every operation goes to the matching service port or directory: `PaymentService`
 * and `PaymentType` for `mode` 0, `ChargeService` and `ChargeType` otherwise. Nodes of type 0 are
 * leaves and type 1 nodes are groups. New items may only be added under a selected group. A popup
 * menu moves nodes: "Cut" remembers the ids of the selected rows in `cutIdList`, and "Paste" sends
 * them with the selected row's id as the new parent. Every change ends with `setData`, which
 * reloads the whole tree and expands it again.
 */
package seltevo.billing.module.contract.directory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellRenderer;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceBaseType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.common.client.treetable.BGTreeTableModel;

public class TreeTypesEditor extends BGPanel
{
    /** Режим справочника */
    private int mode;
    /** Название справочника */
    private String nameEditor;
    /**
     * Single renderer instance returned by the model for the "Editable" column.
     */
    private BooleanRenderer renderer = new BooleanRenderer();
	
    /** Cписок Id помеченных узлов */
    private List<Integer> cutIdList = new ArrayList<>();
    private BGUTreeTable treeTable;
	private PaymentTypeModel model = new PaymentTypeModel();

	public TreeTypesEditor(String nameEditor, int mode)
	{
		super();
		this.nameEditor = nameEditor;
		this.mode = mode;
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
		treeTable = new BGUTreeTable(model);
		// Sorting is switched off by clearing the row sorter.
		treeTable.setRowSorter(null);
		treeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JPanel tablePanel = new JPanel(new GridBagLayout());
		tablePanel.setBorder(new BGTitleBorder(nameEditor));
		treeTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(final MouseEvent e)
			{
				if (e.getClickCount() == 2)
					editItem();
			}
		});


		tablePanel.add(new JScrollPane(treeTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

		this.setLayout(new GridBagLayout());
		this.add(tablePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// The large preferred width lets the title column take almost all spare space, while the
		// code column keeps at least 40 pixels.
		treeTable.getColumnModel().getColumn(0).setPreferredWidth(1000);
		treeTable.getColumnModel().getColumn(1).setMinWidth(40);
		treeTable.getColumnModel().getColumn(1).setPreferredWidth(40);

		JPopupMenu menu = new JPopupMenu();

		ActionListener listener = (e) ->
		{
			if ("cutItem".equals(e.getActionCommand()))
			{
				cutIdList.clear();
				// Cutting only records ids and changes nothing on the server; a second cut
				// replaces the earlier list.
				model.getSelectedRows().forEach((pti) -> cutIdList.add(pti.getId()));
			}
			else if ("insertItem".equals(e.getActionCommand()))
			{
				final PaymentTypeItem parent = model.getSelectedRow();
				// With no row selected, 0 is used as the new parent id.
				final int upId = (parent != null) ? parent.getId() : 0;
				try
				{
					// With a mode other than 0, 1 or 16 the move is not sent, but the list is
					// still cleared and the tree reloaded.
					if (mode == 0)
						getContext().getPort(PaymentService.class).paymentTypeMove(upId, cutIdList);
					else if (mode == 1 || mode == 16)
						getContext().getPort(ChargeService.class).chargeTypeMove(upId, cutIdList);
				}
				catch (Exception err)
				{
					ClientUtils.showErrorMessageDialog(err);
				}

				// The list is cleared even when the move fails, so a failed paste has to be cut
				// again.
				cutIdList.clear();
				setData();
			}
		};

		JMenuItem miCut = new JMenuItem("Вырезать");
		miCut.setActionCommand("cutItem");
		miCut.addActionListener(listener);
    
		JMenuItem miInsert = new JMenuItem("Вставить");
		miInsert.setActionCommand("insertItem");
		miInsert.addActionListener(listener);
    
		menu.add(miCut);
		menu.add(miInsert);
    
		addPopupMenu(menu);
	}

	/**
	 * Метод для включения в таблицу всплывающего меню.
	 *
	 * @param menu - всплывающее меню
	 */
	public final void addPopupMenu(final JPopupMenu menu)
	{
		// The listener is added to `treeTable`, so `jbInit` must create the table before calling
		// this method.
		treeTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				evaluatePopup(e);
			}
      
			@Override
			public void mouseReleased(MouseEvent e)
			{
				evaluatePopup(e);
			}
      
			// The trigger is checked on both press and release because Swing platforms differ in
			// which of the two events reports the popup trigger.
			private void evaluatePopup(MouseEvent e)
			{
				if(e.isPopupTrigger())
        {
          menu.show(treeTable, e.getX(), e.getY());
        }
			}
		});
	}

	@Override
	public void setData()
	{
		try
		{
			// `-1` is passed as the first argument of both tree calls; for charges the middle flag
			// is true only in `mode` 16.
			if (mode == 0)
				model.setData(getContext().getPort(PaymentService.class).paymentTypeTree(-1, true));
			else
				model.setData(getContext().getPort(ChargeService.class).chargeTypeTree(-1, mode == 16, true));
			treeTable.expand();
		}
		catch (Exception e)
		{
			ClientUtils.showErrorMessageDialog(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		switch (e.getActionCommand())
		{
		case "newItem":
      final PaymentTypeItem parent = model.getSelectedRow();
      // Only a selected node whose type is not 0, meaning a group rather than a leaf, can take
      // children. For example, selecting a group with id 7 opens a dialog for an item with id -1,
      // parent 7 and an empty title.
      if (parent != null && 0 != parent.getType())
			{
				BalanceBaseType item = null;
				if (mode == 0)
					item = new PaymentType();
				else if (mode == 1 || mode == 16)
					item = new ChargeType();
				item.setId(-1);
				item.setParentId(parent.getId());
				item.setTitle("");
				new TypeEditor("Новый тип", item).open();
      }
      else
			{
				ClientUtils.showErrorMessageDialog("Добавление невозможно");
				return;
			}
			break;

		case "editItem":
			editItem();
			break;

		case "deleteItem":
			deleteItem();
			break;

		case "refresh":
			setData();
			break;

		default:
    }
  }

	@Override
	public void deleteItem()
	{
		final PaymentTypeItem pti = model.getSelectedRow();
    
    // A missing selection and a row with id 0 are both handled as "nothing selected".
    if (pti != null && 0 != pti.getId())
    {
      // A node with children cannot be deleted; its children have to be moved or deleted first.
      if (pti.getChildren() != null && pti.getChildren().size() > 0)
			{
        ClientUtils.showErrorMessageDialog("Удаление невозможно");
        return;
      }

      if (!ClientUtils.confirmDelete(pti.getTitle()))
        return;

      try
      {
				if (mode == 0)
					getContext().getDirectory(PaymentType.class).delete(pti.getId());
				else if (mode == 1 || mode == 16)
        {
					getContext().getDirectory(ChargeType.class).delete(pti.getId());
        }
      }
      catch (Exception e)
      {
        ClientUtils.showErrorMessageDialog(e);
      }

      // The tree is reloaded even when the delete threw, so the view matches the server after an
      // error.
      setData();
		}
		else
		{
      ClientUtils.showErrorMessageDialog("Выберите строку для удаления");
    }
  }

	@Override
	public void editItem()
	{
		final PaymentTypeItem pti = model.getSelectedRow();

		// Editing opens the dialog on the selected tree item itself, using the same id-0 rule as
		// delete.
		if (pti != null && 0 != pti.getId())
		{
			new TypeEditor("Редактирование типа", pti).open();
		}
		else
		{
			ClientUtils.showErrorMessageDialog("Выберите строку для редактирования");
		}
	}

	/** Рендер для колонки Редактируемый */
	private class BooleanRenderer extends JCheckBox implements TableCellRenderer, UIResource
	{
		private final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

		private JPanel component = new JPanel();
		private JComponent curruntComponent;

		public BooleanRenderer() {
			super();
			setHorizontalAlignment(JLabel.CENTER);
			setBorderPainted(true);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// The selection and focus colours and border go to whichever component is returned.
			curruntComponent = row == 0 ? component : this;

			curruntComponent.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
			curruntComponent.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			curruntComponent.setBorder(hasFocus ? UIManager.getBorder("Table.focusCellHighlightBorder") : noFocusBorder);

			// The check state is set on the check box even when the panel is returned, and a null
			// value shows as unchecked.
			setSelected((value != null && ((Boolean) value).booleanValue()));

			return curruntComponent;
		}
	}

	class PaymentTypeModel extends BGTreeTableModel<PaymentTypeItem>
	{
		public PaymentTypeModel()
		{
			super(PaymentTypeModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			addColumn("Название", PaymentTypeItem.class, 300, -1, -1, "title", true);
			addColumn("Код", 80, 80, 80, "id", true, DecimalTableCellRenderer.INTEGER());
			addColumn("Редактируемый", 150, 150, 150, "editable", true);
		}

		@Override
		public Object getValue(PaymentTypeItem val, int column) throws Exception
		{
			// The code cell of the root row is shown empty.
			if (column == 1 && val == root)
				return "";
			return super.getValue(val, column);
		}

		@Override
		public TableCellRenderer getTableCellRenderer(int columnIndex)
		{
			return (columnIndex == 2) ? renderer : super.getTableCellRenderer(columnIndex);
		}

		@Override
		public boolean isLeaf(Object node)
		{
			// Both the tree's leaf/expand state and the "new item" check in `actionPerformed`
			// depend on `getType()`.
			return ((PaymentTypeItem) node).getType() == 0;
		}
	}

	/**
	 * Dialog for the title, the editable flag and the group/item kind of one payment or charge
	 * type.
	 */
	class TypeEditor extends BGEditorDialog<BalanceBaseType>
	{
		private JTextField title = new JTextField(40);
		private JCheckBox editable = new JCheckBox("Редактируемый элемент");
		private ButtonGroup buttonGroup = new ButtonGroup();
		private JRadioButton rbGroup = new JRadioButton("Группа");
		private JRadioButton rbGroupItem = new JRadioButton("Элемент группы");

		public TypeEditor(String title, BalanceBaseType data)
		{
			super(title, data);
		}

		@Override
		public void doDialogPanel()
		{
			title.setMinimumSize(new Dimension(4, 24));
			title.setPreferredSize(new Dimension(4, 24));
			buttonGroup.add(rbGroup);
			buttonGroup.add(rbGroupItem);

			panel.add(new JLabel("Наименование"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
			panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(2, 0, 0, 5), 0, 0));

			panel.add(editable, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

			panel.add(rbGroup, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
			panel.add(rbGroupItem, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));

			title.setText(data.getTitle());
			editable.setSelected(data.getEditable());
			// A group (type 1) that already has children cannot be switched to an element, so its
			// "Group element" button is disabled; any other node keeps the button enabled.
			rbGroupItem.setEnabled(data.getType() != 1 ? true : (((PaymentTypeItem) data).getChildren() == null || ((PaymentTypeItem) data).getChildren().isEmpty()));
			// Type 1 preselects "Group"; every other type preselects "Group element".
			buttonGroup.setSelected(data.getType() == 1 ? rbGroup.getModel() : rbGroupItem.getModel(), true);
		}

		@Override
		public boolean doApply() throws Exception
		{
			if (title.getText().trim().length() == 0)
			{
				ClientUtils.showErrorMessageDialog("Введите наименование");
				return false;
			}
			
			if (mode == 0)
				getContext().getDirectory(PaymentType.class).update(new PaymentType(data.getId(), title.getText().trim(), rbGroup.isSelected() ? 1 : 0, editable.isSelected(), data.getParentId()));
			else if (mode == 1 || mode == 16)
				getContext().getDirectory(ChargeType.class).update(new ChargeType(data.getId(), title.getText().trim(), rbGroup.isSelected() ? 1 : 0, editable.isSelected(), data.getParentId(), mode == 16));

			// Unlike `SimpleEditor`, there is no status check here: if `update` throws, the
			// exception leaves the method before the reload.
			setData();

			return true;
		}
	}
}
