/*
 * A Swing panel that shows a BGUList of BGUListItem entries with check boxes, where each item's
 * own selected flag, not the list's selection model, marks whether it is chosen. The constructor
 * lays the panel out, clears the model, installs the check-box renderer and attaches a key and
 * mouse listener. In single-selection mode that listener checks at most one item and the button
 * row is hidden. The All, Reset and Invert buttons rewrite the flags of every item and fire
 * "itemChange". The remaining methods convert the flags to and from ids as a Set, a List, an int
 * array or a comma-separated string.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.list.BGUList;

/**
 * Панель контейнер списока BGUList c элементами BGUListItem с инструменнтами
 */
public class BGControlPanelListSelect extends BGUPanel
{
    private JButton buttonInvertSelect = new JButton();
    private JButton buttonClearSelect = new JButton();
    private JButton buttonAllSelect = new JButton();
    /**
     * Mirrors the visibility of buttonPanel, so isButtonPanelVisible reports what was last set
     * rather than asking the component.
     */
    private boolean buttonPanelVisible = true;

    private JPanel buttonPanel = new JPanel(new GridBagLayout());

    private BGUList<BGUListItem> list = new BGUList<BGUListItem>();
    /**
     * Top inset in pixels above the scroll pane; jbInit reads it when it builds the layout.
     */
    private int top = 0;


    public BGControlPanelListSelect()
    {
        this(false, 0);
    }

    public BGControlPanelListSelect(final boolean singleSelection)
    {
        this(singleSelection, 0);
    }

    public BGControlPanelListSelect(int top)
    {
        this(false, top);
    }

    public BGControlPanelListSelect(final boolean singleSelection, int top)
    {
        // Assigned before build() so that any layout code run from it sees the caller's inset
        // instead of 0.
        this.top = top;
        try
        {
            build();
        }
        catch(Exception ex)
        {
            // A build failure only shows an error dialog; construction carries on, so the panel
            // can end up partly laid out.
            ClientUtils.showErrorMessageDialog(ex);
        }
        getListModel().clear();
        // показываем чекбоксы выбора
        list.setCellRenderer(new BGCheckListCellRenderer<BGUListItem>());

        // устанавливаем режим выбора и слушатель клавиатуры и мышки
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list's own selection model is single-selection in both modes; this flag only decides
        // how check marks behave.
        if(singleSelection)
        {
            // The listener is constructed with the list and its reference is not kept by this
            // class.
            new BGCheckListener(list)
            {
                @Override
                public void keyPressed(KeyEvent e)
                {
                    if(ClientUtils.isCtrlI(e))
                    {
                        String id = getIdFromList(list);
                        if(Utils.notBlankString(id))
                            ClientUtils.showMessageDialog("Код значения: "+id, "Код значения");
                    }
                    else
                    {
                        super.keyPressed(e);
                        // The old and new values "1" and "2" differ, so PropertyChangeSupport does
                        // not drop the event as a no-op.
                        firePropertyChange("itemChange", "1", "2");
                    }
                }
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // Only double clicks reach the base handler; single clicks are ignored by this
                    // listener.
                    if(e.getClickCount() == 2)
                    {
                        super.mouseClicked(e);
                        firePropertyChange("itemChange", "1", "2");
                    }
                }
                @Override
                protected void doCheck(int index)
                {
                    // Index -1 means no row, and a disabled list ignores the action. An unchecked
                    // item first clears every flag through setListItemSelected, which also fires
                    // "itemChange", and is then inverted. For example, with A checked and B
                    // unchecked, doCheck(1) leaves only B checked; calling doCheck(1) again
                    // unchecks B and leaves nothing checked.
                    if (index > -1 && list.isEnabled())
                    {
                        BGUListItem item = list.getModel().getElementAt(index);
                        if (!item.isSelected())
                        {
                            setListItemSelected(false);
                        }
                        item.invertSelected();
                        list.repaint();
                    }
                }
            };
            // All and Invert could check several items at once, so the button row is hidden in
            // this mode.
            setButtonPanelVisible(false);
        }
        else
        {
            // Multi-selection mode keeps the base doCheck, so each toggle affects only the clicked
            // item.
            new BGCheckListener(list)
            {
                @Override
                public void keyPressed(KeyEvent e)
                {
                    if(ClientUtils.isCtrlI(e))
                    {
                        String id = getIdFromList(list);
                        if(Utils.notBlankString(id))
                            ClientUtils.showMessageDialog("Код значения: "+id, "Код значения");
                    }
                    else
                    {
                        super.keyPressed(e);
                        firePropertyChange("itemChange", "1", "2");
                    }
                }
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    if(e.getClickCount() == 2)
                    {
                        super.mouseClicked(e);
                        firePropertyChange("itemChange", "1", "2");
                    }
                }
            };
        }
    }

    /**
     * Returns null when no row is highlighted; otherwise the item's id is turned into text, so
     * callers test it with notBlankString.
     */
    private String getIdFromList(BGUList<BGUListItem> list)
    {
        String id = null;
        BGUListItem li = list.getSelectedValue();
        if(li!=null)
        {
            id = String.valueOf(li.getId());
        }
        return id;
    }

    /**
     * Builds two rows. The scroll pane in row 0 takes all extra space (weights 1.0, fill BOTH)
     * with top as its upper inset. The button row in row 1 stretches only horizontally and sits 3
     * pixels below the list.
     */
    protected void jbInit() throws Exception
    {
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

        // The three buttons sit in columns 0 to 2, with 5-pixel gaps to the right of the first
        // two.
        buttonPanel.add(buttonAllSelect,    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        buttonPanel.add(buttonClearSelect,  new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        buttonPanel.add(buttonInvertSelect, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.setLayout(new GridBagLayout());
        this.add(new JScrollPane(list), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(top, 0, 0, 0), 0, 0));
        this.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
    }

    /**
     * Sets the same flag on every item, then repaints and fires "itemChange" once after the loop
     * rather than once per item.
     */
    public void setListItemSelected(boolean selected)
    {
        DefaultListModel<BGUListItem> listModel = getListModel();
        for(int i=0;i<listModel.getSize();i++)
            listModel.getElementAt(i).setSelected(selected);
        list.repaint();
        firePropertyChange("itemChange", "1", "2");
    }

    /**
     * Flips each item's flag independently; with A checked and B unchecked, the result is A
     * unchecked and B checked.
     */
    private void buttonInvertSelect_actionPerformed(ActionEvent e)
    {
        DefaultListModel<BGUListItem> listModel = getListModel();
        for(int i=0;i<listModel.getSize();i++)
            listModel.getElementAt(i).invertSelected();
        list.repaint();
        firePropertyChange("itemChange", "1", "2");
    }

    private void buttonClearSelect_actionPerformed(ActionEvent e)
    {
        setListItemSelected(false);
    }

    private void buttonAllSelect_actionPerformed(ActionEvent e)
    {
        setListItemSelected(true);
    }

    /**
     * Возвращает компонент списка
     */
    public BGUList<BGUListItem> getList()
    {
        return list;
    }

    /**
     * Возвращает модель списка для установки/получения списка значений
     */
    public DefaultListModel<BGUListItem> getListModel()
    {
        return list.getModel();
    }

    /**
     * Возвращает элементы, которые были выбраны в списке.
     */
    public List<BGUListItem> getSelectedElements()
    {
        // Null entries in the model are skipped instead of failing; the result keeps model order.
        List<BGUListItem> selectedElements = new ArrayList<BGUListItem>();
        DefaultListModel<BGUListItem> listModel = getListModel();
        for (int i = 0; i < listModel.getSize(); i++)
        {
            BGUListItem listItem = listModel.getElementAt(i);
            if (null != listItem && listItem.isSelected())
            {
                selectedElements.add(listItem);
            }
        }
        return selectedElements;
    }

    /**
     * Устанавливает как выбранные те элементы списка, ид которых содержатся в ids. Элементы списка, которые не содержатся в ids - будут отмечены как не выбранные
     * @param ids
     */
    public void setSelectedElements(Set<Integer> ids)
    {
        // A null set is treated as "nothing selected" and clears every flag.
        if (null == ids)
        {
            clearSelection();
            return;
        }

        DefaultListModel<BGUListItem> listModel = getListModel();
        for (int i = 0; i < listModel.getSize(); i++)
        {
            BGUListItem listItem = listModel.getElementAt(i);
            // Each flag becomes set-membership of the item's id; for ids {2, 5}, item 5 is checked
            // and item 3 is unchecked.
            listItem.setSelected(ids.contains(listItem.getId()));
        }
    }

    /**
     * Устанавливает как выбранные те элементы списка, ид которых содержатся в ids. Элементы списка, которые не содержатся в ids - будут отмечены как не выбранные
     * @param ids
     */
    public void setSelectedElements(List<Integer> ids)
    {
        if (null == ids)
        {
            clearSelection();
            return;
        }
        // Copying into a HashSet gives constant-time lookups per item, and duplicate ids in the
        // list collapse.
        setSelectedElements(new HashSet<Integer>(ids));
    }

    /**
     * Очищает выделение всех элементов
     */
    public void clearSelection()
    {
        DefaultListModel<BGUListItem> listModel = getListModel();
        for (int i = 0; i < listModel.getSize(); i++)
        {
            BGUListItem listItem = listModel.getElementAt(i);
            listItem.setSelected(false);
        }
    }

    /**
     * Returns the ids of checked items in model order; an empty model or no checks gives an empty
     * list.
     */
    public List<Integer> getListIds()
    {
        List<Integer> value = new ArrayList<Integer>();
        DefaultListModel<BGUListItem> listModel = getListModel();
        for (int i = 0; i < listModel.getSize(); i++)
        {
            BGUListItem item = listModel.elementAt(i);
            if (item.isSelected())
            {
                value.add(item.getId());
            }
        }
        return value;
    }

    public int[] getSelectedIds()
    {
        int j = 0;
        DefaultListModel<BGUListItem> listModel = getListModel();
        // The buffer is sized for the worst case of every item checked and trimmed afterwards.
        // With 5 items and 2 checked, j ends at 2 and copyOf returns a 2-element array.
        int[] value = new int[listModel.size()];

        for (int i = 0; i < listModel.getSize(); i++)
        {
            BGUListItem item = listModel.elementAt(i);
            if (item.isSelected())
            {
                value[j++] = item.getId();
            }
        }

        return Arrays.copyOf(value, j);
    }

    public String getListValues()
    {
        StringBuilder value = new StringBuilder();
        DefaultListModel<BGUListItem> listModel = getListModel();
        for(int i=0;i<listModel.getSize();i++)
        {
            BGUListItem item = listModel.elementAt(i);
            if(item.isSelected())
            {
                // The separator goes only before entries after the first, so ids 3 and 7 give "3,
                // 7", and no checks gives "".
                value.append(value.length() == 0 ? "" : ", ").append(item.getId());
            }
        }
        return value.toString();
    }

    public String getAllListValues()
    {
        String value = "";
        DefaultListModel<BGUListItem> listModel = getListModel();
        for(int i=0;i<listModel.getSize();i++)
        {
            BGUListItem item = listModel.elementAt(i);
            // Lists every item's id regardless of its flag, in the same "a, b" format as
            // getListValues.
            value += (value.length()==0?"":", ")+item.getId();
        }
        return value;
    }

    public void setListValues(String values)
    {
        // The string is turned into a list of ids, and each item is checked exactly when its id is
        // in that list; contains on a List is a linear scan per item.
        List<Integer> valuesList = Utils.toIntegerList(values);
        DefaultListModel<BGUListItem> listModel = getListModel();
        for(int i=0;i<listModel.getSize();i++)
        {
            BGUListItem item = listModel.elementAt(i);
            item.setSelected(valuesList.contains(item.getId()));
        }
        // The filter is reset after the flags are updated; repainting happens only while the panel
        // is visible.
        list.resetFilter();
        if (isVisible())
        {
            list.repaint();
        }
    }

    public void setButtonPanelVisible(boolean buttonPanelVisible)
    {
        this.buttonPanelVisible = buttonPanelVisible;
        // The field and the component are updated together so that they stay in step.
        buttonPanel.setVisible(buttonPanelVisible);
    }

    public boolean isButtonPanelVisible()
    {
        return buttonPanelVisible;
    }

    public void setTitledBorder1(TitledBorder titledBorder)
    {
        this.setBorder(titledBorder);
    }

    /**
     * Also enables or disables the three buttons and the list. A disabled list makes the
     * single-selection doCheck ignore toggles.
     */
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        buttonAllSelect.setEnabled(enabled);
        buttonClearSelect.setEnabled(enabled);
        buttonInvertSelect.setEnabled(enabled);
        list.setEnabled(enabled);
    }
}
