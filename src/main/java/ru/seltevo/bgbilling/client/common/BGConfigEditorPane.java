/*
 * Text pane for editing configuration text with per-line syntax colouring and a Ctrl+Shift+C
 * toggle that adds or removes a leading '#' on every line the selection touches. The colouring is
 * done in ConfigStyledDoc: each insert or removal restyles the whole lines around the change.
 * Lines starting with '#' become comments, lines starting with '@' are split at the first '=' into
 * variable and value, and other lines containing '=' into key and value. toggleComment edits the
 * text returned by getText and then replaces the whole content with setText, which restyles it
 * through the document.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Компонент для редактирования конфигурационных файлов.
 */
public class BGConfigEditorPane extends JTextPane implements KeyListener
{
    StyledDocument doc;

    public BGConfigEditorPane()
    {
        setContentType("text/plain");
        setDocument(new ConfigStyledDoc());
        addKeyListener(this);
    }

    public void append(String str)
    {
        // Reads through super.getText, so any carriage returns are kept; the whole content is
        // replaced, which restyles every line.
        setText(super.getText() + str);
    }

    @Override
    public String getText()
    {
        // Strips every carriage return, so line handling elsewhere only has to deal with '\n'.
        return super.getText().replaceAll("\r", "");
    }

    @Override
    public void keyTyped(KeyEvent e)
    {
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        // Fires on key release, and only while both Ctrl and Shift are held.
        if(e.getKeyCode() == KeyEvent.VK_C && e.isShiftDown() && e.isControlDown())
            toggleComment();
    }

    // закомментировать/раскомментировать строки
    public void toggleComment()
    {
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        int caretPosition = getCaretPosition();

        StringBuilder sb = new StringBuilder( getText());

        // передвигаемся назад до начала строки
        int lineStart = selectionStart;
        // Moves back to the start of the line holding the selection start.
        while( lineStart > 0 && sb.charAt( lineStart - 1) != '\n')
            lineStart--;

        // ищем начало каждой строки в выделении
        boolean nextIsNew = true;
        List<Integer> newIndexs = new ArrayList<>();
        // Records the start of every line beginning in [lineStart, selectionEnd]. Example: in
        // "a=1\nb=2" with selection 1..5 the starts are 0 and 4. The index == length check both
        // avoids charAt past the end and lets an empty trailing line count.
        for( int index = lineStart; index <= selectionEnd; index++)
        {
            if( nextIsNew)
            {
                newIndexs.add( index);
                nextIsNew = false;
            }

            if( index == sb.length() || sb.charAt( index) == '\n')
                nextIsNew = true;
        }

        // проверим закоментированы ли все строки
        boolean thisAllCommented = true;
        // A start at the end of the text, or on an empty line, is not a '#', so one such line
        // makes the toggle add '#' everywhere.
        for( Integer newIndex : newIndexs)
            thisAllCommented &= (newIndex != sb.length() && sb.charAt( newIndex) == '#');

        // вставляем или удаляем знак
        for( int index = newIndexs.size() - 1; index >= 0; index--)
        {
            int newIndex = newIndexs.get( index);
            if( thisAllCommented) // удалить #
            {
                sb.deleteCharAt( newIndex);
                // On removal only positions strictly after the '#' shift left. On insertion
                // positions at or after the start shift right, so a caret at a line start moves
                // past the new '#'.
                if( caretPosition > newIndex)
                    caretPosition--;
                if( selectionStart > newIndex)
                    selectionStart--;
                if( selectionEnd > newIndex)
                    selectionEnd--;
            }
            else
            {
                sb.insert( newIndex, '#');
                if( caretPosition >= newIndex)
                    caretPosition++;
                if( selectionStart >= newIndex)
                    selectionStart++;
                if( selectionEnd >= newIndex)
                    selectionEnd++;
            }
        }

        // setText rebuilds the document and its colouring, after which the caret and then the
        // selection are restored.
        setText( sb.toString());
        setCaretPosition( caretPosition);
        setSelectionStart( selectionStart);
        setSelectionEnd( selectionEnd);
    }

    /**
     * Styles are looked up by name in updateView. "attr" has "comment" as its parent, so it
     * inherits the italic setting and overrides colour and bold.
     */
    public static class ConfigStyledDoc extends DefaultStyledDocument
    {
        public ConfigStyledDoc()
        {
            Style comment = addStyle("comment", null);
            StyleConstants.setForeground(comment, new Color(168, 168, 168));
            StyleConstants.setItalic(comment, true);
            StyleConstants.setBold(comment, true);

            Style attr = addStyle("attr", comment);
            StyleConstants.setForeground(attr, Color.blue);
            StyleConstants.setBold(attr, true);

            Style value = addStyle("value", null);
            StyleConstants.setForeground(value, Color.red);
            StyleConstants.setBold(value, true);

            Style normal = addStyle("normal", null);
            StyleConstants.setForeground(normal, Color.black);

            Style var = addStyle("var", null);
            StyleConstants.setForeground(var, new Color(0x8000));
            StyleConstants.setItalic(var, true);
            StyleConstants.setBold(var, true);

            Style varValue = addStyle("varValue", null);
            StyleConstants.setForeground(varValue, new Color(0x8000));
            StyleConstants.setBold(varValue, true);
        }

        @Override
        public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException
        {
            super.insertString(offset, str, attributes);
            // Restyles the lines spanned by the inserted text.
            updateView(offset, str.length());

        }

        @Override
        public void remove(int offs, int len) throws BadLocationException
        {
            super.remove(offs, len);
            // The removed text is gone, so only the lines around the removal point are restyled.
            updateView(offs, 0);
        }

        /**
         * Widens [offset, offset + len] to whole lines. The first step back handles an offset
         * sitting on a '\n': deleting "x" at 3 from "a=1x\nb" leaves a '\n' at 3, and without the
         * step the start would become 4 and the end 3. With the step, the range becomes 0..3,
         * which is "a=1".
         */
        private void updateView(int offset, int len)
        {
            try
            {
                int textLength = getLength();
                String text = getText(0, textLength);
                int end = offset + len;
                int dev_pos;

                if (offset > 0)
                {
                    offset--;
                }

                while (offset > 0 && text.charAt(offset) != '\n')
                {
                    offset--;
                }

                // Stopped on a '\n', so this moves to the first character of the line; at offset 0
                // there is no newline to skip.
                if (offset > 0)
                {
                    offset++;
                }

                while (end < textLength && text.charAt(end) != '\n')
                {
                    end++;
                }

                text = text.substring(offset, end);

                int pos = 0;
                // Newlines are returned as tokens, so pos stays equal to the offset within the
                // restyled range; newline tokens just get the normal style.
                StringTokenizer st = new StringTokenizer(text, "\n", true);

                while (st.hasMoreTokens())
                {
                    String line = st.nextToken();

                    // Every line is reset to "normal" first, replacing any stale style from its
                    // earlier content.
                    setCharacterAttributes(offset + pos, line.length(), getStyle("normal"), true);

                    if (line.startsWith("#"))
                    {
                        setCharacterAttributes(offset + pos, line.length(), getStyle("comment"), true);
                    }
                    else if (line.startsWith("@"))
                    {
                        dev_pos = line.indexOf("=");
                        // The '=' itself stays normal. A line whose '=' is the first character
                        // (index 0), or one with no '=', keeps the normal style.
                        if (dev_pos > 0)
                        {
                            setCharacterAttributes(offset + pos, dev_pos, getStyle("var"), true);
                            setCharacterAttributes(offset + pos + dev_pos + 1, line.length() - dev_pos - 1, getStyle("value"), true);
                        }
                    }
                    else
                    {
                        dev_pos = line.indexOf("=");
                        if (dev_pos > 0)
                        {
                            setCharacterAttributes(offset + pos, dev_pos, getStyle("attr"), true);
                            setCharacterAttributes(offset + pos + dev_pos + 1, line.length() - dev_pos - 1, getStyle("value"), true);
                        }
                    }

                    pos += line.length();
                }
            }
            catch (Exception ex)
            {
                // Errors such as a BadLocationException are shown in a dialog instead of being
                // thrown out of the document edit.
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }
}
