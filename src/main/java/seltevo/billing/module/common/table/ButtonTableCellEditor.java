package seltevo.billing.module.common.table;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Редактор ячейки-кнопки {@link Button}: нажатие вызывает действие кнопки, командой действия
 * передаётся номер строки модели.
 */
public class ButtonTableCellEditor
    extends AbstractCellEditor
    implements TableCellEditor
{
    private final JButton button = new JButton();
    private JTable table;
    private Object value;
    private int modelRow;

    public ButtonTableCellEditor()
    {
        button.setFocusable( false );
        button.addActionListener( e -> press() );
    }

    private void press()
    {
        Object current = value;
        stopCellEditing();
        if( current instanceof Button && ((Button)current).isEnabled() && ((Button)current).getActionListener() != null )
        {
            ((Button)current).getActionListener().actionPerformed( new ActionEvent( table != null ? table : button, ActionEvent.ACTION_PERFORMED,
                                                                                    String.valueOf( modelRow ) ) );
        }
    }

    @Override
    public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column )
    {
        this.table = table;
        this.value = value;
        this.modelRow = table.convertRowIndexToModel( row );
        if( value instanceof Button )
        {
            button.setText( ((Button)value).getText() );
            button.setIcon( ((Button)value).getIcon() );
            button.setEnabled( ((Button)value).isEnabled() );
        }
        else
        {
            button.setText( value != null ? value.toString() : "" );
            button.setIcon( null );
            button.setEnabled( true );
        }
        return button;
    }

    @Override
    public Object getCellEditorValue()
    {
        return value;
    }
}
