package ru.seltevo.bgbilling.client.common.pattern.editors;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

import javax.swing.DefaultComboBoxModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.XMLUtils;

/**
 * Редактор для строки ввода списка
 *
 *
 */
public class ConfigListEditor extends ConfigBaseEditor
{

    private BGComboBox<ComboBoxItem> comboBox = new BGComboBox<>();

    /**
     * конструктор по умолчанию
     */
    public ConfigListEditor()
    {
        addComp(comboBox);
    }// ConfigListEditor()

    /**
     * Показать окно
     *
     * @param selectTitle
     * @return
     */
    public String showDialog(final ConfigTitle selectTitle)
    {
        // Kept so that Reset can go back to it.
        originalValue = selectTitle.getValue();
        comboBox.setModel( buildComboBox( selectTitle.getEl(), originalValue, "value" ) );

        moveWindowToCenterScreen();

        // Stays "cancel" unless OK is pressed, so closing the window reads as a cancel.
        result = "cancel";

        defaultValue = selectTitle.getDefaultValue();

        // A title that is not bold is shown as using its default. setSelected fires no action
        // event, so the checkbox listener does not run here: the combo keeps the built selection
        // and lastEditText is not updated.
        if( !selectTitle.isBold() )
        {
            comboBox.setEnabled( false );
            checkBox.setSelected( true );
        }
        else
        {
            checkBox.setSelected( false );
            comboBox.setEnabled( true );
        }//endelse

        return super.showDialog();
    }// showDialog()

    /**
     * Построить содержимое комбо-бокса из данных конфигурации
     *
     * @param node узел, содержащий элементы
     * @param selected текущее значение (будет отмечено)
     * @param XSLTitleName имя атрибута элемента, содержащего его значение
     * @return
     */
    public DefaultComboBoxModel<ComboBoxItem> buildComboBox(final Node node, final String selected, final String XSLTitleName)
    {
        // With a null or childless node the model stays empty.
        final DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<>();

        if( node != null && node.hasChildNodes() )
        {
            for (Element item : XMLUtils.elements(node.getChildNodes())) {
                // Children without this attribute are skipped.
                String item_title = XMLUtils.getAttribute(item, XSLTitleName, null);

                if (item_title == null)
                    continue;

                //если не удается добавить элемент в список - пропустить его
                try {
                    String description = XMLUtils.selectText(item, "text()");

                    String title = item_title;
                    if (description != null) {
                        // For example value="2" with text "Fast" gives the label "2 - Fast", while
                        // the stored id stays "2".
                        title = item_title + " - " + description;
                    }

                    ComboBoxItem comboBoxItem = new ComboBoxItem(item_title, title);

                    // DefaultComboBoxModel selects the first element added, so when nothing
                    // matches `selected` the first item stays selected.
                    model.addElement(comboBoxItem);

                    //проверить выделение
                    if (selected != null && selected.equals(item_title)) {
                        // If several items share the value, the last one stays selected.
                        model.setSelectedItem(comboBoxItem);
                    }
                } catch (Exception e) {
                }
            }
        }
        return model;
    }// buildComboBox()

    /**
     * проверить значение для полей list
     *
     * @param valueStr
     * @param el
     * @return true if this element is as predetermined in the config, otherwise false
     */
    public static boolean checkValue(final String valueStr, final Element el)
    {
        // True only on an exact match with some child's value attribute; a null valueStr, a null
        // el or an el without children gives false.
        if( el != null && el.hasChildNodes() )
            for (Element item : XMLUtils.elements(el.getChildNodes())) {
                String item_title = XMLUtils.getAttribute(item, "value", null);
                if (item_title != null && item_title.equals(valueStr))
                    return true;
            }

        return false; //якщо значення не знайдено в завчасно визначеному списку
    }// checkValue()
}
