package seltevo.billing.module.common;

import javax.swing.JTextField;

/**
 * Поле ввода целого числа в заданных границах.
 */
public class IntTextField
    extends JTextField
{
    public IntTextField()
    {
        this( 0 );
    }

    public IntTextField( int columns )
    {
        super( new IntPlainDocument(), null, columns );
    }

    public IntTextField( long minValue, long maxValue, int columns )
    {
        super( new IntPlainDocument( minValue, maxValue, 10 ), null, columns );
    }

    private IntPlainDocument getIntDocument()
    {
        return (IntPlainDocument)getDocument();
    }

    public void setMinValue( long value )
    {
        getIntDocument().setMinValue( value );
    }

    public long getMinValue()
    {
        return getIntDocument().getMinValue();
    }

    public void setMaxValue( long value )
    {
        getIntDocument().setMaxValue( value );
    }

    public long getMaxValue()
    {
        return getIntDocument().getMaxValue();
    }

    /** Введенное значение (0, если поле пустое). */
    public long getValue()
    {
        String text = getText().trim();
        if( text.length() == 0 || "-".equals( text ) )
        {
            return 0;
        }
        try
        {
            return Long.parseLong( text, getIntDocument().getRadix() );
        }
        catch( NumberFormatException ex )
        {
            return getIntDocument().getValue();
        }
    }

    public void setValue( long value )
    {
        setText( Long.toString( value, getIntDocument().getRadix() ) );
        getIntDocument().setValue( value );
    }
}
