package seltevo.billing.module.common.table;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * Редактор ячейки-переключателя {@link BGRadio}: выбор строки снимает выбор с остальных
 * строк того же столбца.
 */
public class RadioTableCellEditor
    extends AbstractCellEditor
    implements TableCellEditor
{
    private final JRadioButton button = new JRadioButton();
    private JTable table;
    private int modelRow;
    private int modelColumn;
    private Object value;

    public RadioTableCellEditor()
    {
        button.setHorizontalAlignment( JRadioButton.LEFT );
        button.setOpaque( true );
        button.addActionListener( e -> select() );
    }

    private void select()
    {
        if( table != null )
        {
            TableModel model = table.getModel();
            for( int row = 0; row < model.getRowCount(); row++ )
            {
                Object cell = model.getValueAt( row, modelColumn );
                if( cell instanceof BGRadio )
                {
                    ((BGRadio)cell).setSelected( row == modelRow );
                }
            }
            if( value instanceof BGRadio )
            {
                ((BGRadio)value).setSelected( true );
            }
            else
            {
                value = Boolean.TRUE;
            }
        }
        stopCellEditing();
        if( table != null )
        {
            table.repaint();
        }
    }

    @Override
    public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column )
    {
        this.table = table;
        this.value = value;
        this.modelRow = table.convertRowIndexToModel( row );
        this.modelColumn = table.convertColumnIndexToModel( column );
        button.setBackground( table.getSelectionBackground() );
        button.setForeground( table.getSelectionForeground() );
        if( value instanceof BGRadio )
        {
            button.setSelected( ((BGRadio)value).isSelected() );
            button.setText( ((BGRadio)value).getText() );
        }
        else
        {
            button.setSelected( Boolean.TRUE.equals( value ) || "1".equals( String.valueOf( value ) ) );
            button.setText( "" );
        }
        return button;
    }

    @Override
    public Object getCellEditorValue()
    {
        return value;
    }
}
