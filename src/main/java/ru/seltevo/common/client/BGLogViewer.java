package ru.seltevo.common.client;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Просмотр журнала: строки добавляются в конец с именованным стилем (цвет, жирный, курсив).
 */
public class BGLogViewer
    extends JTextPane
{
    public BGLogViewer()
    {
        setFont( new Font( Font.MONOSPACED, Font.PLAIN, getFont().getSize() ) );
    }

    /**
     * Добавляет стиль текста с цветом.
     */
    public void addStyle( String name, Color color )
    {
        addStyle( name, color, false, false );
    }

    /**
     * Добавляет стиль текста.
     *
     * @param name имя стиля
     * @param color цвет
     * @param bold жирный
     * @param italic курсив
     */
    public void addStyle( String name, Color color, boolean bold, boolean italic )
    {
        Style style = addStyle( name, (Style)null );
        StyleConstants.setForeground( style, color );
        StyleConstants.setBold( style, bold );
        StyleConstants.setItalic( style, italic );
    }

    /**
     * Добавляет текст в конец журнала с новой строки.
     *
     * @param text текст
     * @param styleName имя стиля (null или неизвестный - обычный текст)
     */
    public void append( String text, String styleName )
    {
        StyledDocument document = getStyledDocument();
        try
        {
            String line = text == null ? "" : text;
            if( document.getLength() > 0 )
            {
                line = "\n" + line;
            }
            document.insertString( document.getLength(), line, styleName != null ? getStyle( styleName ) : null );
            setCaretPosition( document.getLength() );
        }
        catch( BadLocationException ex )
        {
            // вставка в конец документа не выходит за его границы
        }
    }
}
