package ru.seltevo.bgbilling.kernel.customer.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerPropertyParam;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Модальный диалог дополнительных свойств текущего клиента. Список свойств задаётся на сервере
 * (customer.properties.keys); значения редактируются в таблице и при сохранении записываются в
 * параметры клиента по пути /customer/properties/&lt;ключ&gt;. Диалог открывается из конструктора.
 */
public class CustomerPropertyDialog
{
	private static final String PROPERTY_PATH = "/customer/properties/";

	private final ClientContext clientContext;
	private final PropertyTableModel tableModel = new PropertyTableModel();
	private final BGUTable table = new BGUTable( tableModel );
	/**
	 * Значения свойств на момент загрузки: сохраняются только изменённые.
	 */
	private final Map<String, String> oldValues = new HashMap<>();
	private BGOptionPane optionPane;

	public CustomerPropertyDialog( ClientContext clientContext )
	{
		this.clientContext = clientContext;

		if( clientContext.getCustomerId() <= 0 )
		{
			ClientUtils.showMessageDialog( "Клиент не привязан" );
			return;
		}

		JButton saveButton = new JButton( "Сохранить" );
		JButton cancelButton = new JButton( "Отмена" );

		optionPane = new BGOptionPane( getPanel(), "Свойства клиента", new JButton[] { saveButton, cancelButton } );

		saveButton.addActionListener( e -> {
			if( save() )
			{
				optionPane.getDialog().setVisible( false );
			}
		} );
		cancelButton.addActionListener( e -> optionPane.getDialog().setVisible( false ) );

		optionPane.getDialog().setVisible( true );
		optionPane.getDialog().dispose();
	}

	private JPanel getPanel()
	{
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		load();

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( BGSwingUtilites.wrapScrollPane( table, 500, 250 ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		return panel;
	}

	private CustomerService getCustomerService()
	{
		return clientContext.getWebService( CustomerService.class, 0 );
	}

	private void load()
	{
		try
		{
			List<CustomerPropertyParam> list = getCustomerService().customerPropertyParams( clientContext.getCustomerId() );
			oldValues.clear();
			list.forEach( param -> oldValues.put( param.getKey(), Utils.maskNull( param.getValue() ) ) );
			tableModel.setData( list );
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	/**
	 * Записывает изменённые значения; false - если запись не удалась (диалог остаётся открытым).
	 */
	private boolean save()
	{
		if( table.isEditing() )
		{
			table.getCellEditor().stopCellEditing();
		}

		try
		{
			for( CustomerPropertyParam param : tableModel.getRows() )
			{
				String value = Utils.maskNull( param.getValue() );
				if( value.equals( oldValues.get( param.getKey() ) ) )
				{
					continue;
				}

				String result = getCustomerService().customerParameterUpdate( clientContext.getCustomerId(), PROPERTY_PATH + param.getKey(), value );
				oldValues.put( param.getKey(), value );

				// Клиентская копия данных клиента обновляется ответом сервера.
				JSONObject customer = clientContext.getCustomer();
				if( result != null && customer != null )
				{
					customer.put( "customer", new JSONObject( result ).getJSONObject( "customer" ) );
				}
			}
			return true;
		}
		catch( Exception ex )
		{
			ClientUtils.showErrorMessageDialog( ex );
			return false;
		}
	}

	private static class PropertyTableModel
		extends BGTableModel<CustomerPropertyParam>
	{
		public PropertyTableModel()
		{
			super( PropertyTableModel.class.getName() );
		}

		@Override
		protected void initColumns()
		{
			addColumn( "Свойство", 150, 200, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
			addColumn( "Значение", 150, 250, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT() );
		}

		@Override
		public boolean isCellEditable( int rowIndex, int columnIndex )
		{
			return "value".equals( getIdentifier( columnIndex ) );
		}

		@Override
		public void setValueAt( Object val, int rowIndex, int columnIndex )
		{
			if( "value".equals( getIdentifier( columnIndex ) ) )
			{
				getRows().get( rowIndex ).setValue( val == null ? "" : String.valueOf( val ) );
			}
		}
	}
}
