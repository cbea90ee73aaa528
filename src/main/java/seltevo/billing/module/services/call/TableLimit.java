package seltevo.billing.module.services.call;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Таблица ограничений логина; в первой колонке хранится {@link LimitData} строки.
 */
public class TableLimit
	extends JTable
{
	private static final long serialVersionUID = 1L;

	private final DefaultTableModel model = new DefaultTableModel( new Object[] { "Тип", "Период", "Услуги", "Время", "Комментарий" }, 0 )
	{
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable( int row, int column )
		{
			return false;
		}
	};

	public TableLimit()
	{
		setModel( model );
		setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		getTableHeader().setReorderingAllowed( false );
		getColumnModel().getColumn( 0 ).setPreferredWidth( 180 );
		getColumnModel().getColumn( 1 ).setPreferredWidth( 150 );
	}

	public DefaultTableModel getDefaultModel()
	{
		return model;
	}

	/**
	 * Заполняет таблицу элементами "service" узла limit; null - очищает.
	 */
	public void setRowData( Node limit )
	{
		model.setRowCount( 0 );
		if( limit == null )
		{
			return;
		}
		NodeList list = limit.getChildNodes();
		for( int i = 0; i < list.getLength(); i++ )
		{
			Node node = list.item( i );
			if( node instanceof Element && "service".equals( node.getNodeName() ) )
			{
				addRow( new LimitData( (Element)node ) );
			}
		}
	}

	private static Object[] toRow( LimitData data )
	{
		String period = ( data.getDate1() != null ? data.getDate1() : "" ) + " - " + ( data.getDate2() != null ? data.getDate2() : "" );
		return new Object[] { data, period, data.getServices(), data.getTimeCondition(), data.getComment() };
	}

	public void addRow( LimitData data )
	{
		model.addRow( toRow( data ) );
		int row = model.getRowCount() - 1;
		getSelectionModel().setSelectionInterval( row, row );
	}

	public void updateRow( int index, LimitData data )
	{
		Object[] row = toRow( data );
		for( int i = 0; i < row.length; i++ )
		{
			model.setValueAt( row[i], index, i );
		}
	}

	public void removeRow( int index )
	{
		if( index >= 0 && index < model.getRowCount() )
		{
			model.removeRow( index );
		}
	}

	/**
	 * Перемещает выбранную строку: 0 - вверх, 1 - вниз.
	 */
	public void moveRow( int direction )
	{
		int index = getSelectedRow();
		if( index < 0 )
		{
			return;
		}
		int target = direction == 0 ? index - 1 : index + 1;
		if( target < 0 || target >= model.getRowCount() )
		{
			return;
		}
		model.moveRow( index, index, target );
		getSelectionModel().setSelectionInterval( target, target );
	}
}
