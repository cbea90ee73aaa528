/*
 * Edits the allowed values of one contract parameter through ContractParameterService, using the
 * list calls when action is "ListValue" and the multi-list calls otherwise, with getId() as the
 * parameter type id. setData fetches the values, turns both kinds into ItemData, sorts them by
 * title and fills the list. New and edit open ItemEditorDialog, whose apply step calls stopEdit to
 * send an update and reload. Delete asks for confirmation, sends a delete and reloads. Each row
 * shows the title, an inactive marker and the id, and a value's in-use flag travels in the list
 * item's selected flag.
 */
package seltevo.billing.module.contract.directory;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;

public class ListParamValuesEditor
    extends BGPanel
    implements ActionListener
{
    /**
     * Rows are BGUListItem whose id is the value id and whose selected flag holds inUse, not the
     * list selection.
     */
    private DefaultListModel<BGUListItem> valuesModel = new DefaultListModel<BGUListItem>();
    private JList<BGUListItem> valuesList = new JList<BGUListItem>(valuesModel);
    private BGDialogToolBar toolBar = new BGDialogToolBar();

    // "ListValue" - список, иначе - мультисписок
    protected String action = "ListValue";

    public ListParamValuesEditor()
    {
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        // Toolbar buttons are registered against this panel; the three commands match newItem,
        // editItem and deleteItem below.
        toolBar.setDefaultButtons(this);
        toolBar.setToolBar(new String[]{"newItem", "editItem", "deleteItem"});
        toolBar.setFloatable(false);

        valuesList.setCellRenderer(new ItemCellRenderer());

        valuesList.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double-click edits the selected value, the same as the edit button.
                if (e.getClickCount() == 2)
                {
                    editItem();
                }
            }
        });
        valuesList.addKeyListener(new KeyAdapter(){
            @Override
            public void keyPressed(KeyEvent e)
            {
                // ctrl+i
                if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0 && e.getKeyCode() == KeyEvent.VK_I)
                {
                    // Shows the selected value's id in a message; with no selection the key press
                    // does nothing.
                    BGUListItem li = valuesList.getSelectedValue();
                    if (li != null)
                    {
                        ClientUtils.showMessageDialog("Код = " + li.getId(), "Код значения");
                    }
                }
            }
        });
    }

    private void jbInit()
        throws Exception
    {
        // Single selection lets getSelectedId, editItem and deleteItem work on exactly one value.
        valuesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setLayout(new GridBagLayout());
        setBorder(new BGTitleBorder(" Допустимые значения"));
        add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        add(BGSwingUtilites.wrapScrollPane(valuesList, 50, 150), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }

    @Override
    public void setData()
    {
        try
        {
            // Both branches map into ItemData, so one sort and fill step serves list and
            // multi-list values.
            List<ItemData> items = new ArrayList<ItemData>();
            if ("ListValue".equals(action))
            {
                items.addAll(getContext().getWebService(ContractParameterService.class, 0).contractParameterListItemList(getId()).stream().map(item -> ItemData.of(item)).toList());
            }
            else
            {
                items.addAll(getContext().getWebService(ContractParameterService.class, 0).contractParameterMultiListItemList(getId()).stream().map(item -> ItemData.of(item)).toList());
            }

            // Cleared only after the fetch succeeded, so on a service error the previous values
            // stay shown.
            valuesModel.clear();
            // Case is ignored: titles "b", "A", "c" come out as A, b, c.
            Collections.sort(items, (o1, o2) -> o1.title.compareToIgnoreCase(o2.title));
            // inUse goes into the item's selected flag, which ItemCellRenderer and editItem read
            // back.
            items.forEach(item -> valuesModel.addElement(new BGUListItem(item.id, item.title, item.inUse)));
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    @Override
    public void deleteItem()
    {
        // No selection, or any answer but Yes, leaves everything unchanged.
        String id = getSelectedId();
        if (id != null && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить значение?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            try
            {
                int parameterTypeId = getId();
                // With no parameter type (id 0 or below) nothing is deleted, but the list is still
                // reloaded.
                if (parameterTypeId > 0)
                {
                    if ("ListValue".equals(action))
                    {
                        getContext().getWebService(ContractParameterService.class, 0).contractParameterListItemDelete(parameterTypeId, Utils.parseInt(id));
                    }
                    else
                    {
                        getContext().getWebService(ContractParameterService.class, 0).contractParameterMultiListItemDelete(parameterTypeId, Utils.parseInt(id));
                    }
                }
                // обновим список
                setData();
            }
            catch (Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

    @Override
    public void editItem()
    {
        String id = getSelectedId();
        if (id != null)
        {
            // The dialog gets a new ItemData built from the row: the parsed id, the title and the
            // selected flag as inUse; the row changes only through the reload after saving.
            BGUListItem item = valuesList.getSelectedValue();
            new ItemEditorDialog("Редактор значения", new ItemData(Utils.parseInt(id), item.getTitle(), item.isSelected())).open();
        }
    }

    @Override
    public void newItem()
    {
        // A fresh ItemData has id 0 and inUse true; saving goes through the same update call as an
        // edit, with id 0 marking a value not yet taken from the database.
        new ItemEditorDialog("Новое значение", new ItemData()).open();
    }

    private String getSelectedId()
    {
        String id = null;
        BGUListItem li = valuesList.getSelectedValue();
        if (li != null)
        {
            id = li.getIdStr();
        }
        return id;
    }

    /**
     * Сохранение данных о значении
     */
    private void stopEdit(ItemData itemData)
    {
        try
        {
            // With no parameter type nothing is saved and the list is not reloaded; service errors
            // are shown here and never passed back to the dialog.
            int parameterTypeId = getId();
            if (parameterTypeId > 0)
            {
                if ("ListValue".equals(action))
                {
                    // The item sent matches the list kind and carries the value id, the parameter
                    // type id, the title and the flag.
                    getContext().getWebService(ContractParameterService.class, 0).contractParameterListItemUpdate(parameterTypeId, new ContractParameterListItem(itemData.id, parameterTypeId, itemData.title, itemData.inUse));
                }
                else
                {
                    getContext().getWebService(ContractParameterService.class, 0).contractParameterMultiListItemUpdate(parameterTypeId, new ContractParameterMultiListItem(itemData.id, parameterTypeId, itemData.title, itemData.inUse));
                }
                // обновим список
                setData();
            }
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    public void reset()
    {
        // Clears the inherited id and the shown values without calling the service.
        id = 0;
        valuesModel.clear();
    }

    /**
     * Данные об одном значении
     */
    static class ItemData
    {
        /**
         * Идентификатор. Если больше 0 - значит взят из БД
         */
        public int id = 0;
        /**
         * Наименование значения
         */
        public String title;
        /**
         * флаг - "применять"
         */
        public boolean inUse = true;

        public ItemData()
        {}

        /**
         * The flag argument is stored as inUse.
         */
        public ItemData(int id, String title, boolean flag)
        {
            this.id = id;
            this.title = title;
            this.inUse = flag;
        }

        /**
         * Both factories copy the same three fields, so list and multi-list values share one
         * editing path.
         */
        public static ItemData of(ContractParameterListItem item)
        {
            return new ItemData(item.getId(), item.getTitle(), item.isInUse());
        }

        public static ItemData of(ContractParameterMultiListItem item)
        {
            return new ItemData(item.getId(), item.getTitle(), item.isInUse());
        }
    }

    class ItemEditorDialog
        extends BGEditorDialog<ItemData>
    {
        private JTextField title = new JTextField(30);
        /**
         * Works inverted: checked means inUse is false, both when filled and when applied.
         */
        private JCheckBox notInUseCheckBox = new JCheckBox("не используется");

        public ItemEditorDialog(String title, ItemData data)
        {
            super(title, data);
        }

        @Override
        public void doDialogPanel()
        {
            // Each component goes in column 0 with a RELATIVE row, so the label, the field and the
            // check box stack in add order.
            panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(notInUseCheckBox, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));

            title.setText(data.title);
            notInUseCheckBox.setSelected(!data.inUse);
        }

        @Override
        public boolean doApply()
            throws Exception
        {
            // Writes back into the ItemData given to the constructor before saving it.
            data.title = title.getText();
            data.inUse = !notInUseCheckBox.isSelected();
            stopEdit(data);
            // Returns true even when stopEdit hit an error, because stopEdit shows and swallows
            // its own exceptions.
            return true;
        }
    }

    /**
     * Класс для отображения данных в списке значений.
     * Отличие - отображение неактуальных значений серым цветом.
     */
    class ItemCellRenderer
        extends DefaultListCellRenderer
    {
        /**
         * Read once per renderer and used for the marker and id text, while the title keeps the
         * default label colour.
         */
        private Color color = UIManager.getColor("TextField.inactiveForeground");

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            BGUListItem listItem = (BGUListItem)value;
            // Empty text for values in use, so only inactive values get the marker.
            JLabel label = new JLabel(listItem.isSelected() ? "" : " [не используется]");
            label.setForeground(color);

            JLabel idLabel = new JLabel(" ID#" + listItem.getId());
            idLabel.setForeground(color);

            // A new panel with new labels is built on every call.
            JPanel panel = new JPanel(new GridBagLayout());
            // Only the background follows selection; the label colours stay the same.
            panel.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            panel.add(new JLabel(listItem.getGuiTitle()), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 3, 2, 0), 0, 0));
            // This label takes all extra width, pushing the id label to the right edge; an
            // inactive value with id 5 reads as its title, then [не используется], then ID#5 at
            // the far right.
            panel.add(label, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 2, 3), 0, 0));
            panel.add(idLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 2, 3), 0, 0));
            return panel;
        }
    }

}
