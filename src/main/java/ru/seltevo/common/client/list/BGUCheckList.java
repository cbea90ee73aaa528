/*
 * Provides a panel with a list of Id items, each drawn as a checkbox, plus All, Reset and Invert
 * buttons. Each entry is wrapped in a ListItem whose selected flag is the checked state; this flag
 * is separate from the JList's own highlighted row. A CheckListener toggles the flag on a mouse
 * click or the space key. In single mode its doCheck clears every other item first and the button
 * panel is hidden. Each change fires an "itemChange" property event so owners can react. The read
 * methods return the checked items as objects, ids or a bit mask.
 */
package ru.seltevo.common.client.list;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

public class BGUCheckList<I extends Id> extends JPanel {

    /**
     * Holds the ListItem wrappers; every read and change of the checked state goes through this
     * model.
     */
    private volatile DefaultListModel<ListItem> listModel = new DefaultListModel<>();

    /**
     * The JList highlights one row at a time; the space key toggles the highlighted row's item.
     */
    private final JList<? extends ListItem> list = new JList<>(listModel);

    private JPanel panel = new JPanel(new GridLayout(1, 0, 5, 0));
    private BGButton buttonInvertSelect = new BGButton();
    private BGButton buttonClearSelect = new BGButton();
    private BGButton buttonAllSelect = new BGButton();

    /**
     * Постоить BGUCheckList в режиме множественного выбора
     */
    public BGUCheckList() {
        this(false);
    }

    /**
     * Постоить CheckList в режиме единичного выбора
     *
     * @param single
     */
    public BGUCheckList(boolean single) {
        super(new GridBagLayout());

        JScrollPane scrollPane = new JScrollPane(list);

        add(scrollPane,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        buttonAllSelect.setActionCommand("all");
        buttonAllSelect.setMargin(new Insets(2, 2, 2, 2));
        buttonAllSelect.setText("Все");
        buttonAllSelect.addActionListener(e -> buttonAllSelect_actionPerformed(e));

        buttonClearSelect.setActionCommand("clear");
        buttonClearSelect.setMargin(new Insets(2, 2, 2, 2));
        buttonClearSelect.setText("Сброс");
        buttonClearSelect.addActionListener(e -> buttonClearSelect_actionPerformed(e));

        buttonInvertSelect.setMargin(new Insets(2, 2, 2, 2));
        buttonInvertSelect.setText("Инверт.");
        buttonInvertSelect.addActionListener(e -> buttonInvertSelect_actionPerformed(e));

        panel.add(buttonAllSelect);
        panel.add(buttonClearSelect);
        panel.add(buttonInvertSelect);

        add(panel, new GridBagConstraints(0, 1, 1, 1,
                0.0, 0.0
                ,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));

        list.setCellRenderer(new CheckListCellRenderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        if (single) {

            // Single-choice listener: checking an unchecked item first unchecks all others, while
            // checking an item already checked just unchecks it, so at most one item stays
            // checked.
            new CheckListener() {
                public void keyPressed(KeyEvent e) {
                    super.keyPressed(e);
                    // Old and new values differ on purpose, because PropertyChangeSupport drops
                    // events whose old and new values are equal. This fires after any key, even
                    // one that toggles nothing.
                    firePropertyChange("itemChange", "1", "2");
                }

                public void mouseClicked(MouseEvent e) {
                    super.mouseClicked(e);
                    firePropertyChange("itemChange", "1", "2");
                }

                protected void doCheck(int index) {
                    if (index > -1) {
                        if (list.isEnabled()) {
                            ListItem item = listModel.getElementAt(index);
                            if (!item.selected) {
                                setSelected(false);
                            }
                            item.selected = !item.selected;
                            list.repaint();
                        }
                    }
                }
            };

            // Select-all and invert make no sense when only one item may be checked, so the
            // buttons are hidden in single mode.
            setButtonPanelVisible(false);
        } else {
            new CheckListener() {
                public void keyPressed(KeyEvent e) {
                    super.keyPressed(e);
                    firePropertyChange("itemChange", "1", "2");
                }

                public void mouseClicked(MouseEvent e) {
                    super.mouseClicked(e);
                    firePropertyChange("itemChange", "1", "2");
                }
            };
        }
    }

    /**
     * Flips every item's flag, so with A checked and B, C unchecked the result is A unchecked and
     * B, C checked.
     */
    private void buttonInvertSelect_actionPerformed(ActionEvent e) {
        for (int i = 0; i < listModel.getSize(); i++) {
            listModel.getElementAt(i).invertSelected();
        }
        list.repaint();
        firePropertyChange("itemChange", "1", "2");
    }

    private void buttonClearSelect_actionPerformed(ActionEvent e) {
        setSelected(false);
    }

    private void buttonAllSelect_actionPerformed(ActionEvent e) {
        setSelected(true);
    }


    public void setButtonPanelVisible(boolean b) {
        panel.setVisible(b);
    }


    /**
     * An item is checked if the collection holds the item itself or its id, and every other item
     * is unchecked. For example, a set {5} checks the item whose getId() is 5 and clears the rest.
     */
    public void setSelected(Collection<?> idValues) {
        for (int i = 0; i < listModel.getSize(); i++) {
            ListItem item = listModel.getElementAt(i);
            if (idValues.contains(item.item)) {
                item.selected = true;
            } else if (item.item instanceof Id && idValues.contains((item.item.getId()))) {
                item.selected = true;
            } else {
                item.selected = false;
            }
        }
        list.repaint();
        firePropertyChange("itemChange", "1", "2");
    }

    public void setSelected(boolean selected) {
        for (int i = 0; i < listModel.getSize(); i++) {
            listModel.getElementAt(i).selected = selected;
        }
        list.repaint();
        firePropertyChange("itemChange", "1", "2");
    }

    public void clearSelection() {
        setSelected(false);
    }

    /**
     * Returns a HashSet, so the list order is lost and duplicates of equal items collapse.
     */
    public Set<I> getSelected() {
        Set<I> result = new HashSet<>();
        for (int i = 0; i < listModel.getSize(); i++) {
            ListItem item = listModel.getElementAt(i);
            if (item.selected) {
                result.add(item.item);
            }
        }
        return result;
    }

    public Set<Integer> getSelectedIds() {
        Set<Integer> result = new HashSet<>();
        for (int i = 0; i < listModel.getSize(); i++) {
            ListItem item = listModel.getElementAt(i);
            if (item.selected) {
                result.add(item.item.getId());
            }
        }
        return result;
    }

    /**
     * Each checked item sets the bit whose position is its id: ids 0 and 3 give 1 + 8 = 9; with
     * nothing checked the mask is 0.
     */
    public long getSelectedMask() {
        long mask = 0;
        for (int i = 0; i < listModel.getSize(); i++) {
            ListItem item = listModel.getElementAt(i);
            if (item.selected) {
                mask = mask | (1L << item.item.getId());
            }
        }
        return mask;
    }

    /**
     * Replaces all items with unchecked ones in the given order; a null list leaves the list
     * empty.
     */
    public void setData(List<? extends I> list) {
        listModel.removeAllElements();
        if (list != null) {
            for (I i : list) {
                ListItem item = new ListItem();
                item.item = i;
                listModel.addElement(item);
            }
        }
        this.list.repaint();
        firePropertyChange("itemChange", "1", "2");
    }

    public List<I> getData() {
        List<I> result = new ArrayList<>();
        for (int i = 0; i < listModel.getSize(); i++) {
            result.add(listModel.getElementAt(i).item);
        }
        return result;
    }

    /**
     * Reads through the JList's model, which holds ListItem wrappers, and unwraps the item; it
     * returns null only when the stored element is null.
     */
    public I getValueAt(int rowIndex) {
        ListItem listItem = (ListItem) getList().getModel().getElementAt(rowIndex);
        return listItem != null ? listItem.item : null;
    }

    /**
     * Pairs an item with its checked flag; the JList shows it through toString, so IdTitle items
     * show their title and others their String.valueOf value.
     */
    private class ListItem {
        I item;
        boolean selected;

        void invertSelected() {
            selected = !selected;
        }

        public String toString() {
            if (item instanceof IdTitle) {
                return ((IdTitle) item).getTitle();
            }
            return String.valueOf(item);
        }
    }

    public JList<? extends ListItem> getList() {
        return list;
    }

    /**
     * One checkbox component draws every row. Its tick follows the ListItem flag, and its colours
     * follow the JList's row highlight.
     */
    private class CheckListCellRenderer extends JCheckBox implements ListCellRenderer<ListItem> {
        Border m_noFocusBorder = new EmptyBorder(1, 5, 1, 5);

        public CheckListCellRenderer() {
            setOpaque(true);
            setBorder(m_noFocusBorder);
        }

        public Component getListCellRendererComponent(JList<? extends ListItem> list, ListItem value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            setFont(list.getFont());
            setText(value.toString());
            setSelected(value.selected);
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());

            return this;
        }
    }

    /**
     * The constructor adds the listener to the list, and this registration is what keeps the
     * anonymous instances made in the panel constructor in use.
     */
    private class CheckListener extends MouseAdapter implements MouseListener, KeyListener {

        public CheckListener() {
            list.addMouseListener(this);
            list.addKeyListener(this);
        }

        /**
         * Toggles the highlighted row; getSelectedIndex gives -1 when no row is highlighted, and
         * doCheck then does nothing.
         */
        public void keyPressed(KeyEvent e) {
            if (e.getKeyChar() == ' ') {
                doCheck(list.getSelectedIndex());
            }
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
            // locationToIndex gives the nearest row even for clicks below the last row, and -1
            // only for an empty list.
            int index = list.locationToIndex(e.getPoint());
            doCheck(index);
        }

        protected void doCheck(int index) {
            if (index > -1) {
                // A disabled list ignores toggles, so setEnabled(false) freezes the checked state
                // against the mouse and keys.
                if (list.isEnabled()) {
                    ListItem item = listModel.getElementAt(index);
                    item.selected = !item.selected;
                    list.repaint();
                }
            }
        }
    }

    /**
     * Enables or disables the list and all three buttons together, and greys the list background
     * so the disabled state is visible.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        list.setEnabled(enabled);
        list.setBackground(enabled ? Color.WHITE : Color.LIGHT_GRAY);

        buttonAllSelect.setEnabled(enabled);
        buttonClearSelect.setEnabled(enabled);
        buttonInvertSelect.setEnabled(enabled);
    }

}
