package seltevo.billing.module.common.table;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Немодальный диалог видимости столбцов {@link BGTable}: снятый флажок скрывает столбец
 * (ширина 0), установленный - возвращает ширины из описания столбца {@link BGTableColumn}.
 * Диалог закрывается при потере фокуса.
 */
public class BGTableColumnVisibility
    extends JDialog
{
    private final BGTable bgTable;

    public BGTableColumnVisibility( BGTable table )
    {
        super( SwingUtilities.getWindowAncestor( table ), "Видимость столбцов", Dialog.ModalityType.MODELESS );
        this.bgTable = table;

        final DefaultTableModel model = new DefaultTableModel( new Object[] { "N", "", "Столбец" }, 0 )
        {
            @Override
            public Class<?> getColumnClass( int column )
            {
                return column == 0 ? Integer.class : column == 1 ? Boolean.class : String.class;
            }

            @Override
            public boolean isCellEditable( int row, int column )
            {
                return column == 1;
            }
        };

        TableColumnModel columnModel = bgTable.getColumnModel();
        for( int i = 0; i < columnModel.getColumnCount(); i++ )
        {
            TableColumn column = columnModel.getColumn( i );
            Object header = column.getHeaderValue();
            if( header == null || header.toString().length() == 0 )
            {
                continue;
            }
            model.addRow( new Object[] { column.getModelIndex(), column.getWidth() > 0 || column.getMaxWidth() > 0, header.toString() } );
        }

        model.addTableModelListener( e -> {
            if( e.getColumn() == 1 && e.getFirstRow() >= 0 )
            {
                int row = e.getFirstRow();
                setColumnVisible( (Integer)model.getValueAt( row, 0 ), Boolean.TRUE.equals( model.getValueAt( row, 1 ) ) );
            }
        } );

        JTable columnsTable = new JTable( model );
        TableColumn column = columnsTable.getColumnModel().getColumn( 0 );
        column.setMinWidth( 0 );
        column.setPreferredWidth( 0 );
        column.setMaxWidth( 0 );
        column = columnsTable.getColumnModel().getColumn( 1 );
        column.setPreferredWidth( 30 );
        column.setMaxWidth( 30 );
        columnsTable.getColumnModel().getColumn( 2 ).setPreferredWidth( 370 );

        addWindowFocusListener( new WindowAdapter()
        {
            @Override
            public void windowLostFocus( WindowEvent e )
            {
                dispose();
            }
        } );

        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( new JScrollPane( columnsTable ), BorderLayout.CENTER );
        pack();
        Window owner = getOwner();
        setLocationRelativeTo( owner );
        setVisible( true );
    }

    private void setColumnVisible( int modelIndex, boolean visible )
    {
        TableColumnModel columnModel = bgTable.getColumnModel();
        for( int i = 0; i < columnModel.getColumnCount(); i++ )
        {
            TableColumn column = columnModel.getColumn( i );
            if( column.getModelIndex() != modelIndex )
            {
                continue;
            }
            if( !visible )
            {
                column.setMinWidth( 0 );
                column.setPreferredWidth( 0 );
                column.setMaxWidth( 0 );
            }
            else
            {
                int[] width = column.getIdentifier() instanceof BGTableColumn ? ((BGTableColumn)column.getIdentifier()).getColumnsWidth()
                    : new int[] { -1, -1, -1, -1 };
                column.setMaxWidth( width[2] > 0 ? width[2] : Integer.MAX_VALUE );
                column.setMinWidth( width[0] > 0 ? width[0] : 15 );
                column.setPreferredWidth( width[3] > 0 ? width[3] : (width[1] > 0 ? width[1] : 100) );
            }
            break;
        }
        bgTable.revalidate();
        bgTable.repaint();
    }
}
