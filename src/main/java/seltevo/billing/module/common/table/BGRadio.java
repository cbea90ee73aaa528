package seltevo.billing.module.common.table;

/**
 * Значение ячейки-переключателя таблицы: в столбце выбрана только одна строка.
 */
public class BGRadio
{
    private boolean selected;
    private String text = "";

    public BGRadio( boolean selected )
    {
        this.selected = selected;
    }

    public BGRadio( boolean selected, String text )
    {
        this.selected = selected;
        this.text = text;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected( boolean selected )
    {
        this.selected = selected;
    }

    public String getText()
    {
        return text;
    }

    @Override
    public String toString()
    {
        return selected ? "1" : "0";
    }
}
