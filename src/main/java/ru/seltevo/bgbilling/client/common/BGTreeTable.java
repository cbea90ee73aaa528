package ru.seltevo.bgbilling.client.common;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.table.tree.JTreeTable;
import ru.seltevo.bgbilling.client.common.table.tree.TreeTableModel;

/**
 * Дерево-таблица клиента: выбор одной строки, последняя колонка растягивается.
 */
public class BGTreeTable
    extends JTreeTable
{
    public BGTreeTable( TreeTableModel model )
    {
        super( model );
        setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        setAutoResizeMode( JTable.AUTO_RESIZE_LAST_COLUMN );
        getTableHeader().setReorderingAllowed( false );
    }
}
