package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.common.CheckListCellRenderer;

/**
 * Отрисовка элемента списка флажком (см. {@link CheckListCellRenderer}).
 */
public class BGCheckListCellRenderer<T>
    extends CheckListCellRenderer<T>
{
}
