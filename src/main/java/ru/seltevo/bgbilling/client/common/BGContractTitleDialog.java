/*
 * Modal dialog that lists contract titles in a table with a radio-marker column and a title
 * column, and lets the user pick one. selectedTitle is the state the dialog shares: a double-click
 * on column 0 or setSelected(String) sets it, Cancel clears it, and getSelectedTitle returns it.
 * OK hides the dialog only when a title is set; otherwise it shows an error. setSelected() marks
 * the rows whose title equals selectedTitle.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioButtonTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Диалог выбора названия договора из списка.
 */
public class BGContractTitleDialog 
	extends BGDialog
{
	private String selectedTitle = null;
	
	private ContractTitleTableModel tableModel = new ContractTitleTableModel(BGContractTitleDialog.class.getName());
	private BGUTable table = new BGUTable(tableModel);
	private BGButtonPanelOkCancel buttonPanelOkCancel = new BGButtonPanelOkCancel();
	
	public BGContractTitleDialog(List<String> contractTitles)
	{
		// Any command other than "cancel" counts as OK. Both buttons only hide the dialog.
		buttonPanelOkCancel.addActionListener(e -> {
			if (e.getActionCommand().equals("cancel"))
			{
				selectedTitle = null;
				setVisible(false);	
			}
			else {
				if(selectedTitle != null)
					setVisible(false);
				else
					ClientUtils.showErrorMessageDialog("Выберите название!");
			}
		});
		
	    getContentPane().setLayout( new GridBagLayout());
	    
		// Being modal, setVisible(true) blocks the caller until one of the buttons hides the
		// dialog.
		setModal( true);
		setTitle("Выбор названия договора");
		setMinimumSize( new Dimension( 500, 250));
		moveWindowToCenterScreen();
		
		// Closing from the window frame disposes the dialog without clearing selectedTitle, so an
		// earlier choice is still returned.
		setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE);
		
		// формирование диалога
		this.add( new JScrollPane( table), new GridBagConstraints( 0, 0, 1, 1, 1, 1, 
	             GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5), 0, 0));  	
		this.add( buttonPanelOkCancel, new GridBagConstraints( 0, 1, 1, 1, 1, 0, 
	             GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5), 0, 0));  			
		
		List<ContractTitleRow> data = new ArrayList<>();
		// One row per title, in list order; duplicate titles become separate rows.
		contractTitles.forEach(e -> {data.add(new ContractTitleRow(e));});
		tableModel.setData(data);
		
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent mouseEvent)
			{
				super.mouseClicked(mouseEvent);
				// Single clicks and clicks on a disabled table are ignored.
				if(table.isEnabled() == false || mouseEvent.getClickCount() <= 1)
					return;

				int col = table.getSelectedColumn();
				if(col == 0)
				{
					// When the model reports no selected row, the title falls back to an empty
					// string rather than null.
					selectedTitle = tableModel.optSelectedRow().map(a -> a.getTitle()).orElse("");
					setSelected();
				}
			}
		});
	}
	
	/**
	 * Returns whether any row matched the given title.
	 */
	public boolean setSelected(String selectedTitle)
	{
		this.selectedTitle = selectedTitle;
		return setSelected();
	}
	
	public boolean setSelected()
	{
		boolean result = true;
		// Every row is marked or cleared. If several rows match, the model's selected row ends up
		// as the last match, and a null title matches none and returns false.
		if( tableModel != null)
		{
			result = false;
			for (ContractTitleRow item : tableModel.getRows())
			{
				item.setSelected(selectedTitle != null && selectedTitle.equals(item.getTitle()));
				if (item.isSelected())
				{
					tableModel.setSelectedRow(item);
					result = true;
				}
			}
			
			// Repaints so the radio column shows the new marks.
			table.repaint();
		}
		return result;
	}
	
	public String getSelectedTitle()
	{
		return selectedTitle;
	}
	
	class ContractTitleTableModel
		extends BGTableModel<ContractTitleRow>
	{
		public ContractTitleTableModel(String name)
		{
			super(name);
		}

		@Override
		protected void initColumns()
		{
			// The property names "selected" and "title" correspond to ContractTitleRow's
			// isSelected and getTitle.
			addColumn( "V", 50, 50, 50, "selected", false, new RadioButtonTableCellRenderer());
			addColumn( "Название", 150, 200, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());			
		}		
	}
	
	/**
	 * Структура данных строки таблицы.
	 */
	public class ContractTitleRow
	{
		/**
		 * Drives the radio marker and is rewritten for every row by setSelected().
		 */
		boolean selected = false;
		String title = "";
		
		ContractTitleRow( String title )
		{
			this.title = title;
		}
		
		public boolean isSelected()
		{
			return selected;
		}
		
		public void setSelected(boolean selected)
		{
			this.selected = selected;
		}
		
		public String getTitle()
		{
			return title;
		}
	}
}
