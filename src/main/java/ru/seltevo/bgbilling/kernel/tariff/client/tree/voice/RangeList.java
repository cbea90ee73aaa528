package ru.seltevo.bgbilling.kernel.tariff.client.tree.voice;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import ru.seltevo.common.Utils;

/**
 * Список интервалов округления длительности: строки "от", "до" (0 - без ограничения) и "шаг" в
 * секундах. Данные - записи "от:до:шаг" через запятую, например "0:60:60,61:0:1".
 */
public class RangeList
	extends JPanel
{
	private final DefaultTableModel model = new DefaultTableModel( new Object[] { "От, с", "До, с", "Шаг, с" }, 0 );
	private final JTable table = new JTable( model );

	public RangeList()
	{
		super( new GridBagLayout() );

		JButton add = new JButton( "Добавить" );
		add.addActionListener( e -> model.addRow( new Object[] { "0", "0", "1" } ) );

		JButton delete = new JButton( "Удалить" );
		delete.addActionListener( e -> {
			if( table.isEditing() )
			{
				table.getCellEditor().stopCellEditing();
			}
			int row = table.getSelectedRow();
			if( row >= 0 )
			{
				model.removeRow( row );
			}
		} );

		add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( add, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 0, 0, 3 ), 0, 0 ) );
		add( delete, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
		add( new JPanel(), new GridBagConstraints( 2, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	public void setData( String data )
	{
		model.setRowCount( 0 );
		if( data == null )
		{
			return;
		}

		StringTokenizer st = new StringTokenizer( data, "," );
		while( st.hasMoreTokens() )
		{
			String[] parts = st.nextToken().trim().split( ":" );
			if( parts.length == 3 )
			{
				model.addRow( new Object[] { parts[0], parts[1], parts[2] } );
			}
		}
	}

	/**
	 * Нечисловые значения записываются как 0 (шаг - как 1).
	 */
	public String getData()
	{
		if( table.isEditing() )
		{
			table.getCellEditor().stopCellEditing();
		}

		StringBuilder result = new StringBuilder();
		for( int i = 0; i < model.getRowCount(); i++ )
		{
			if( result.length() > 0 )
			{
				result.append( "," );
			}
			long from = Utils.parseLong( String.valueOf( model.getValueAt( i, 0 ) ).trim(), 0 );
			long to = Utils.parseLong( String.valueOf( model.getValueAt( i, 1 ) ).trim(), 0 );
			long step = Utils.parseLong( String.valueOf( model.getValueAt( i, 2 ) ).trim(), 1 );
			result.append( from ).append( ":" ).append( to ).append( ":" ).append( step );
		}
		return result.toString();
	}
}
