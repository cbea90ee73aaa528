package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Кнопка-переключатель параметра клиента с двумя значениями (например, пол "М"/"Ж").
 * Значение параметра - надпись кнопки; нажатие переключает его на другое и сохраняет.
 */
public class CustomerParamButton extends JButton {
    private final String text1;
    private final String text2;
    private final String fieldKey;
    private final CustomerParamPanel customerParamPanel;
    private String oldValue = "";

    public CustomerParamButton(Dimension size, String text1, String text2, String key, CustomerParamPanel customerParamPanel) {
        this.text1 = text1;
        this.text2 = text2;
        this.fieldKey = key;
        this.customerParamPanel = customerParamPanel;

        setMargin(new Insets(0, 0, 0, 0));
        setFocusable(false);
        setPreferredSize(size);
        setMinimumSize(size);

        addActionListener(e -> {
            // Значения меняются только у сохранённого клиента.
            if (customerParamPanel.getContext().getCustomerId() <= 0) {
                return;
            }
            // Пустое или первое значение переключается на второе, иначе - на первое.
            String value = text1.equals(oldValue) ? text2 : text1;
            if (customerParamPanel.updateCustomerValue(fieldKey, value)) {
                oldValue = value;
                setText(value);
            }
        });

        BGSwingUtilites.handleRMouseClicked(this, e -> {
            JPopupMenu jPopupMenu = new JPopupMenu();
            JMenuItem item = jPopupMenu.add("История изменения параметра");
            item.addActionListener(a -> new CustomerParamHistoryDialog(getTitle(), fieldKey, customerParamPanel));
            jPopupMenu.show(this, e.getX(), e.getY());
        });
    }

    public void setData() {
        Object value = customerParamPanel.getContext().getCustomer().optQuery(fieldKey);
        oldValue = (value == null) ? "" : String.valueOf(value);
        setText(oldValue);
    }

    /**
     * Название параметра по его ключу; для ключа не из {@link Customer.Keys} - сам ключ.
     */
    public String getTitle() {
        return Stream.of(Customer.Keys.values())
                .filter(k -> k.key().equals(fieldKey))
                .map(Customer.Keys::description)
                .findFirst()
                .orElse(fieldKey);
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
