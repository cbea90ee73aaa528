package seltevo.billing.module.common;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Поле ввода дробного числа (разделитель - точка или запятая).
 */
public class FloatTextField
    extends JTextField
{
    public FloatTextField()
    {
        this( 0 );
    }

    public FloatTextField( int columns )
    {
        super( new FloatDocument(), null, columns );
    }

    private static class FloatDocument
        extends PlainDocument
    {
        @Override
        public void insertString( int offset, String text, AttributeSet attributes )
            throws BadLocationException
        {
            if( text == null )
            {
                return;
            }
            text = text.replace( ',', '.' ).trim();
            StringBuilder newValue = new StringBuilder( getText( 0, getLength() ) ).insert( offset, text );
            if( newValue.toString().matches( "-?\\d*(\\.\\d*)?" ) )
            {
                super.insertString( offset, text, attributes );
            }
            else
            {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }
}
