package ru.seltevo.bgbilling.kernel.contract.object.client.table;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectParameterDTO;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * Таблица параметров объекта договора: название, значение, значок истории.
 * Текстовые параметры правятся прямо в ячейке, флаги показываются флажком.
 */
public class TableObjectParameters
    extends JTable
{
    private final DefaultTableModel model = new DefaultTableModel( new Object[] { "Параметр", "Значение", "" }, 0 )
    {
        @Override
        public boolean isCellEditable( int row, int column )
        {
            return column == 1 && getRow( row ).getParameterType() == EntitySpecAttrType.TEXT.getCode();
        }
    };

    public TableObjectParameters()
    {
        setModel( model );
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        setRowHeight( 20 );
        getTableHeader().setReorderingAllowed( false );

        TableColumn column = getColumnModel().getColumn( 0 );
        column.setPreferredWidth( 250 );
        column = getColumnModel().getColumn( 1 );
        column.setPreferredWidth( 450 );
        column = getColumnModel().getColumn( 2 );
        column.setMinWidth( 25 );
        column.setMaxWidth( 25 );
        column.setPreferredWidth( 25 );
    }

    /**
     * Заполняет таблицу параметрами объекта.
     */
    public void setRowsData( List<ContractObjectParameterDTO> parameters )
    {
        if( isEditing() )
        {
            getCellEditor().cancelCellEditing();
        }
        model.setRowCount( 0 );
        if( parameters == null )
        {
            return;
        }

        for( ContractObjectParameterDTO parameter : parameters )
        {
            Object value = parameter.getValue();
            if( parameter.getTypeId() == EntitySpecAttrType.BOOLEAN.getCode() )
            {
                value = Boolean.valueOf( "1".equals( parameter.getValue() ) || "true".equalsIgnoreCase( parameter.getValue() ) );
            }
            else if( value == null )
            {
                value = "";
            }
            ObjectParameterTableRow row = new ObjectParameterTableRow( parameter.getId(), parameter.getTypeId(), parameter.getTitle(), value );
            model.addRow( new Object[] { row, value, ClientUtils.getIcon( parameter.getHistoryIcon() ) } );
        }
    }

    private ObjectParameterTableRow getRow( int row )
    {
        return (ObjectParameterTableRow) model.getValueAt( row, 0 );
    }

    @Override
    public TableCellRenderer getCellRenderer( int row, int column )
    {
        int modelColumn = convertColumnIndexToModel( column );
        if( modelColumn == 1 && getRow( convertRowIndexToModel( row ) ).getParameterType() == EntitySpecAttrType.BOOLEAN.getCode() )
        {
            return getDefaultRenderer( Boolean.class );
        }
        if( modelColumn == 2 )
        {
            return getDefaultRenderer( Icon.class );
        }
        return super.getCellRenderer( row, column );
    }
}
