package seltevo.billing.module.common;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import ru.seltevo.common.client.BGDocumentEditor;

/**
 * Редактор скриптов и кода Java/BeanShell с подсветкой синтаксиса: ключевые слова,
 * строковые и символьные литералы, комментарии.
 */
public class BSHEditor
    extends BGDocumentEditor
{
    public BSHEditor()
    {
        super();
        textPane.setFont( new Font( Font.MONOSPACED, Font.PLAIN, textPane.getFont().getSize() ) );
        setTabs( 4 );
    }

    @Override
    protected StyledDocument createDocument()
    {
        return new CodeDocument();
    }

    @Override
    public void setText( String value )
    {
        super.setText( value );
        setTabs( 4 );
        textPane.setCaretPosition( 0 );
    }

    /**
     * Документ, подсвечивающий изменённые строки.
     */
    private static class CodeDocument
        extends DefaultStyledDocument
    {
        private static final Set<String> KEYWORDS = new HashSet<String>( Arrays.asList(
            "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue",
            "default", "do", "double", "else", "enum", "extends", "final", "finally", "float", "for", "goto", "if",
            "implements", "import", "instanceof", "int", "interface", "long", "native", "new", "package", "private",
            "protected", "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this",
            "throw", "throws", "transient", "try", "void", "volatile", "while", "var", "true", "false", "null" ) );

        private final SimpleAttributeSet normal = new SimpleAttributeSet();
        private final SimpleAttributeSet keyword = new SimpleAttributeSet();
        private final SimpleAttributeSet literal = new SimpleAttributeSet();
        private final SimpleAttributeSet comment = new SimpleAttributeSet();

        CodeDocument()
        {
            StyleConstants.setForeground( normal, Color.BLACK );
            StyleConstants.setForeground( keyword, new Color( 0, 0, 160 ) );
            StyleConstants.setBold( keyword, true );
            StyleConstants.setForeground( literal, new Color( 0, 128, 0 ) );
            StyleConstants.setForeground( comment, new Color( 128, 128, 128 ) );
            StyleConstants.setItalic( comment, true );
        }

        @Override
        public void insertString( int offset, String str, AttributeSet a )
            throws BadLocationException
        {
            boolean split = touchesComment( offset, offset );
            super.insertString( offset, str, normal );
            highlightLater( offset, offset + (str != null ? str.length() : 0), split || str != null && (str.contains( "/*" ) || str.contains( "*/" ) || str.length() > 1000 || touchesComment( offset, offset + str.length() )) );
        }

        @Override
        public void remove( int offset, int length )
            throws BadLocationException
        {
            String removed = getText( offset, length );
            boolean around = touchesComment( offset, offset + length );
            super.remove( offset, length );
            highlightLater( offset, offset, removed.contains( "/*" ) || removed.contains( "*/" ) || around || touchesComment( offset, offset ) );
        }

        private boolean touchesComment( int start, int end )
            throws BadLocationException
        {
            int from = Math.max( 0, Math.min( start - 1, getLength() ) );
            String s = getText( from, Math.max( 0, Math.min( end + 1, getLength() ) - from ) );
            return s.contains( "/*" ) || s.contains( "*/" );
        }

        private void highlightLater( int start, int end, boolean all )
        {
            // атрибуты нельзя менять во время рассылки изменений документа
            SwingUtilities.invokeLater( () -> highlight( all ? 0 : start, all ? getLength() : Math.min( end, getLength() ), all ) );
        }

        private void highlight( int start, int end, boolean toEnd )
        {
            try
            {
                Element root = getDefaultRootElement();
                int firstLine = root.getElementIndex( Math.min( start, getLength() ) );
                int lastLine = toEnd ? root.getElementCount() - 1 : root.getElementIndex( Math.min( end, getLength() ) );
                int from = root.getElement( firstLine ).getStartOffset();
                int to = Math.min( root.getElement( lastLine ).getEndOffset(), getLength() );
                String text = getText( 0, getLength() );
                // начало строки внутри блочного комментария
                int open = from > 0 ? text.lastIndexOf( "/*", from - 1 ) : -1;
                boolean inComment = false;
                if( open >= 0 )
                {
                    int close = text.indexOf( "*/", open + 2 );
                    inComment = close < 0 || close + 2 > from;
                }
                highlightRange( text, from, to, inComment );
            }
            catch( BadLocationException ex )
            {
                // документ уже изменился, подсветка обновится следующим изменением
            }
        }

        private void highlightRange( String text, int from, int to, boolean inComment )
        {
            setCharacterAttributes( from, to - from, normal, true );
            int i = from;
            while( i < to )
            {
                if( inComment )
                {
                    int close = text.indexOf( "*/", i );
                    int stop = close < 0 ? text.length() : close + 2;
                    setCharacterAttributes( i, Math.min( stop, text.length() ) - i, comment, true );
                    i = stop;
                    inComment = false;
                    continue;
                }
                char ch = text.charAt( i );
                if( ch == '/' && i + 1 < text.length() && text.charAt( i + 1 ) == '/' )
                {
                    int eol = text.indexOf( '\n', i );
                    int stop = eol < 0 ? text.length() : eol;
                    setCharacterAttributes( i, stop - i, comment, true );
                    i = stop;
                }
                else if( ch == '/' && i + 1 < text.length() && text.charAt( i + 1 ) == '*' )
                {
                    inComment = true;
                }
                else if( ch == '"' || ch == '\'' )
                {
                    int j = i + 1;
                    while( j < text.length() && text.charAt( j ) != ch && text.charAt( j ) != '\n' )
                    {
                        j += text.charAt( j ) == '\\' ? 2 : 1;
                    }
                    int stop = Math.min( j + 1, text.length() );
                    setCharacterAttributes( i, stop - i, literal, true );
                    i = stop;
                }
                else if( Character.isJavaIdentifierStart( ch ) )
                {
                    int j = i + 1;
                    while( j < text.length() && Character.isJavaIdentifierPart( text.charAt( j ) ) )
                    {
                        j++;
                    }
                    if( KEYWORDS.contains( text.substring( i, j ) ) )
                    {
                        setCharacterAttributes( i, j - i, keyword, true );
                    }
                    i = j;
                }
                else
                {
                    i++;
                }
            }
        }
    }
}
