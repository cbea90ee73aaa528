/*
 * Shows a list of IdTitle items as radio buttons in a scroll pane, with a button panel below, and
 * at most one item carries the radio mark through the paths here. The mark lives in each
 * ListItem's selected flag, apart from the JList's own highlight. A double click or the
 * "Установить" button copies the highlighted row into the mark, and setSelected or setSelectedId
 * set it from code. Each of these paths repaints and fires "itemChange", so listeners then call
 * getSelected.
 */
package ru.seltevo.common.client.list;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.common.model.IdTitle;

/**
 * Класс списка с выбором только одного значения, в виде RadioButton
 */
public class BGURadioList<I extends IdTitle>
        extends
            JPanel {

    /**
     * Holds one wrapper per item; the wrapper's flag, not the JList selection, is what getSelected
     * reads.
     */
    private DefaultListModel<ListItem> dataModel = new DefaultListModel<>();

    private final JList<ListItem> list;

    private JPanel panel;

    public BGURadioList() {
        super(new GridBagLayout());

        this.list = new JList<>(dataModel);
        this.panel = new JPanel(new GridLayout(1, 0, 5, 0));

        add(new JScrollPane(list), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // button "select"
        final BGButton buttonSelect = new BGButton();
        buttonSelect.setActionCommand("all");
        buttonSelect.setMargin(new Insets(2, 2, 2, 2));
        buttonSelect.setText("Установить");

        buttonSelect.addActionListener(e -> BGURadioList.this.buttonSelectPressed());

        panel.add(buttonSelect);

        add(panel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 0, 0, 0), 0, 0));

        dataModel.clear();
        list.setModel(dataModel);

        list.setCellRenderer(new CheckListCellRenderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A left double click on an enabled list acts like the button: the first click has already
        // highlighted the row, so that row becomes the marked one.
        list.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (list.isEnabled() && e.getButton() == 1
                        && e.getClickCount() == 2) {
                    buttonSelectPressed();
                }
            }
        });
    }

    /**
     * Moves the mark to the highlighted row and clears every other flag; with no highlight the
     * index is -1 and it returns before touching flags or firing an event.
     */
    private void buttonSelectPressed() {
        int selected = list.getSelectedIndex();

        if (selected < 0) {
            return;
        }

        for (int i = 0; i < dataModel.getSize(); i++) {
            ListItem item = dataModel.getElementAt(i);

            if (i == selected) {
                item.selected = true;
            } else {
                item.selected = false;
            }
        }

        list.repaint();

        // Old and new values differ, so the event is always delivered; the values carry no data,
        // and listeners learn the new state from getSelected.
        firePropertyChange("itemChange", "1", "2");
    }

    public void setButtonPanelVisible(boolean b) {
        panel.setVisible(b);
    }

    /**
     * Marks items equal to the argument and clears the rest, so null or an absent item leaves
     * nothing marked; if several items are equal, each is marked and getSelected returns the
     * first.
     */
    public void setSelected(I selected) {
        for (int i = 0; i < dataModel.getSize(); i++) {
            ListItem item = dataModel.getElementAt(i);

            item.selected = item.item.equals(selected) ? true : false;
        }

        list.repaint();

        firePropertyChange("itemChange", "1", "2");
    }

    /**
     * Like setSelected but matches by getId(): with ids 3, 5, 3 and id 3, the first and third
     * items are marked.
     */
    public void setSelectedId(int id) {
        for (int i = 0; i < dataModel.getSize(); i++) {
            ListItem item = dataModel.getElementAt(i);

            item.selected = (item.item.getId() == id) ? true : false;
        }

        list.repaint();

        firePropertyChange("itemChange", "1", "2");
    }

    /**
     * Returns the first marked item in list order, or null when none is marked, as right after
     * setData.
     */
    public I getSelected() {
        I result = null;

        for (int i = 0; i < dataModel.getSize(); i++) {
            ListItem item = dataModel.getElementAt(i);

            if (item.selected) {
                result = item.item;
                break;
            }
        }

        return result;
    }

    /**
     * Builds fresh wrappers whose flags start false, so a previous mark is not kept even for equal
     * items.
     */
    public void setData(List<I> data) {
        dataModel.clear();

        for (I i : data) {
            ListItem item = new ListItem();
            item.item = i;

            dataModel.addElement(item);
        }

        list.repaint();

        firePropertyChange("itemChange", "1", "2");
    }

    private class ListItem {
        I item;
        boolean selected;

        @Override
        public String toString() {
            return item.getTitle();
        }
    }

    /**
     * One radio button instance paints every cell, so each call resets text, mark, font and
     * colors; otherwise values from the previously painted cell would remain.
     */
    private class CheckListCellRenderer
            extends
                JRadioButton
            implements
                ListCellRenderer<ListItem> {
        Border m_noFocusBorder = new EmptyBorder(1, 5, 1, 5);

        public CheckListCellRenderer() {
            super();

            setOpaque(true);
            setBorder(m_noFocusBorder);
        }

        public Component getListCellRendererComponent(JList<? extends ListItem> list,
                ListItem value, int index, boolean isSelected,
                boolean cellHasFocus) {
            setFont(list.getFont());

            setText(value.toString());
            setSelected(value.selected);

            setBackground(isSelected ? list.getSelectionBackground()
                    : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground()
                    : list.getForeground());

            return this;
        }
    }

}
