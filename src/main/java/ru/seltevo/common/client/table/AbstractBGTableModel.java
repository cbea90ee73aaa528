/*
 * Extends the Swing table model with per-column layout data: minimum, preferred and maximum width,
 * sortability, and hidden or visible state. Subclasses supply every value, and the name given to
 * the constructor is only stored and returned by getName.
 */
package ru.seltevo.common.client.table;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractBGTableModel
        extends AbstractTableModel {
    
    protected final String name;
    
    public AbstractBGTableModel(String name) {
        this.name = name;
    }
    
    public abstract int getColumnCount();
    
    public abstract int getRowCount();
    
    public abstract Object getValueAt(int rowIndex, int columnIndex);
    
    public abstract Class<?> getColumnClass(int columnIndex);
    
    public abstract String getColumnName(int column);
    
    public abstract void setValueAt(Object value, int rowIndex, int columnIndex);
    
    /**
     * The XML subclass returns -1 for minimum and maximum when a column's width lists fewer than
     * three numbers.
     */
    public abstract int getColumnMinWidth(int column);
    
    public abstract int getColumnPrefferedWidth(int column);
    
    public abstract int getColumnMaxWidth(int column);
    
    public abstract boolean isColumnSortable(int column);
    
    public abstract boolean isColumnHidden(int column);
    
    public abstract boolean isColumnVisible(int column);
    
    public abstract void setColumnVisible(int column, boolean visible);
    
    public abstract void hideColumns();
    
    public String getName() {
        return name;
    }
}
