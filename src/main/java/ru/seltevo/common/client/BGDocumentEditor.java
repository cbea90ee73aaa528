/*
 * Abstract Swing panel that puts a styled text pane over a document supplied by the subclass, with
 * a find bar and a status bar showing the line count and the caret's line and column. A document
 * listener recounts lines on every edit, and a caret listener refreshes the caret's line and
 * column. Key bindings with the platform modifier (Meta on macOS, Ctrl elsewhere) move the
 * selected rows up or down, jump to a line, toggle leading // comments or focus the find field.
 * The line helpers scan the whole document text for '\n' to turn 1-based line numbers into
 * offsets, and the highlight methods mark offset ranges or whole lines.
 */
package ru.seltevo.common.client;

import seltevo.billing.module.common.BGUndoManager;
import seltevo.billing.module.common.LineNumberedBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.text.Utilities;

import ru.seltevo.bgbilling.client.BGClientInit;
import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Pair;

public abstract class BGDocumentEditor extends JPanel
{
    protected JTextPane textPane;
    private JLabel lineCountLabel;
    private JLabel caretLineLabel;
    private JLabel caretColumnLabel;

    /**
     * Bound to the text pane at the end of the constructor; setText clears its history so loaded
     * text does not become an undoable edit.
     */
    private BGUndoManager undoManager = new BGUndoManager();
    protected StyledDocument document;

    /**
     * Runs inside this constructor, before any subclass field initializers have run; its result is
     * kept in document and used by every helper below.
     */
    protected abstract StyledDocument createDocument();

    public BGDocumentEditor()
    {
        super(new GridBagLayout());

        lineCountLabel = new JLabel();
        caretLineLabel = new JLabel();
        caretColumnLabel = new JLabel();

        // The document must be assigned before createTextPane, because the default createTextPane
        // builds the pane on this field.
        document = createDocument();
        textPane = createTextPane(document);

        JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.add(textPane);

        JScrollPane scrollPane=new JScrollPane(textPanel);
        // Each scroll arrow step moves 16 pixels instead of the default.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        // Rows of the outer grid: the scroll pane in row 0 takes all extra width and height, the
        // find bar goes in row 1 and the status bar in row 2.
        add(scrollPane, new GridBagConstraints(0,0,1,1,1,1,GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0,0,0,0),0,0));

        JPanel statusPanel = new JPanel(new GridBagLayout());

        // The strut has weightx 1, so it takes the spare width and pushes the labels to the right
        // edge.
        statusPanel.add(
                Box.createHorizontalStrut(2),
                new GridBagConstraints(0,0,1,1,1,0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));

        statusPanel.add(
                new JLabel("Строк: "),
                new GridBagConstraints(1,0,1,1,0,0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        statusPanel.add(
                lineCountLabel,
                new GridBagConstraints(2,0,1,1,0,0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE,new Insets(0,5,0,0),0,0));

        statusPanel.add(
                new JLabel("| Текущая строка: "),
                new GridBagConstraints(3,0,1,1,0,0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE,new Insets(0,5,0,0),0,0));

        statusPanel.add(
                caretLineLabel,
                new GridBagConstraints(4,0,1,1,0,0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE,new Insets(0,5,0,0),0,0));

        statusPanel.add(
                new JLabel("| Текущий столбец: "),
                new GridBagConstraints(5,0,1,1,0,0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE,new Insets(0,5,0,0),0,0));

        statusPanel.add(
                caretColumnLabel,
                new GridBagConstraints(6,0,1,1,0,0, GridBagConstraints.CENTER,
                        GridBagConstraints.NONE,new Insets(0,5,0,0),0,0));

        this.add(statusPanel, new GridBagConstraints(0,2,1,1,1,0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,new Insets(3,0,0,0),0,0));

        JTextField findText = new JTextField();

        // Find always searches from offset 0, so it selects the first match in the document.
        BGButton find= new BGButton("Найти","find",e-> find(findText.getText(), 0));
        // Registered on the panel itself, so Enter triggers Find only while the panel, not the
        // text pane or the field, has key focus.
        addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent keyEvent)
            {
                if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                    find.doClick();
                }
            }
        });

        // Starting at the selection end steps past the current match, so repeated use walks
        // through the matches; the same listener handles Enter typed in the find field.
        ActionListener findListener = e -> find(findText.getText(), textPane.getSelectionEnd());
        BGButton findNext = new BGButton("Найти далее","findNext",findListener);
        findText.addActionListener(findListener);

        JPanel findPanel = new JPanel(new GridBagLayout());
        findPanel.add(findText,
                new GridBagConstraints(0,0,1,1,1,0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH,new Insets(0,0,5,0),0,0));
        findPanel.add(find,
                new GridBagConstraints(1,0,1,1,0,0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL,new Insets(0,5,5,0),0,0));
        findPanel.add(findNext,
                new GridBagConstraints(2,0,1,1,0,0, GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL,new Insets(0,5,5,0),0,0));

        this.add(findPanel, new GridBagConstraints(0,1,1,1,1,0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,new Insets(5,0,0,0),0,0));

        // Fills the labels once for whatever text createDocument returned, since the listeners
        // below only react to later changes.
        updateLineCount();
        updateCurrentLine();

        // changedUpdate also fires for attribute-only changes; recounting there just repeats the
        // same count.
        document.addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                updateLineCount();
            }
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                updateLineCount();
            }
            @Override
            public void removeUpdate(DocumentEvent e)
            {
                updateLineCount();
            }
        });
        textPane.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {
                updateCurrentLine();
            }
        });
        textPane.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e) {
                int keyCode = e.getKeyCode();
                // The platform modifier with Up or Down moves the selected rows; consume stops the
                // pane from also moving the caret for that key.
                if ((!BGClientInit.isMacOs()&&e.isControlDown()||BGClientInit.isMacOs()&&e.isMetaDown())&&(keyCode==KeyEvent.VK_UP||keyCode==KeyEvent.VK_DOWN))
                {
                    e.consume();
                    moveText(keyCode==KeyEvent.VK_UP);
                }
                else if((BGClientInit.isMacOs()&&!e.isMetaDown())||(!BGClientInit.isMacOs()&&!e.isControlDown())){
                    // the remaining shortcuts all need the platform modifier key
                    return;
                }
                else if(keyCode==KeyEvent.VK_L){
                    // Only a result above zero moves the caret, to the start (column 0) of that
                    // line.
                    int line = Utils.parseInt(JOptionPane.showInputDialog(JOptionPane.getRootFrame(), "Выберите строку", "Переход к строке", JOptionPane.QUESTION_MESSAGE),0);
                    if(line>0){
                        setPosition(line, 0);
                    }
                }
                else if((BGClientInit.isMacOs() && (keyCode==KeyEvent.VK_SLASH))||(!BGClientInit.isMacOs() && (keyCode==KeyEvent.VK_C)&&e.isShiftDown())){
                    toggleComment();
                }
                else if(keyCode==KeyEvent.VK_F){
                    findText.requestFocus();
                }
            }
        });

        textPane.setBorder(new LineNumberedBorder(LineNumberedBorder.LEFT_SIDE, LineNumberedBorder.RIGHT_JUSTIFY));

        // Bound last, once the pane is fully set up.
        undoManager.setActionUndoAndRedo(textPane);
    }

    /**
     * Subclasses may override this to supply another pane; the default builds the pane on the
     * document field, which the constructor has set to the same object passed as doc.
     */
    protected JTextPane createTextPane(StyledDocument doc)
    {
       return new JTextPane(document);
    }

    /**
     * Widens the selection to whole rows [start, end), with end before the row's newline, and
     * swaps that block with the neighbouring row. Any BadLocationException is swallowed, so no
     * message is shown.
     */
    protected void moveText(boolean up) {
        try {
            int start = Utilities.getRowStart(textPane, textPane.getSelectionStart());
            int end = Utilities.getRowEnd(textPane, textPane.getSelectionEnd());
            String text = document.getText(start, end - start);
            if (up) {
                // The row above is the one that holds offset start - 1, the character just before
                // the selection.
                int oStart = Utilities.getRowStart(textPane, start - 1);
                int oEnd = Utilities.getRowEnd(textPane, start - 1);
                String otherText = document.getText(oStart, oEnd - oStart);
                // The block is removed before the row above it, so oStart still points at the
                // right place. Afterwards an empty row at oStart is followed by another at oStart
                // + 1. otherText goes into the second and the block into the first, which gives
                // block, newline, other row.
                document.remove(start, end - start);
                document.remove(oStart, oEnd - oStart);
                text = changeIndent(text, otherText, true);
                document.insertString(Utilities.getRowStart(textPane, oStart + 1), otherText, null);
                document.insertString(Utilities.getRowStart(textPane, oStart), text, null);
                textPane.setCaretPosition(oStart);
                textPane.setSelectionStart(oStart);
                textPane.setSelectionEnd(oStart+text.length());
            } else {
                // The row below is the one that holds end + 1, just past the block's trailing
                // newline.
                int oStart = Utilities.getRowStart(textPane, end + 1);
                int oEnd = Utilities.getRowEnd(textPane, end + 1);
                String otherText = document.getText(oStart, oEnd - oStart);
                // The row below is removed first because it lies after the block, so start stays
                // valid; then the block goes into the second empty row and otherText into the
                // first.
                document.remove(oStart, oEnd - oStart);
                document.remove(start, end - start);
                text = changeIndent(text, otherText, false);
                document.insertString(Utilities.getRowStart(textPane, start + 1), text, null);
                document.insertString(Utilities.getRowStart(textPane, start), otherText, null);
                // The moved block now begins after otherText and its newline, hence the + 1 in all
                // three offsets.
                textPane.setCaretPosition(start + otherText.length()+1);
                textPane.setSelectionStart(start + otherText.length()+1);
                textPane.setSelectionEnd(start + otherText.length() + text.length()+1);
            }
        } catch (BadLocationException ex) {
        }
    }

    /**
     * Re-indents a moved block by one tab in the direction of the brace it crosses. Crossing a '{'
     * upward or a '}' downward removes the first tab found in each line (not only a leading one).
     * Crossing a '}' upward or a '{' downward adds a tab to each line. The first test wins when a
     * line holds both braces. Example: moving "\tx" up above "if (a) {" gives "x".
     */
    private String changeIndent(String text, String otherText, boolean up) {
        String res = "";
        if((up&&otherText.contains("{"))||(!up&&otherText.contains("}"))){
            // mark line starts so that splitting keeps the line breaks
            text = text.replaceAll("\n", "\n\u2318");
            String[] mas = text.split("\u2318");
            for (String line: mas){
                res+=line.replaceFirst("\t", "");
            }
            text = res;
        }
        else if((up&&otherText.contains("}"))||(!up&&otherText.contains("{"))){
            text = text.replaceAll("\n", "\n\u2318");
            String[] mas = text.split("\u2318");
            for (String line: mas){
                res+="\t"+line;
            }
            text = res;
        }
        return text;
    }

    protected void toggleComment() {
        try {
            // Multi-row mode applies when the selection's start and end fall on different rows.
            boolean moreLines = (Utilities.getRowStart(textPane, textPane.getSelectionStart())!=Utilities.getRowStart(textPane, textPane.getSelectionEnd()))?true:false;
            if(moreLines) {
                String firstLine = getTextLineByOffset(textPane.getSelectionStart());
                String selectText = textPane.getText(Utilities.getRowStart(textPane, textPane.getSelectionStart()),
                        Utilities.getRowEnd(textPane, textPane.getSelectionEnd()) - Utilities.getRowStart(textPane, textPane.getSelectionStart()));
                boolean comment = false;
                // The rows are uncommented only when the first row starts with "//" and no later
                // selected row begins with a space or tab; otherwise every row gets "//". Example:
                // rows "//a" and "//b" are uncommented, but rows "//a" and "\tb" both gain "//".
                if(firstLine.length()<2||(!firstLine.substring(0,2).equals("//"))||
                    (((selectText.contains("\n//")||firstLine.substring(0,2).equals("//"))&&(selectText.contains("\n ")||selectText.contains("\n\t")))))
                {
                    comment = true;
                }
                // Walks from the last selected row up to the first, so each insert or removal only
                // shifts text below rows still to be visited.
                int ind = Utilities.getRowStart(textPane,textPane.getSelectionEnd());
                do{
                    if(comment){
                        document.insertString(Utilities.getRowStart(textPane,ind), "//", null);
                    }
                    else if(getTextLineByOffset(ind).startsWith("//")){
                        // Uncommenting removes the two-character prefix from each row that has it.
                        document.remove(Utilities.getRowStart(textPane,ind), 2);
                    }
                    // At row start 0 there is no row above, so ind becomes -1, which ends the
                    // loop.
                    ind = ind>0 ? Utilities.getRowStart(textPane,ind-1) : -1;
                }while(Utilities.getRowStart(textPane, textPane.getSelectionStart())<=ind);
            }
            else{
                // Single row: toggles the prefix on the caret's row; an empty row is left
                // unchanged.
                int offs = textPane.getCaretPosition();
                String origLine = getTextLineByOffset(offs);
                if(origLine.length()>0) {
                    String ch = origLine.length() >= 2 ? origLine.substring(0, 2) : origLine;
                    if (ch.equals("//")) {
                        document.remove(Utilities.getRowStart(textPane, offs), 2);
                    } else {
                        document.insertString(Utilities.getRowStart(textPane, offs), "//", null);
                    }
                }
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Returns the text of a 1-based line, or null for a line below 1 or past the end. Line 1 is
     * matched on the first pass at pos -1; later lines are matched on the newline before them.
     */
    public String getTextLine(int line)
    {
        String result = null;
        if(line>0) {
            try {
                // Each call copies and scans the whole document text.
                String text = document.getText(0, document.getLength());
                int pos = -1;
                do {
                    if(--line==0) {
                        result = getTextLineByOffset(pos+1);
                        break;
                    }
                } while((pos = text.indexOf('\n', pos + 1)) >= 0);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
        return result;
    }

    /**
     * Returns the row holding offs, without its newline; rows are taken from the pane's view
     * through Utilities.
     */
    private String getTextLineByOffset(int offs) throws BadLocationException {
        return document.getText(
                Utilities.getRowStart(textPane, offs),
                Utilities.getRowEnd(textPane, offs) - Utilities.getRowStart(textPane, offs)
        );
    }

    /**
     * Case-sensitive search that wraps: an offset at the very end restarts at 0, and a miss from
     * an offset above 0 retries from the start. Example: in "abcab", searching "ab" from 2 selects
     * 3..5, and the next search starts at 5 = length, so it wraps to 0..2. With no match anywhere
     * the selection is left as it was.
     */
    private void find(String str, int offset)
    {
        int index;
        String data = getText();
        if(offset==data.length()){
            offset = 0;
        }
        index = data.indexOf(str, offset);
        if (index != -1) {
            textPane.select(index, index + str.length());
            textPane.getCaret().setSelectionVisible(true);
        }
        else {
            if(offset>0) {

                index = data.indexOf(str, 0);
                if(index != -1) {
                    textPane.select(index, index + str.length());
                    textPane.getCaret().setSelectionVisible(true);
                }
            }
        }
    }

    public JTextPane getTextPane()
    {
        return this.textPane;
    }

    /**
     * Reports the text pane's focus rather than the panel's own.
     */
    public boolean hasFocus() {
        return this.textPane.hasFocus();
   }

    public void setText(String value)
    {
        textPane.setText(value);
        undoManager.discardAllEdits();
    }

    public String getText()
    {
        // Carriage returns are removed, so line counts and find offsets see only '\n' line breaks.
        return textPane.getText().replaceAll("\r","");
    }

    /**
     * Each tab is the width of 'w' times charactersPerTab, with ten stops at its multiples; for
     * 'w' 7 pixels wide and 4 characters, the stops are at 28, 56, ..., 280. The attributes
     * replace the paragraph attributes of the text present at the time of the call.
     */
    protected void setTabs(int charactersPerTab)
    {
        FontMetrics fm = textPane.getFontMetrics(textPane.getFont());
        int charWidth = fm.charWidth('w');
        int tabWidth = charWidth * charactersPerTab;

        TabStop[] tabs = new TabStop[10];

        for (int j = 0; j < tabs.length; j++)
        {
            int tab = j + 1;
            tabs[j] = new TabStop(tab * tabWidth);
        }

        TabSet tabSet = new TabSet(tabs);
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setTabSet(attributes, tabSet);
        int length = textPane.getDocument().getLength();
        textPane.getStyledDocument().setParagraphAttributes(0, length, attributes, true);
    }

    private void updateLineCount()
    {
        try {
            lineCountLabel.setText(String.valueOf(getLineCount(document.getText(0, document.getLength()))));
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Both values are 1-based and computed from the text before the caret, so a document read
     * error shows 0 in both labels.
     */
    private void updateCurrentLine()
    {
        int pos = textPane.getCaretPosition();
        int caretLine = 0;
        int caretColumn = 0;
        try {
            String text = document.getText(0, pos);
            caretLine = getLineCount(text);
            caretColumn = getColumnCount(text);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
        caretLineLabel.setText(String.valueOf(caretLine));
        caretColumnLabel.setText(String.valueOf(caretColumn));
    }

    /**
     * Counts lines as newlines plus one. The search starts at pos + 1 from pos -1, so a newline at
     * index 0 is counted too. For "a\nb", the newline at 1 is found, giving 1 + 1 = 2 lines. An empty string
     * gives 1.
     */
    private int getLineCount(String text) {
        int result = 0;
        int pos = -1;
        while ((pos = text.indexOf('\n', pos + 1)) >= 0) result++;
        result++;
        return result;
    }

    /**
     * With a newline present, the substring keeps the newline, giving a 1-based column: for
     * "ab\ncd", lastn is 2 and "\ncd" has length 3, so column 3. Without one, the length plus 1 is
     * used.
     */
    private int getColumnCount(String text){
        int lastn = text.lastIndexOf('\n');
        return lastn!=-1?text.substring(lastn).length():text.length()+1;
    }

    public void setPosition(int line, int column) {
        try {
            if(line>1) {
                String text = document.getText(0, document.getLength());
                // The first pass, at pos -1, only uses up one line number. For line 3, the caret
                // lands after the second newline, at pos + column + 1.
                int pos = -1;
                do {
                    if(--line==0) {
                        textPane.setCaretPosition(pos+column+1);
                        break;
                    }
                } while((pos = text.indexOf('\n', pos + 1)) >= 0);
                // A line number past the last line leaves line above zero, so the caret goes to
                // the document end instead.
                if(line>0) {
                    textPane.setCaretPosition(textPane.getDocument().getLength());
                }
            }
            else {
                textPane.setCaretPosition(0);
            }
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    /**
     * Selects from (line, column) to (line2, column2) using the same 1-based lines and 0-based
     * columns as setPosition. A line of 1 or less only puts the caret at 0, with no selection.
     */
    public void select(int line, int column, int line2, int column2) {
        try {
            if(line>1) {
                String text = document.getText(0, document.getLength());
                int pos = -1;
                do {
                    if(--line==0) {
                        textPane.setSelectionStart(pos + column + 1);
                        line2--;
                        // If line2 runs past the last line, pos becomes -1 and the loop ends
                        // without setting the end.
                        while (pos >= 0) {
                            if (line2 == 0) {
                                textPane.setSelectionEnd(pos + column2 + 1);
                                break;
                            }
                            line2--;
                            pos = text.indexOf('\n', pos + 1);
                        }
                        break;
                    }
                    line2--;
                } while((pos = text.indexOf('\n', pos + 1)) >= 0);
            } else {
                textPane.setCaretPosition(0);
            }
            // Focus is requested so the selection is drawn as active.
            textPane.getCaret().setSelectionVisible(true);
            textPane.requestFocus();
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    public void setEditable(boolean b) {
        this.textPane.setEditable(b);
    }

    public Pair<Integer, Integer> getStartEndLine(int line) throws BadLocationException {
        if (line < 1) {
            throw new BadLocationException("error line "+line, line);
        } else {
            String text = document.getText(0, document.getLength());
            int pos_prev = -1;
            int pos_curr = -1;
            int line_curr = 0;
            while ((pos_curr = text.indexOf('\n', pos_curr + 1)) >= 0) {
                line_curr++;
                if (line_curr == line) {
                    return new Pair<>(pos_prev + 1, pos_curr);
                }
                pos_prev = pos_curr;
            }
            line_curr++;
            if (line_curr == line) {
                if (pos_curr == -1) {
                    // -1 means no newline was found at all, so the single line runs to the
                    // document end.
                    pos_curr = document.getLength();
                }
                return new Pair<>(pos_prev + 1, pos_curr);
            } else {
                throw new BadLocationException("no line " + line + " (total " + line_curr + ")", line);
            }
        }
    }

    /**
     * A new painter is created per call. A bad range is printed to standard error instead of
     * showing a dialog.
     */
    public void addHighlight(int start, int stop, Color color) {
        try {
            textPane.getHighlighter().addHighlight(start, stop, new DefaultHighlighter.DefaultHighlightPainter(color));
        } catch (BadLocationException e) {
            System.err.print("error addHighlight("+start+", "+stop+"): ");
            e.printStackTrace();
        }
    }

    /**
     * Covers the line's text but not its newline. A line outside the document is printed to
     * standard error and nothing is highlighted.
     */
    public void addHighlightLine(int line, Color color) {
        try {
            Pair<Integer, Integer> startEnd = getStartEndLine(line);
            addHighlight(startEnd.getFirst(), startEnd.getSecond(), color);
        } catch (BadLocationException e) {
            System.err.print("error addHighlightLine("+line+"): ");
            e.printStackTrace();
        }
    }

    public void removeAllHighlights() {
        textPane.getHighlighter().removeAllHighlights();
    }
}
