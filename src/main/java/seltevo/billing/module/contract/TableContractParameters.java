package seltevo.billing.module.contract;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Таблица параметров договора: название, значение, значок истории.
 * Текстовые параметры (тип 1) правятся прямо в ячейке, флаги (тип 5) показываются флажком,
 * остальные типы правятся диалогами панели параметров.
 */
public class TableContractParameters
    extends JTable
{
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_FLAG = 5;

    private final ContractParamPanel panel;

    private final DefaultTableModel model = new DefaultTableModel( new Object[] { "Параметр", "Значение", "" }, 0 )
    {
        @Override
        public boolean isCellEditable( int row, int column )
        {
            return column == 1 && getRow( row ).getParameterType() == TYPE_TEXT;
        }
    };

    public TableContractParameters( ContractParamPanel panel )
    {
        this.panel = panel;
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
     * Панель параметров, которой принадлежит таблица.
     */
    public ContractParamPanel getPanel()
    {
        return panel;
    }

    /**
     * Заполняет таблицу элементами parameter узла parameters.
     * 
     * @param parameters узел со списком параметров (атрибуты pid, pt, title, value, history, alwaysVisible)
     * @param type код типа параметров, которые нужно показать, или null - все типы
     * @param onlyFilled показывать только заполненные (и всегда видимые) параметры
     */
    public void setRowsData( Node parameters, String type, boolean onlyFilled )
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

        for( Element element : XMLUtils.selectElements( parameters, "parameter" ) )
        {
            String pt = element.getAttribute( "pt" );
            if( type != null && !type.equals( pt ) )
            {
                continue;
            }

            String value = element.getAttribute( "value" );
            boolean alwaysVisible = Boolean.parseBoolean( element.getAttribute( "alwaysVisible" ) );
            int parameterType = Utils.parseInt( pt );
            boolean empty = Utils.isBlankString( value ) || ( parameterType == TYPE_FLAG && !"1".equals( value ) );
            if( onlyFilled && empty && !alwaysVisible )
            {
                continue;
            }

            Object cellValue = parameterType == TYPE_FLAG ? Boolean.valueOf( "1".equals( value ) ) : value;
            ContractParameterTableRow row = new ContractParameterTableRow( Utils.parseInt( element.getAttribute( "pid" ) ),
                parameterType, element.getAttribute( "title" ), cellValue, element.getAttribute( "history" ) );
            model.addRow( new Object[] { row, cellValue, ClientUtils.getIcon( row.getHistoryIcon() ) } );
        }
    }

    private ContractParameterTableRow getRow( int row )
    {
        return (ContractParameterTableRow) model.getValueAt( row, 0 );
    }

    @Override
    public TableCellRenderer getCellRenderer( int row, int column )
    {
        int modelColumn = convertColumnIndexToModel( column );
        if( modelColumn == 1 && getRow( convertRowIndexToModel( row ) ).getParameterType() == TYPE_FLAG )
        {
            return getDefaultRenderer( Boolean.class );
        }
        if( modelColumn == 2 )
        {
            return getDefaultRenderer( javax.swing.Icon.class );
        }
        return super.getCellRenderer( row, column );
    }
}
