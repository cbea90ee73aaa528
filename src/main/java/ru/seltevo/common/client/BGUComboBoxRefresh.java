/*
 * A panel that puts a BGUComboBox and a refresh button on one row. Clicking the button calls
 * refresh(), which asks the supplier set by setSupplier for a fresh list, loads it into the combo
 * box and re-selects the item that was chosen before. Most other methods forward straight to the
 * inner combo box, so listeners, data and selection act on it and not on the panel. setEnabled
 * switches the combo box and the button together.
 */
package ru.seltevo.common.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.function.ThrowingSupplier;
import ru.seltevo.common.model.GuiTitlable;

/**
 * Поле выбора с кнопкой перезагрузки записей в списке.
 */
public class BGUComboBoxRefresh<I extends GuiTitlable> extends JPanel
{
    /**
     * Null until setSupplier is called. While it is null, refresh loads an empty list.
     */
    private ThrowingSupplier<List<I>> supplier = null;
    private BGUComboBox<I> comboBox = new BGUComboBox<>();
    private BGButton refreshButton = new BGButton();

    public BGUComboBoxRefresh()
    {
        super(new GridBagLayout());
        // позиционирование элементов
        add(comboBox, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The combo box has weight 1.0 and the button 0.0, so all extra width goes to the combo
        // box. The button keeps its own width and only fills its cell.
        add(refreshButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // настройка кнопки перезагрузки
        refreshButton.setIcon(ClientUtils.getIcon("refresh"));
        refreshButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        refreshButton.setToolTipText("перезагрузить список");
        // The button ignores the list that refresh returns. Errors are already reported inside
        // refresh.
        refreshButton.addActionListener(e -> refresh());
    }

    /**
     * Задать поставщика данных.
     */
    public void setSupplier(ThrowingSupplier<List<I>> supplier)
    {
        this.supplier = supplier;
    }

    /**
     * Перезагрузить список с сохранением выбранного элемента.
     */
    public List<I> refresh()
    {
        List<I> values = null;
        try
        {
            // The selection is read before setData replaces the contents, so that the previous
            // choice can be set again afterwards.
            I selectObject = comboBox.getSelectedItem();
            values = supplier != null ? supplier.get() : new ArrayList<>();
            comboBox.setData(values);
            comboBox.setSelectedItem(selectObject);
        }
        catch (Exception ex)
        {
            // Exceptions go to a dialog and are not rethrown. If the supplier itself failed,
            // values is still null and null is returned.
            ClientUtils.showErrorMessageDialog(ex);
        }
        return values;
    }

    /**
     * Получить поле выбора.
     */
    public BGUComboBox<I> getComboBox()
    {
        return comboBox;
    }

    /**
     * Установить данные.
     */
    public void setData(List<I> items)
    {
        // Unlike refresh, this does not restore the previous selection.
        comboBox.setData(items);
    }

    /**
     * Добавить слушатель событий элементов.
     */
    public void addItemListener(ItemListener itemListener)
    {
        comboBox.addItemListener(itemListener);
    }

    /**
     * Добавить слушатель событий.
     */
    public void addActionListener(ActionListener actionListener)
    {
        comboBox.addActionListener(actionListener);
    }

    /**
     * Выбрать элемент по индексу.
     */
    public void setSelectedIndex(int index)
    {
        comboBox.setSelectedIndex(index);
    }

    /**
     * Выбрать элемент.
     */
    public void setSelectedItem(Object anObject)
    {
        comboBox.setSelectedItem(anObject);
    }

    /**
     * Получить выбранный элемент.
     */
    public I getSelectedItem()
    {
        return comboBox.getSelectedItem();
    }

    /**
     * Задать доступность.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        // super.setEnabled is not called, so the panel's own enabled flag stays as it was.
        comboBox.setEnabled(enabled);
        refreshButton.setEnabled(enabled);
    }
}
