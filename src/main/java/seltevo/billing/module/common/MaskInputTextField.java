package seltevo.billing.module.common;

import javax.swing.JTextField;

/**
 * Поле ввода набора значений из диапазона [min, max] в виде списка "1-5,7,9".
 * Значение хранится битовой маской: бит (value - min) установлен, если значение выбрано.
 */
public class MaskInputTextField
    extends JTextField
{
    private final int minValue;
    private final int maxValue;

    public MaskInputTextField( int minValue, int maxValue, int columns )
    {
        super( columns );
        this.minValue = minValue;
        this.maxValue = maxValue;
        setToolTipText( "Значения от " + minValue + " до " + maxValue + ", например: " + minValue + "-" + Math.min( maxValue, minValue + 2 ) + "," + maxValue );
    }

    /** Маска по введенному тексту, неверные значения пропускаются. */
    public long getLong()
    {
        long mask = 0;
        for( String part : getText().split( "[,;\\s]+" ) )
        {
            part = part.trim();
            if( part.length() == 0 )
            {
                continue;
            }
            try
            {
                int from, to;
                int dash = part.indexOf( '-', 1 );
                if( dash > 0 )
                {
                    from = Integer.parseInt( part.substring( 0, dash ).trim() );
                    to = Integer.parseInt( part.substring( dash + 1 ).trim() );
                }
                else
                {
                    from = to = Integer.parseInt( part );
                }
                for( int value = Math.max( from, minValue ); value <= Math.min( to, maxValue ); value++ )
                {
                    mask |= 1L << (value - minValue);
                }
            }
            catch( NumberFormatException ex )
            {
            }
        }
        return mask;
    }

    /** Заполнение текста по маске, подряд идущие значения объединяются в диапазоны. */
    public void setLong( long mask )
    {
        StringBuilder sb = new StringBuilder();
        int value = minValue;
        while( value <= maxValue )
        {
            if( (mask & (1L << (value - minValue))) != 0 )
            {
                int start = value;
                while( value + 1 <= maxValue && (mask & (1L << (value + 1 - minValue))) != 0 )
                {
                    value++;
                }
                if( sb.length() > 0 )
                {
                    sb.append( ',' );
                }
                sb.append( start );
                if( value > start )
                {
                    sb.append( '-' ).append( value );
                }
            }
            value++;
        }
        setText( sb.toString() );
    }
}
