package ru.seltevo.common.client;

import java.awt.Color;
import java.awt.Font;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Редактор конфигурации вида "ключ=значение" с подсветкой ключей и комментариев (строки с #).
 */
public class BGConfigEditor
    extends BGDocumentEditor
{
    public BGConfigEditor()
    {
        super();
        textPane.setFont( new Font( Font.MONOSPACED, Font.PLAIN, textPane.getFont().getSize() ) );
    }

    @Override
    protected StyledDocument createDocument()
    {
        return new ConfigDocument();
    }

    @Override
    public void setText( String value )
    {
        super.setText( value != null ? value : "" );
        textPane.setCaretPosition( 0 );
    }

    private static class ConfigDocument
        extends DefaultStyledDocument
    {
        private final SimpleAttributeSet normal = new SimpleAttributeSet();
        private final SimpleAttributeSet key = new SimpleAttributeSet();
        private final SimpleAttributeSet comment = new SimpleAttributeSet();

        ConfigDocument()
        {
            StyleConstants.setForeground( normal, Color.BLACK );
            StyleConstants.setForeground( key, new Color( 0, 0, 160 ) );
            StyleConstants.setForeground( comment, new Color( 128, 128, 128 ) );
            StyleConstants.setItalic( comment, true );
        }

        @Override
        public void insertString( int offset, String str, AttributeSet a )
            throws BadLocationException
        {
            super.insertString( offset, str, normal );
            int end = offset + (str != null ? str.length() : 0);
            SwingUtilities.invokeLater( () -> highlight( offset, end ) );
        }

        @Override
        public void remove( int offset, int length )
            throws BadLocationException
        {
            super.remove( offset, length );
            SwingUtilities.invokeLater( () -> highlight( offset, offset ) );
        }

        private void highlight( int start, int end )
        {
            try
            {
                Element root = getDefaultRootElement();
                int length = getLength();
                int first = root.getElementIndex( Math.min( start, length ) );
                int last = root.getElementIndex( Math.min( end, length ) );
                for( int i = first; i <= last; i++ )
                {
                    Element line = root.getElement( i );
                    int from = line.getStartOffset();
                    int to = Math.min( line.getEndOffset(), getLength() );
                    String text = getText( from, to - from );
                    setCharacterAttributes( from, to - from, normal, true );
                    String trimmed = text.trim();
                    if( trimmed.startsWith( "#" ) )
                    {
                        setCharacterAttributes( from, to - from, comment, true );
                    }
                    else
                    {
                        int eq = text.indexOf( '=' );
                        if( eq > 0 )
                        {
                            setCharacterAttributes( from, eq, key, true );
                        }
                    }
                }
            }
            catch( BadLocationException ex )
            {
                // документ уже изменился, подсветка обновится следующим изменением
            }
        }
    }
}
