package ru.seltevo.bgbilling.kernel.contract.pattern.client.table;

import ru.seltevo.common.model.IdTitle;

/**
 * Строка таблицы выбора в редакторе шаблона договора: код, название и признак выбора.
 */
public class PatternTableModelItem
    extends IdTitle
{
    private boolean selected = false;

    public PatternTableModelItem( IdTitle item )
    {
        super( item.getId(), item.getTitle() );
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected( boolean selected )
    {
        this.selected = selected;
    }
}
