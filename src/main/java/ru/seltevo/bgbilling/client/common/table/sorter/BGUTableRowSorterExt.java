package ru.seltevo.bgbilling.client.common.table.sorter;

import java.awt.Component;

import javax.swing.table.TableModel;

/**
 * Сортировщик строк таблицы панели: после сортировки перерисовывает панель-владельца.
 */
public class BGUTableRowSorterExt extends BGUTableRowSorter<TableModel>
{
    private final Component owner;

    public BGUTableRowSorterExt(TableModel model, Component owner)
    {
        super( model );
        this.owner = owner;
    }

    @Override
    public void toggleSortOrder(int column)
    {
        super.toggleSortOrder( column );
        if( owner != null )
        {
            owner.repaint();
        }
    }
}
