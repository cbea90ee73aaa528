package seltevo.billing.module.common.table;

import java.awt.Color;

/**
 * Значение ячейки {@link BGTable} с собственным цветом фона.
 */
public class BGColorCell
{
    private final String text;
    private final Color color;

    public BGColorCell( String text, Color color )
    {
        this.text = text;
        this.color = color;
    }

    public String getText()
    {
        return text;
    }

    public Color getColor()
    {
        return color;
    }

    @Override
    public String toString()
    {
        return text != null ? text : "";
    }
}
