package ru.seltevo.bgbilling.client.common.table.renderer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.SwingConstants;

/**
 * Отрисовщик чисел: выравнивание вправо, формат по шаблону DecimalFormat.
 */
public class DecimalTableCellRenderer extends HorizontalAlignmentTableCellRenderer
{
    private final DecimalFormat format;

    public DecimalTableCellRenderer(final String pattern)
    {
        super( SwingConstants.RIGHT );
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator( '.' );
        symbols.setGroupingSeparator( ' ' );
        this.format = new DecimalFormat( pattern, symbols );
    }

    /**
     * Дробные числа с двумя знаками после точки.
     */
    public static DecimalTableCellRenderer DEFAULT()
    {
        return new DecimalTableCellRenderer( "0.00" );
    }

    /**
     * Целые числа.
     */
    public static DecimalTableCellRenderer INTEGER()
    {
        return new DecimalTableCellRenderer( "0" );
    }

    @Override
    protected void setValue(final Object value)
    {
        if( value instanceof Number )
        {
            setText( format.format( value ) );
        }
        else if( value instanceof String && ((String)value).trim().length() > 0 )
        {
            try
            {
                setText( format.format( new java.math.BigDecimal( ((String)value).trim().replace( ',', '.' ) ) ) );
            }
            catch( NumberFormatException e )
            {
                setText( (String)value );
            }
        }
        else
        {
            super.setValue( value );
        }
    }
}
