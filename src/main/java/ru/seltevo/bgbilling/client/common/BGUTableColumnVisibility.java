/*
 * A modeless dialog that lists the columns of a given JTable, each with a checkbox, and hides or
 * restores the matching column when a checkbox is toggled. It builds its own three-column table
 * (model index, editable Boolean, header text) and fills it from the target table's column model.
 * A model listener then maps each checkbox edit back to that column's widths and to the visibility
 * flag of its AbstractBGTableModel. When the target model is of any other type, edits change
 * nothing. The dialog disposes itself as soon as it loses focus, so it lives only while focused.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import ru.seltevo.common.client.table.AbstractBGTableModel;

class BGUTableColumnVisibility extends JDialog
{
    /**
     * bgTable is the table whose columns are controlled; table is the dialog's own checkbox list
     * built over it.
     */
    private final JTable bgTable;
    private final JTable table;

    public BGUTableColumnVisibility(JTable table, Window owner)
    {
        super(owner, "Видимость столбцов", Dialog.ModalityType.MODELESS);
        this.table = new JTable();
        this.bgTable = table;
        initializate(table, owner);        
    }
    
    private void initializate(JTable sourceTable, Window owner)
    {
        // Closing on focus loss means a click anywhere outside the dialog, such as back on the
        // main window, ends it without an explicit close.
        addWindowFocusListener(new WindowFocusListener()
        {
            @Override
            public void windowGainedFocus(WindowEvent e)
            {
            }

            @Override
            public void windowLostFocus(WindowEvent e)
            {
                dispose();
            }
        });

        final DefaultTableModel model = new DefaultTableModel()
        {
            // Integer for column 0 and Boolean for column 1 make the default JTable renderer and
            // editor draw column 1 as a checkbox; any other column is shown as plain text.
            public Class<?> getColumnClass(int col)
            {
                Class c;
                switch(col)
                {
                    case 0:
                        c = Integer.class;
                        break;
                    case 1:
                        c = Boolean.class;
                        break;
                    default:
                        c = String.class;
                }
                return c;
            }

            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                // Only the checkbox column is editable, so the listener below is reached only
                // through checkbox clicks.
                return (columnIndex == 1);
            }
        };
        model.setColumnCount(3);
        table.setModel(model);
        table.getTableHeader().setVisible(true);

        TableColumnModel tableColumnModel = table.getColumnModel();
        TableColumn tableColumn;
        // Column 0 keeps the target column's model index so that a row can be mapped back to it;
        // the zero min, preferred and max widths keep it out of sight while it stays in the model.
        tableColumn = tableColumnModel.getColumn(0);
        tableColumn.setHeaderValue("N");
        tableColumn.setMinWidth(0);
        tableColumn.setPreferredWidth(0);
        tableColumn.setMaxWidth(0);

        tableColumn = tableColumnModel.getColumn(1);
        tableColumn.setHeaderValue("");
        tableColumn.setPreferredWidth(30);
        tableColumn.setMaxWidth(30);
        tableColumn = tableColumnModel.getColumn(2);
        tableColumn.setHeaderValue("Столбец");
        
        table.getColumnModel().getColumn(2).setPreferredWidth(370);
        table.revalidate();
        table.repaint();

        AbstractBGTableModel bgModel = null;
       
        // bgModel stays null for models that are not AbstractBGTableModel; every listed column is
        // then shown as checked.
        if (bgTable.getModel() instanceof AbstractBGTableModel)
            bgModel = (AbstractBGTableModel) bgTable.getModel();
       
        Enumeration<TableColumn> columns = bgTable.getColumnModel().getColumns();
        
        while(columns.hasMoreElements())
        {            
            TableColumn column = columns.nextElement();
            // Header values are cast to String, so this loop expects String headers.
            String header = (String) column.getHeaderValue();

            // A column whose max width is 0 and which the model flags as hidden is not offered for
            // toggling at all.
            if (null != bgModel && bgModel.getColumnMaxWidth(column.getModelIndex()) == 0 && bgModel.isColumnHidden(column.getModelIndex()))
            {
                continue;
            }
            
            // Columns with a null or empty header are also left out of the list.
            if (null != header && header.length() != 0)
            {
                Vector<Object> vector = new Vector<Object>();
                vector.add(column.getModelIndex());
              
                // The checkbox starts from the model's visibility flag, or true when there is no
                // such model; for example, a column with model index 4 marked invisible gives the
                // row [4, false, header].
                vector.add(bgModel == null || bgModel.isColumnVisible(column.getModelIndex()));
              
                vector.add(header);

                model.addRow(vector);
            }
        }
        
        // The listener is attached only after the rows are added, so the addRow events fired while
        // filling do not change any widths.
        model.addTableModelListener(new TableModelListener()
        {
            public void tableChanged(TableModelEvent e)
            {
                // Only edits in the checkbox column matter, and a single-cell edit reports its row
                // as the first row.
                if (e.getColumn() == 1)
                {
                    final int row = e.getFirstRow();

                    if (bgTable.getModel() instanceof AbstractBGTableModel)
                    {
                        final AbstractBGTableModel bgTableModel = (AbstractBGTableModel) bgTable.getModel();
                        // The hidden column 0 supplies the model index, which stays valid even
                        // after the user has reordered columns in the target table.
                        final int column = (Integer) model.getValueAt(row, 0);

                        if (bgTableModel.isColumnHidden(column))
                        {
                            return;
                        }

                        TableColumn tableColumn = getColumn(column);

                        // Unchecking lowers the min width first, because Swing clamps the
                        // preferred width into the min–max range; the column then collapses to
                        // zero width and the model records it as invisible.
                        if (Boolean.FALSE.equals(model.getValueAt(row, 1)))
                        {
                            tableColumn.setMinWidth(0);
                            tableColumn.setPreferredWidth(0);
                            tableColumn.setMaxWidth(0);
                          
                            bgTableModel.setColumnVisible(column, false);
                        }
                        else
                        {
                            bgTableModel.setColumnVisible(column, true);

                            // Restoring falls back to defaults when a stored width is 0 or
                            // negative: max becomes Integer.MAX_VALUE, min becomes 15 and
                            // preferred becomes 100. Max is set first so that the later min and
                            // preferred values are not clamped by an old max of 0.
                            int width = bgTableModel.getColumnMaxWidth(column);
                            tableColumn.setMaxWidth(width <= 0 ? Integer.MAX_VALUE : width);
                            width = bgTableModel.getColumnMinWidth(column);
                            tableColumn.setMinWidth(width <= 0 ? 15 : width);
                            width = bgTableModel.getColumnPrefferedWidth(column);
                            tableColumn.setPreferredWidth(width <= 0 ? 100 : width);
                        }
                    }
                }
            }
        });

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLayout(new GridBagLayout());

        add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // pack sizes the dialog to the scroll pane, and the dialog shows itself from the
        // constructor, so creating it is enough to open it.
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    /**
     * Searches the target table's column model by model index rather than by view position, since
     * dragged columns no longer sit at their model index; returns null when no column has that
     * index.
     */
    private TableColumn getColumn(int modelIndex)
    {
        final TableColumnModel model = bgTable.getColumnModel();
        
        final int size = model.getColumnCount();
        
        for (int i = 0; i < size; i++)
        {
            final TableColumn col = model.getColumn(i);
            
            if (col.getModelIndex() == modelIndex)
            {
                return col;
            }
        }
        
        return null;
    }
}
