/*
 * Lays out a row of small text fields, one for each run of non-delimiter characters in a mask,
 * with a label for each delimiter character, between two glue components in a GridBagLayout. Each
 * field paints the untyped rest of its mask segment as a hint, caps its length through its own
 * document unless autoSize is set, checks each keystroke with an optional FieldValidator and moves
 * focus on once the segment is full. The panel splits delimited input across the fields in setText
 * and joins their texts back for getText (with delimiters) or getData (without). Arrow keys, mouse
 * clicks, Enter, focus and clipboard actions are routed across the fields so the group acts like
 * one text field. compCount holds the next grid column, so every component must go through add to
 * keep the columns in order.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.swing.text.TextAction;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class BGMaskTextField extends JPanel implements SwingConstants {
    /**
     * Layout and sizing options for one field, picked by field index. autoSize lifts the length
     * cap, align goes to setHorizontalAlignment, a fill of 0 becomes GridBagConstraints.VERTICAL
     * and null insets become zero insets.
     */
    public final static class Format {
        public boolean autoSize = false;
        public int align = LEFT;
        public double weightx = 0;
        public double weighty = 0;
        public int fill = 0;
        public Insets insets = null;

        public Format(boolean autoSize, int align, double weightx, double weighty, int fill, Insets insets) {
            super();
            this.autoSize = autoSize;
            this.align = align;
            this.weightx = weightx;
            this.weighty = weighty;
            this.fill = fill;
            this.insets = insets;
        }
    }

    private static final Color DEFAULT_MASK_COLOR = Color.gray;
    private static final boolean DEFAULT_DISPLAY_PARTIAL_MASK = true;

    /**
     * Every character is its own delimiter. The constructor and setText both tokenize with this
     * set, so delimited input must use the same characters as the mask.
     */
    protected String delimiters;

    /**
     * When true, a rejected keystroke sets the validator's message as the field's tooltip and asks
     * Swing to show it.
     */
    private boolean showToolTip = false;

    private Color maskColor = DEFAULT_MASK_COLOR;

    private boolean displayPartialMask = DEFAULT_DISPLAY_PARTIAL_MASK;

    /**
     * Set by add() to the first field added. Cut sends focus here.
     */
    private MaskTextFieldItem firstField = null;

    /**
     * Set by add() to the most recent field. Paste moves focus to the component after it, which
     * leaves the group.
     */
    private MaskTextFieldItem lastField = null;

    /**
     * Fields in mask order. The index in this list is the field number given to validators and
     * used by setText(int, String) and getText(int).
     */
    protected List<MaskTextFieldItem> maskTextFields = new ArrayList<MaskTextFieldItem>();

    /**
     * Reused by every getComponentText call, which clears it first, so its contents only hold the
     * latest result.
     */
    private StringBuilder text = new StringBuilder(16);

    /**
     * Next free gridx column. Each component takes one, the glue boxes included.
     */
    private int compCount = 0;

    /**
     * Next field number handed to a new MaskTextFieldItem. It matches the field's index in
     * maskTextFields.
     */
    private int fieldCount = 0;

    /**
     * Added to a component index in tab() and wrapped with modulo, so +1 steps right and -1 steps
     * left.
     */
    private static final int TAB_NEXT = 1;

    private static final int TAB_PREVIOUS = -1;

    /**
     * Construct a new BGMaskTextField.
     * 
     * @param mask the mask for this JComponent.
     * @param delimiters the delimiters to separate the fields.
     */
    public BGMaskTextField(String mask, String delimiters) {
        this(mask, delimiters, null, null);
    }

    public BGMaskTextField(String mask, String delimiters, FieldValidator validator) {
        // The one validator applies to every field, and each call receives that field's number.
        this(mask, delimiters, validator, null, null);
    }

    /**
     * Validators are matched to fields by index. Fields beyond the end of the array get none.
     */
    public BGMaskTextField(String mask, String delimiters, FieldValidator ... validators) {
        this(mask, delimiters, null, validators, null);
    }

    public BGMaskTextField(String mask, String delimiters, FieldValidator[] validators, Format[] constraints) {
        this(mask, delimiters, null, validators, constraints);
    }

    /**
     * Glue with weightx 0.5 on each side takes equal shares of any extra width, which centres the
     * fields when they keep the default weightx of 0.
     */
    protected void createLeftBox(int gridx) {
        add(Box.createHorizontalGlue(), new GridBagConstraints(gridx, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    protected void createRightBox(int gridx) {
        add(Box.createHorizontalGlue(), new GridBagConstraints(gridx, 0, 1, 1, 0.5, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public BGMaskTextField(String mask, String delimiters, FieldValidator validator, FieldValidator[] validators, Format[] constraints) {
        // The steps run in this order: left glue (column 0), then fields and labels, then right
        // glue, then the size is fixed. The size must be measured after every child exists.
        setLayout(new GridBagLayout());
        setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));

        // auxiliary component - horizontal glue to take up free space
        createLeftBox(compCount++);

        // Handles clicks on the panel outside the fields, such as on glue or border. It scans the
        // fields left to right and stops at the first one starting at or right of the click. If
        // the previous field still covers the click, that field gets focus, otherwise the one to
        // the right does. A click right of every field focuses the last one. Example: fields at
        // x=5 (width 20) and x=30: a click at 22 focuses the first field, and a click at 27
        // focuses the second.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                e.consume();
                int x = e.getX();
                MaskTextFieldItem last = null;
                for (MaskTextFieldItem i : maskTextFields) {
                    if (i.getX() >= x) {
                        if (last != null && x <= (last.getX() + last.getWidth())) {
                            last.requestFocus();
                        }
                        else {
                            i.requestFocus();
                        }
                        return;
                    }
                    last = i;
                }
                last.requestFocus();
            }
        });

        this.delimiters = delimiters;
        // Both overrides ignore their argument and apply the look-and-feel's TextField border and
        // background, so the panel looks like one text field.
        setBorder(null);
        setBackground(null);

        // With returnDelims true, each delimiter comes back as a one-character token and becomes a
        // label. Example: mask "__.__.____" with delimiters "." gives fields of length 2, 2 and 4
        // and two "." labels. "a..b" gives two labels and no empty field.
        StringTokenizer st = new StringTokenizer(mask, delimiters, true);
        int tokenCount = 0;
        String token;
        Format gbc;
        FieldValidator fv;

        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (delimiters.indexOf(token) == -1) {
                // Formats and validators are indexed by field number (tokenCount), not by
                // component position, so labels do not shift them.
                if (constraints != null && tokenCount < constraints.length) {
                    gbc = constraints[tokenCount];
                }
                else {
                    gbc = null;
                }
                // A single shared validator takes precedence over the array.
                if (validator != null) {
                    fv = validator;
                }
                else if (validators != null && tokenCount < validators.length) {
                    fv = validators[tokenCount];
                }
                else {
                    fv = null;
                }

                addTextField(token, fv, gbc);
                tokenCount++;
            }
            else {
                addLabel(token);
            }
        }
        // auxiliary component - horizontal glue to take up free space
        createRightBox(compCount++);
        // The measured size, which includes the border insets added by getPreferredSize, becomes
        // both minimum and preferred so the panel is not squeezed below its fields' widths.
        Dimension dim = getPreferredSize();
        setMinimumSize(dim);
        setPreferredSize(dim);

        // Each field fires "PressEnterByMaskTextField" on Enter. This relays it from the panel so
        // outside code can listen on the panel alone. Only fields created above get this listener.
        PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("PressEnterByMaskTextField")) {
                    firePropertyChange("PressEnterByMaskTextField", null, null);
                }
            }
        };

        for (MaskTextFieldItem i : maskTextFields) {
            i.addPropertyChangeListener(propertyChangeListener);
        }

    }

    /**
     * Replaces the copy, paste and cut actions in every field's ActionMap so the clipboard works
     * on the whole delimited value, not one segment. dataOnCut is what the fields are set to after
     * a cut.
     */
    public void setCopyPasteCutAll(final String dataOnCut) {

        Action actionCopy = new TextAction("copy-to-clipboard") {
            public void actionPerformed(ActionEvent actionEvent) {
                // getText includes delimiters and is null when any field fails validation.
                StringSelection contents = new StringSelection(BGMaskTextField.this.getText());
                BGMaskTextField.this.getToolkit().getSystemClipboard().setContents(contents, null);
            }
        };

        Action actionPast = new TextAction("paste-from-clipboard") {
            public void actionPerformed(ActionEvent actionEvent) {
                try {
                    // setText splits the clipboard string at the delimiters. On failure the error
                    // dialog is shown, and focus still moves on afterwards.
                    BGMaskTextField.this.setText((String)getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
                }
                catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }

                FocusManager.getCurrentManager().focusNextComponent(lastField);
            }
        };

        Action actionCut = new TextAction("cut-to-clipboard") {
            public void actionPerformed(ActionEvent actionEvent) {
                StringSelection contents = new StringSelection(BGMaskTextField.this.getText());
                BGMaskTextField.this.getToolkit().getSystemClipboard().setContents(contents, null);
                // Goes through setText, so an empty dataOnCut clears every field.
                BGMaskTextField.this.setText(dataOnCut);
                BGMaskTextField.this.firstField.requestFocus();
            }
        };

        for (MaskTextFieldItem i : maskTextFields) {
            i.getActionMap().put("copy-to-clipboard", actionCopy);
            i.getActionMap().put("paste-from-clipboard", actionPast);
            i.getActionMap().put("cut-to-clipboard", actionCut);
        }
    }

    public void setHorizontalAlignment(int aligment) {
        for (MaskTextFieldItem mtfi : maskTextFields) {
            mtfi.setHorizontalAlignment(aligment);
        }
    }

    /**
     * fieldNum is the index in mask order. List.get throws for an index outside the list.
     */
    public void setHorizontalAlignment(int fieldNum, int aligment) {
        maskTextFields.get(fieldNum).setHorizontalAlignment(aligment);
    }

    public void setBorder(javax.swing.border.Border b) {
        super.setBorder(UIManager.getBorder("TextField.border"));
    }

    public void setBackground(Color c) {
        super.setBackground(UIManager.getColor("TextField.background"));
    }

    /**
     * Only the width grows, by the border's left and right insets. The height is left as the
     * layout computed it.
     */
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();

        Border border = getBorder();

        if (border != null) {
            Insets ins = getBorder().getBorderInsets(this);

            if (ins != null) {
                dim.width += ins.left + ins.right;
            }
        }
        return dim;
    }

    /**
     * All additions go through add(comp, null) so each component takes the next grid column. This
     * method is final so subclasses cannot bypass that.
     */
    public final Component add(Component comp) {
        return add(comp, null);
    }

    /**
     * Fields get the panel's font and optional alignment, and use the Format's weights, fill and
     * insets. Other components, such as labels, get fixed zero-weight vertical-fill constraints.
     */
    public final Component add(Component comp, Format constraints) {
        if (comp instanceof MaskTextFieldItem) {
            MaskTextFieldItem m = (MaskTextFieldItem) comp;
            if (firstField == null) {
                firstField = m;
                firstField.setFont(getFont());
            }
            lastField = m;
            lastField.setFont(getFont());
            if (constraints != null) {
                m.setHorizontalAlignment(constraints.align);
            }
            if (constraints == null) {
                super.add(comp, new GridBagConstraints(compCount++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            else {
                super.add(comp, new GridBagConstraints(compCount++, 0, 1, 1, constraints.weightx, constraints.weighty, GridBagConstraints.CENTER, constraints.fill == 0 ? GridBagConstraints.VERTICAL : constraints.fill, constraints.insets == null ? new Insets(0, 0, 0, 0) : constraints.insets, 0, 0));
            }
        }
        else {
            super.add(comp, new GridBagConstraints(compCount++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        }
        return comp;
    }

    private MaskTextFieldItem addTextField(String mask, FieldValidator validator, Format constraints) {
        // The column count is the mask length, and SizeDocument takes its capacity from the column
        // count. So a field holds at most as many characters as its mask segment unless autoSize
        // is set.
        MaskTextFieldItem textField = new MaskTextFieldItem(mask.length(), mask, fieldCount++, validator, constraints != null ? constraints.autoSize : false);

        textField.setParent(this);
        textField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                JTextField textField = (JTextField) e.getSource();

                // Alt or Ctrl combinations pass through untouched so shortcuts such as the
                // clipboard keys keep working.
                if ((e.getModifiersEx() & (KeyEvent.ALT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK)) != 0) {
                    return;
                }

                switch (e.getKeyCode()) {
                    case KeyEvent.VK_LEFT:
                        // Left at the start of the text, or Right at its end, jumps to the
                        // neighbouring field and consumes the key so the caret does not move in
                        // the new field. Up and Down always jump and are not consumed.
                        if (textField.getCaretPosition() == 0) {
                            tab(textField, TAB_PREVIOUS);
                            e.consume();
                        }
                        break;
                    case KeyEvent.VK_UP:
                        tab(textField, TAB_NEXT);
                        break;
                    case KeyEvent.VK_RIGHT:
                        if (textField.getCaretPosition() == textField.getDocument().getLength()) {
                            tab(textField, TAB_NEXT);
                            e.consume();
                        }
                        break;
                    case KeyEvent.VK_DOWN:
                        tab(textField, TAB_PREVIOUS);
                        break;
                }
            }
        });

        if (maskTextFields.size() == 0) {
            textField.setFocusTraversable(true);
        }

        maskTextFields.add(textField);

        add(textField, constraints);
        return textField;
    }

    private JLabel addLabel(String delimiter) {
        JLabel label = new JLabel(delimiter);
        // The label goes through add() to get its column. A null font makes it inherit the panel's
        // font.
        add(label);
        label.setFont(null);
        return label;
    }

    /**
     * Empty input, as judged by Utils.isEmptyString, clears every field. Otherwise delimiters are
     * skipped and segments fill fields in order. Extra segments are ignored and missing ones leave
     * the remaining fields unchanged. Example: "12.34" with delimiters "." sets field 0 to "12"
     * and field 1 to "34".
     */
    public void setText(String delimitedData) {
        if (Utils.isEmptyString(delimitedData)) {
            clear();
            return;
        }

        StringTokenizer st = new StringTokenizer(delimitedData, delimiters, true);
        int tokenCount = 0;
        String token;

        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (delimiters.indexOf(token) == -1) {
                if (tokenCount < maskTextFields.size()) {
                    setText(tokenCount, token);
                }
                tokenCount++;
            }
        }

        // Recomputes filled so the mask hint stops painting over fields that now hold valid text.
        for (MaskTextFieldItem item : maskTextFields) {
            item.filled = item.getText().length() > 0 && item.isFieldValid();
        }
    }

    /**
     * Each removal triggers removeUpdate, which clears filled so the hint reappears.
     */
    public void clear() {
        for (MaskTextFieldItem m : maskTextFields) {
            m.setText("");
        }
    }

    public void setText(int position, String text) {
        if (position < maskTextFields.size()) {
            maskTextFields.get(position).setText(text);
        }
    }

    /**
     * Returns null as soon as any field fails its validator. An empty field fails
     * IntegerValidator, for example.
     */
    public String getText() {
        if (isFieldValid()) {
            return getComponentText(true);
        }
        return null;
    }

    public boolean isFieldValid() {
        for (MaskTextFieldItem i : maskTextFields) {
            if (!i.isFieldValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A position past the last field gives "". A negative one throws.
     */
    public String getText(int position) {
        if (position < maskTextFields.size()) {
            return (maskTextFields.get(position)).getText();
        }
        return "";
    }

    /**
     * Field texts only, without delimiters. Example: fields "12" and "34" with "." between them
     * give "1234".
     */
    public String getData() {
        return getComponentText(false);
    }

    /**
     * Fields read this through their parent each time they paint. Setting it does not trigger a
     * repaint.
     */
    public void setMaskColor(Color color) {
        maskColor = color;
    }

    public Color getMaskColor() {
        return maskColor;
    }

    public void setDisplayPartialMask(boolean value) {
        displayPartialMask = value;
    }

    public boolean isDisplayPartialMask() {
        return displayPartialMask;
    }

    /**
     * Walks the children in column order. Glue boxes are neither JTextField nor JLabel, so they
     * add nothing.
     */
    private String getComponentText(boolean delimiterRequired) {
        text.setLength(0);
        Component components[] = getComponents();

        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof JTextField) {
                JTextField textField = (JTextField) components[i];
                text.append(textField.getText());
            }
            if (delimiterRequired && components[i] instanceof JLabel) {
                JLabel label = (JLabel) components[i];
                text.append(label.getText());
            }
        }
        return text.toString();
    }

    // moves focus cyclically to the next or previous text field
    private void tab(JTextField textField, int direction) {
        // Precondition: textField must be a child of this panel, or the search runs past the end
        // of the array. The step then skips glue and labels and wraps around. Example: with [glue,
        // f0, ".", f1, glue], stepping +1 from f1 visits glue, glue, then f0.
        Component components[] = getComponents();
        int i;
        for (i = 0; components[i] != textField; i++) {
        }
        do {
            i = (i + direction + components.length) % components.length;
        }
        while (!(components[i] instanceof JTextField));
        components[i].requestFocus();
    }

    /**
     * One mask segment: a borderless, transparent text field that paints its mask hint, rejects
     * keystrokes its validator refuses and reports focus changes to the parent panel.
     */
    protected static final class MaskTextFieldItem extends JTextField implements DocumentListener, FocusListener, KeyListener {
        private BGMaskTextField parent;
        private String mask;
        private Color maskColor = DEFAULT_MASK_COLOR;
        private boolean displayPartialMask = DEFAULT_DISPLAY_PARTIAL_MASK;
        private boolean isFocusTraversable = true;
        private FieldValidator validator;
        /**
         * Scratch buffer for getPossibleText, cleared on each call.
         */
        private StringBuffer textBuffer = new StringBuffer();
        /**
         * True once the field counts as complete. It hides the mask hint. keyTyped, focusLost and
         * the parent's setText set it, and any text removal clears it.
         */
        public boolean filled = false;
        /**
         * Field number, passed to the validator.
         */
        private int num;
        /**
         * Если true, длина ввода не ограничена длиной маски
         */
        private boolean autoSize;
        /**
         * Ограничение на количество символов
         */
        private int size;

        /**
         * A mask made only of spaces paints no hint. The empty border and setOpaque(false) let the
         * panel's text-field border and background show through.
         */
        public MaskTextFieldItem(int size, String mask, int num, FieldValidator validator, boolean autoSize) {
            super(size);
            this.size = size;
            this.autoSize = autoSize;

            if (mask.trim().length() == 0) {
                setMask(null);
            }
            else {
                setMask(mask);
            }
            this.validator = validator;
            this.num = num;
            getDocument().addDocumentListener(this);
            addFocusListener(this);
            addKeyListener(this);
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            setOpaque(false);
            setForeground(null);
            setMinimumSize(getPreferredSize());
        }

        public boolean isFieldValid() {
            if (this.validator != null) {
                return this.validator.isValid(this.getText(), this.num, this.size);
            }

            return true;
        }

        public void setParent(BGMaskTextField parent) {
            this.parent = parent;
        }

        /**
         * Two extra pixels of width on top of JTextField's own preferred size.
         */
        public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            dim.width += 2;
            return dim;
        }

        public void setMask(String mask) {
            this.mask = mask;
        }

        /**
         * The parent's setting wins. The item's own value is used only before setParent.
         */
        public Color getMaskColor() {
            if (parent != null) {
                return parent.getMaskColor();
            }
            return maskColor;
        }

        public final boolean isDisplayPartialMask() {
            if (parent != null) {
                return parent.isDisplayPartialMask();
            }
            return displayPartialMask;
        }

        public final boolean isFocusTraversable() {
            return isFocusTraversable;
        }

        public void setFocusTraversable(boolean value) {
            isFocusTraversable = value;
        }

        /**
         * When not filled, partial mode draws the untyped rest of the mask, in mask colour, just
         * after the typed text. Example: mask "dd.mm" with "12" typed draws ".mm" after "12".
         * Otherwise the whole mask is drawn only while the field is empty.
         */
        public final void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (mask != null && !filled) {
                int x;
                int y;
                int length = getDocument().getLength();

                if (isDisplayPartialMask() && length < mask.length()) {
                    g.setColor(getMaskColor());
                    FontMetrics fm = getFontMetrics(getFont());
                    y = getInsets().top + fm.getAscent();
                    x = getInsets().left + fm.stringWidth(getText());
                    g.drawString(mask.substring(length), x, y);
                }
                else if (!isDisplayPartialMask() && length == 0) {
                    g.setColor(getMaskColor());
                    FontMetrics fm = getFontMetrics(getFont());
                    y = getInsets().top + fm.getAscent();
                    x = getInsets().left;
                    g.drawString(mask, x, y);
                }
            }
        }

        /**
         * JTextField's constructor calls this after storing the column count, so the document's
         * capacity equals the mask length.
         */
        protected Document createDefaultModel() {
            return new SizeDocument(getColumns());
        }

        @Override
        public void insertUpdate(DocumentEvent e) {}

        @Override
        public void removeUpdate(DocumentEvent e) {
            filled = false;
        }

        @Override
        public void changedUpdate(DocumentEvent e) {}

        @Override
        public void focusGained(FocusEvent e) {
            JTextField textField = (JTextField) e.getSource();
            textField.selectAll();
            textField.setToolTipText(null);
            parent._focusGained(e);
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Recomputed on every focus loss, followed by a repaint so the hint matches the new
            // state.
            filled = (getText().length() > 0 && isFieldValid());
            repaint();
            parent._focusLost(e);
        }

        /**
         * Enter raises "PressEnterByMaskTextField", which the panel relays. Tab, Backspace, Delete
         * and Escape skip validation and auto-advance. Any other character is checked against the
         * text it would produce, and a rejected one is consumed so it is not inserted.
         */
        @Override
        public void keyTyped(KeyEvent e) {
            if (e.getKeyChar() == '\n') {
                firePropertyChange("PressEnterByMaskTextField", null, null);
            }
            switch (e.getKeyChar()) {
                case KeyEvent.VK_TAB:
                case KeyEvent.VK_BACK_SPACE:
                case KeyEvent.VK_DELETE:
                case KeyEvent.VK_ESCAPE:
                    return;
            }
            String possibleText = getPossibleText(e);
            if (validator != null) {
                setToolTipText(null);
                if (!validator.isValid(possibleText, num, size)) {
                    if (parent.isShowToolTip()) {
                        setToolTipText(validator.getMessage());
                        Component c = (Component) e.getSource();
                        // Ctrl+F1 is the key Swing's ToolTipManager binds to showing a component's
                        // tooltip, so this makes the new message pop up at once.
                        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_MASK, KeyEvent.VK_F1, 'f'));
                    }
                    e.consume();
                }
            }

            // && binds tighter than ||, so the field is full either when its length reaches the
            // mask size (without autoSize) or when the validator says so. Example: mask length 2
            // with "1" typed and then '2' gives "12", which moves focus on and sets filled.
            if (!autoSize && possibleText.length() == size || validator != null && validator.isFull(possibleText, num, size)) {
                FocusManager.getCurrentManager().focusNextComponent(this);
                filled = true;
            }
            else {
                filled = false;
            }
        }

        public final void keyPressed(KeyEvent e) {}

        public final void keyReleased(KeyEvent e) {}

        /**
         * Builds the text the field would hold after this key, with the typed character replacing
         * the current selection. Example: "123" with 1..3 selected and '9' typed gives "19".
         */
        private String getPossibleText(KeyEvent e) {
            JTextField textField = (JTextField) e.getSource();
            textBuffer.setLength(0);
            textBuffer.append(textField.getText());
            int start = textField.getSelectionStart();
            int end = textField.getSelectionEnd();
            textBuffer.delete(start, end);
            textBuffer.insert(start, e.getKeyChar());
            return textBuffer.toString();
        }

        /**
         * Rejects an insertion whole, without truncating it, when it would push the length past
         * the maximum. Example: capacity 2 holding "1", a paste of "23" is dropped and "1" stays.
         * The outer field's autoSize is read at each insert.
         */
        class SizeDocument extends PlainDocument {
            private int maximumFieldLength = 0;

            public SizeDocument(int maximumFieldLength) {
                this.maximumFieldLength = maximumFieldLength;
            }

            public void insertString(int offset, String text, AttributeSet a) throws BadLocationException {
                if (text == null) {
                    return;
                }
                if (autoSize || getLength() + text.length() <= maximumFieldLength) {
                    super.insertString(offset, text, a);
                }
            }
        }
    }

    /**
     * isValid and isFull receive the candidate text, the field number and the mask length. isFull
     * triggers auto-advance in keyTyped. getMessage supplies the tooltip text after a rejection.
     */
    public static abstract class FieldValidator {
        public abstract boolean isValid(String text, int num, int size);

        public abstract boolean isFull(String text, int num, int size);

        public String getMessage() {
            return null;
        }
    }

    /**
     * signRequired takes NEVER (the default 0), OPTIONAL or ALWAYS. rangeCheckDigits is the text
     * length from which the min/max check applies, so shorter partial entries are not rejected
     * while typing.
     */
    public static class IntegerValidator extends FieldValidator {
        public static final int NEVER = 0;

        public static final int OPTIONAL = 1;

        public static final int ALWAYS = 2;

        protected long minimum;

        protected long maximum;

        protected int rangeCheckDigits;

        protected int signRequired;

        protected String message;

        public IntegerValidator() {
            // With the int range and 0 digits, every parsed value is range-checked.
            this(Integer.MIN_VALUE, Integer.MAX_VALUE, 0);
        }

        /**
         * Range checking starts at the digit count of the shorter bound. Example: 10..99 gives 2,
         * so "5" is accepted as partial and "05" is rejected as below 10.
         */
        public IntegerValidator(long minimum, long maximum) {
            this(minimum, maximum, 0);

            int min = Long.toString(Math.abs(minimum)).length();
            int max = Long.toString(Math.abs(maximum)).length();
            startRangeCheckAt(Math.min(min, max));
        }

        public IntegerValidator(long minimum, long maximum, int rangeCheckDigits) {
            this.minimum = minimum;
            this.maximum = maximum;
            startRangeCheckAt(rangeCheckDigits);
        }

        public boolean isValid(String text, int num, int size) {
            // textLength is taken before the sign is stripped, so the sign counts toward
            // rangeCheckDigits. Example: with 2 digits, "-5" is range-checked.
            int textLength = text.length();
            if (textLength == 0) {
                return false;
            }
            int multiplier = 1;
            int value;
            boolean signEntered = false;

            char firstCharacter = text.charAt(0);
            if (firstCharacter == '+' || firstCharacter == '-') {
                signEntered = true;
                text = text.substring(1);
                if (firstCharacter == '-') {
                    multiplier = -1;
                }
            }

            if (signRequired == NEVER && signEntered) {
                message = "Поле не должно содержать знак (+ или -)";
                return false;
            }
            else if (signRequired == ALWAYS && !signEntered) {
                message = "Поле должно содержать знак (+ или -)";
                return false;
            }
            // A lone sign is a partial entry while typing.
            if (text.length() == 0) {
                return true;
            }

            try {
                // Parsing goes through Integer, so text outside the int range fails as "not a
                // number" even when the long bounds are wider.
                value = Integer.parseInt(text) * multiplier;
            }
            catch (Exception e) {
                message = "Поле должно содержать число";
                return false;
            }
            if (textLength < rangeCheckDigits) {
                return true;
            }
            // The message is stored only on failure and stays until the next failure overwrites
            // it.
            if (value < minimum || value > maximum) {
                message = "Поле должно содержать число в пределах от " + minimum + " до " + maximum;
                return false;
            }
            else {
                return true;
            }
        }

        public String getMessage() {
            return message;
        }

        public void startRangeCheckAt(int rangeCheckDigits) {
            this.rangeCheckDigits = rangeCheckDigits;
        }

        public void setSignRequired(int signRequired) {
            this.signRequired = signRequired;
        }

        @Override
        public boolean isFull(String text, int num, int size) {

            // A text length equal to size marks the field full, which moves focus on in keyTyped.
            if (text.length() == size || (num > maximum)) {
                return true;
            }

            return false;
        }
    }

    /**
     * Each field reads this in keyTyped to decide whether to show the rejection tooltip.
     */
    public boolean isShowToolTip() {
        return showToolTip;
    }

    public void setShowToolTip(boolean showToolTip) {
        this.showToolTip = showToolTip;
    }

    /**
     * Delegat supported methods to MaskTextFields
     */
    public void addKeyListener(KeyListener l) {
        // Listeners go to the fields that exist now, not to the panel. Fields are all created in
        // the constructor, so calling this after construction reaches all of them.
        for (MaskTextFieldItem i : maskTextFields) {
            i.addKeyListener(l);
        }
    }

    /**
     * Adds event on each TextField
     * 
     * @param l listener for fields
     */
    public void addActionListener(final ActionListener l) {

        // Every insert, remove or attribute change in any field calls l once, with the anonymous
        // document listener as the event source. Example: setText on a non-empty field removes
        // then inserts, so l is called twice.
        for (MaskTextFieldItem i : maskTextFields) {
            i.getDocument().addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                    l.actionPerformed(new ActionEvent(this, 0, null));
                }

                public void insertUpdate(DocumentEvent e) {
                    l.actionPerformed(new ActionEvent(this, 0, null));
                }

                public void removeUpdate(DocumentEvent e) {
                    l.actionPerformed(new ActionEvent(this, 0, null));
                }
            });
        }

    }

    @Override
    public void setFont(Font font) {
        // maskTextFields can still be null here when setFont runs inside the JPanel constructor,
        // before this class's field initializers. That is why the checks guard it.
        super.setFont(font);

        if (firstField != null) {
            firstField.setFont(font);
        }

        if (lastField != null) {
            lastField.setFont(font);
        }

        if (maskTextFields != null) {
            for (MaskTextFieldItem item : maskTextFields) {
                item.setFont(font);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the fields change state. super.setEnabled is not called, so the panel's own enabled
        // flag stays as it was.
        if (firstField != null) {
            firstField.setEnabled(enabled);
        }

        if (lastField != null) {
            lastField.setEnabled(enabled);
        }

        if (maskTextFields != null) {
            for (MaskTextFieldItem params : maskTextFields) {
                params.setEnabled(enabled);
            }
        }
    }

    public void _focusGained(FocusEvent e) {
        // Calls the focusGained hook only when focus arrives from outside the panel. Moving
        // between its own fields and labels is ignored, so subclasses see one gain per entry into
        // the group.
        Component c = e.getOppositeComponent();
        int size = getComponentCount();
        for (int i = 0; i < size; i++) {
            if (c == getComponent(i)) {
                return;
            }
        }
        focusGained(e);
    }

    /**
     * Empty hook for subclasses, called by _focusGained.
     */
    public void focusGained(FocusEvent e) {

    }

    /**
     * Mirror of _focusGained. The focusLost hook runs only when focus leaves for a component that
     * is not one of this panel's children.
     */
    public void _focusLost(FocusEvent e) {
        Component c = e.getOppositeComponent();
        int size = getComponentCount();
        for (int i = 0; i < size; i++) {
            if (c == getComponent(i)) {
                return;
            }
        }
        focusLost(e);
    }

    /**
     * Empty hook for subclasses, called by _focusLost.
     */
    public void focusLost(FocusEvent e) {
    }
}
