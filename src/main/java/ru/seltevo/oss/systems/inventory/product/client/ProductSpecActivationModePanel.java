/*
 * Swing panel that lists a product specification's activation modes in a table and lets the user
 * add, edit and remove them with toolbar actions. The list passed to setData is held by the inner
 * table model, and getData returns that same row list, so additions, in-place edits and deletions
 * made here are what the caller reads back. Adding and editing both open EditorDialog, which
 * offers modes loaded from ProductService filtered by module and writes the chosen mode's id,
 * title and period into the row object. The dialog appends that row to the list only for a new
 * mode.
 */
package ru.seltevo.oss.systems.inventory.product.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;

public class ProductSpecActivationModePanel extends BGUPanel
{
	private ProductSpecActivationModeTableModel model = new ProductSpecActivationModeTableModel();
	
	public ProductSpecActivationModePanel()
	{
		super(new GridBagLayout());			
    }

    @Override
    protected void jbInit()
    {			
    	BGUTable table = new BGUTable(model);
        BGSwingUtilites.handleEdit( table, this );	
        BGDialogToolBar toolBar = new BGDialogToolBar();
        toolBar.setFloatable(false);
        add( toolBar, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 0), 0, 0 ) );
        add( new JScrollPane(table), new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0 ) );
        
        // When the "edit" property changes, the reflective EventHandler calls the table's
        // setEnabled with that event's old value.
        addPropertyChangeListener("edit", EventHandler.create(PropertyChangeListener.class, table, "enabled", "oldValue"));    	
        BGSwingUtilites.buildToolBar(toolBar, this);	    
	    
        toolBar.compact();
    }
    
    public void setData(List<ProductSpecActivationMode> modeList)
    {
    	model.setData(modeList);
    }
    
    public List<ProductSpecActivationMode> getData()
    {
    	return model.getRows();
    }
    
	@Override
	protected void initActions()
	{
		new DefaultAction("new", "Добавить режим")
	    {
			@Override
			public void actionPerformedImpl( ActionEvent e ) throws BGException
			{
				// A new row starts with the context's module id, which EditorDialog uses to filter
				// the offered modes, and the current moment as its start date; passing true makes
				// the dialog append it to the rows on apply.
				ProductSpecActivationMode mode = ProductSpecActivationMode.builder()
						.setModuleId(getContext().getModuleId())
						.setDateFrom(new Date()).build();
				new EditorDialog("Новый режим", mode, true).open();
			}
			
			// Each action ignores the requested state and stays enabled, so the toolbar buttons
			// remain clickable whatever the panel asks for.
			@Override
			public void setEnabled(boolean newValue) {
				super.setEnabled(true);
			}
	    };
		new DefaultAction("edit", "Редактировать режим")
	    {
			@Override
			public void actionPerformedImpl( ActionEvent e ) throws BGException
			{
				// The selected row object itself goes to the dialog, so an applied edit changes it
				// in place without re-adding it.
				ProductSpecActivationMode mode = model.getSelectedRow();
				if (mode == null) {
					return;
				}
				
				new EditorDialog("Редактировать режим", mode, false).open();
			}

			@Override
			public void setEnabled(boolean newValue)
			{			
				super.setEnabled(true);
			}
	    };
		new DefaultAction("delete", "Удалить режим")
	    {
			@Override
			public void actionPerformedImpl( ActionEvent e ) throws BGException
			{								
				// Removes rows only from the table model; nothing is sent to ProductService here.
				model.deleteSelectedRows();
			}

			@Override
			public void setEnabled(boolean newValue)
			{			
				super.setEnabled(true);
			}
	    };
	}	
	
	private class ProductSpecActivationModeTableModel extends BGTableModel<ProductSpecActivationMode>
	{
		public ProductSpecActivationModeTableModel()
		{
			super(ProductSpecActivationModeTableModel.class.getName());			
		}
		
	    @Override
		protected void initColumns()
	    {
			addColumnId();
			addColumn("Период", 180, 180, 180, "period", false, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Название", 100, 150, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Деактивация", 300, 300, 300, "deak", false, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Реактивация", 150, 150, 150, "reak", false, HorizontalAlignmentTableCellRenderer.CENTER());			
	    }
	          
	    @Override
		public Object getValue(ProductSpecActivationMode val, int columnIndex) throws Exception
	    {
		   Object result = null;
		   String id = getIdentifier(columnIndex);		   
		   if("period".equals(id)) {
			   result = TimeUtils.formatPeriod(val.getDateFrom(), val.getDateTo());			   			   		   	 			   
		   } else if("deak".equals(id)) {
			   // A nonzero period amount leaves the deactivation cell blank; otherwise the code is
			   // turned into text, and a code with no case, for example 1, leaves the result null
			   // and the cell empty.
			   if(val.getPeriodAmount() != 0) {
				   result = "";
			   } else {
				   switch(val.getDeactivationMode()) {
				   	case 0: // Немедленное
				   		result = "моментально";  
				   		break;			   	
				   	case 3: // до конца суток
					   	result = "до конца дня";  
					   	break;				   	
				   	case 2: // до конца часа
					   	result = "до конца часа";  
				   		break;
				   	case 4: // до конца недели
					   	result = "до конца недели";  
				   		break;			
				   	case 5: // до конца месяца
					   	result = "до конца месяца";  
				   		break;			
				   	case 10: // до конца оплаченного периода
					   	result = "до конца оплаченного периода";  
				   		break;			
				   }			   	
			   }
		   } else if("reak".equals(id)) {
			   // Same rule for reactivation: blank when a period amount is set, and codes other
			   // than 0 and 1 leave the cell empty.
			   if(val.getPeriodAmount() != 0) {
				   result = "";
			   } else {
				   switch(val.getReactivationMode()) {
				   	case 0:
					   	result = "запрещена";  
					   	break;
				   	case 1:
					   	result = "разрешена";  
					   	break;				   				   										   
				   }	   
			   }	       
		   } else {
			   result = super.getValue( val, columnIndex );
		   }		   
	       return result;
	    }	    
	}
	
	private class EditorDialog extends BGEditorDialog<ProductSpecActivationMode>
	{	
		private boolean newMode = false;
		/**
		 * Starts empty so that, if loading the modes fails, the size check below skips
		 * preselection.
		 */
		private List<IdTitle> modeData = new ArrayList<>(); 
		private BGUComboBox<IdTitle> modes = new BGUComboBox<>();
		private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
		
		public EditorDialog(String title, ProductSpecActivationMode data, boolean newMode)
		{
			super(title, data);
			this.newMode = newMode;
		}
		
		@Override
		public void doDialogPanel()
		{
    		panel.add(new JLabel("Режим активации"), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0 ));
    		panel.add(modes, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0 ));
    		panel.add(new JLabel("Период"), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0 ));   		
    		panel.add(period, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0 ));
    		
    		try
    		{
    			// Keeps modes whose module id equals the edited row's or is 0, so for module 5 the
    			// options are that module's modes plus those with module id 0; toList gives an
    			// unmodifiable list.
    			modeData = getContext().getWebService(ProductService.class, 0).productSpecActivationModeList()
    				.stream()
    				.filter(mode -> mode.getModuleId() == data.getModuleId() || mode.getModuleId() == 0)
    				.map(IdTitle::toIdTitle)
    				.toList();
    			modes.setData(modeData);    		
    		}
    		catch(Exception e)
    		{
    			ClientUtils.showErrorMessageDialog(e);
    		}
    		
    		// Preselects the option whose id equals the row's id, falling back to the first option
    		// when none matches.
    		if(modeData.size() > 0) 
    			modes.setSelectedItem(modeData.stream().filter(mode -> mode.getId() == data.getId()).findFirst().orElse(modeData.get(0)));
    		
    		period.setLocalDateFrom(TimeUtils.convertDateToLocalDate(data.getDateFrom()));
    		period.setLocalDateTo(TimeUtils.convertDateToLocalDate(data.getDateTo()));    		
		}
		
		@Override
		public boolean doApply() throws Exception
		{
			// With no options loaded the apply reports failure and the row is left untouched.
			if(modes.getData().isEmpty())
				return false;
			
			// The row's id and title are replaced by the chosen mode's, so after apply the row id
			// is always the selected mode's id.
			data.setId(modes.getSelectedItem().getId());
			data.setTitle(modes.getSelectedItem().getTitle());
			data.setDateFrom(TimeUtils.convertLocalDateToDate(period.getLocalDateFrom()));
			data.setDateTo(TimeUtils.convertLocalDateToDate(period.getLocalDateTo()));
			
			// Only new rows are appended; an edited row is already in the list, and adding it
			// again would duplicate it.
			if (newMode) {
				model.getRows().add(data);
			}

			// Fired in both cases so the table redraws the changed period and title.
			model.fireTableDataChanged();
			
			return true;
		}
	}	
}
