package ru.seltevo.bgbilling.client.common.table.tree;

import javax.swing.tree.TreeModel;

/**
 * Модель дерева-таблицы: дерево, у каждого узла которого есть значения по колонкам.
 * Колонка с классом {@code TreeTableModel.class} отображается деревом.
 */
public interface TreeTableModel
    extends TreeModel
{
    /**
     * @return число колонок
     */
    public int getColumnCount();

    /**
     * @return заголовок колонки
     */
    public String getColumnName( int column );

    /**
     * @return класс значений колонки, {@code TreeTableModel.class} - для колонки дерева
     */
    public Class<?> getColumnClass( int column );

    /**
     * @return значение колонки для узла
     */
    public Object getValueAt( Object node, int column );

    /**
     * @return можно ли редактировать значение колонки узла
     */
    public boolean isCellEditable( Object node, int column );

    /**
     * Устанавливает значение колонки узла.
     */
    public void setValueAt( Object value, Object node, int column );
}
