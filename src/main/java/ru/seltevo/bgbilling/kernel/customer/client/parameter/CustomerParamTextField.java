/*
 * Single-line editor for one customer parameter: a JTextField wrapped in a panel, following the
 * same save-on-focus-loss rule as CustomerParamTextArea. setData loads the value from the
 * context's customer JSON as the baseline. On focus loss, changed text that matches the pattern is
 * sent through CustomerParamPanel.updateCustomerValue when a customer exists. A right-click menu
 * on the inner text field copies its text or opens the parameter's change history.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Optional;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.common.client.BGSwingUtilites;

public class CustomerParamTextField extends JPanel {
    private String title = "";
    private String oldValue = "";
    private final String fieldKey;
    private JTextField textField;
    private final CustomerParamPanel customerParamPanel;

    public CustomerParamTextField(Customer.Keys key, int col, String regexp, CustomerParamPanel customerParamPanel) {
        // Takes the title from the key's description and the parameter key from key().
        this(key.description(), col, key.key(), regexp, customerParamPanel);
    }

    public CustomerParamTextField(String title, int col, String key, String regexp, CustomerParamPanel customerParamPanel) {
        super(new GridBagLayout());
        this.title = title;
        textField = new JTextField(col);
        this.fieldKey = key;
        this.customerParamPanel = customerParamPanel;

        // Weight 1.0 with BOTH fill stretches the text field to the panel's full width.
        add(textField, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The listener sits on the inner text field, so the popup is placed using click
        // coordinates relative to that field.
        BGSwingUtilites.handleRMouseClicked(textField, e -> {
            JPopupMenu jPopupMenu = new JPopupMenu();
            JMenuItem item = jPopupMenu.add("Копировать значение в буфер обмена");
            item.addActionListener(a -> BGSwingUtilites.clipboardCopy(Optional.ofNullable(textField.getText()).orElse("")));

            item = jPopupMenu.add("История изменения параметра");
            item.addActionListener(a -> new CustomerParamHistoryDialog(title, key, customerParamPanel));
            jPopupMenu.show(textField, e.getX(), e.getY());
        });

        textField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                String value = CustomerParamTextField.this.textField.getText();

                if (customerParamPanel.getContext().getCustomerId() > 0) {
                    if (!CustomerParamTextField.this.oldValue.equals(value)) {
                        // String.matches requires the whole text to match the pattern. On a
                        // mismatch the error is shown and oldValue is left unchanged, so the next
                        // focus loss tries to save again.
                        if (regexp != null && !value.matches(regexp)) {
                            ClientUtils.showErrorMessageDialog("Введенное значение не соответствует шаблону - " + regexp);
                            return;
                        }

                        customerParamPanel.updateCustomerValue(key, value);
                        // The sent value becomes the new baseline, so leaving the field again
                        // without an edit sends nothing.
                        CustomerParamTextField.this.oldValue = value;
                    }
                }
            }
        });
    }

    public void setData() {
        Object value = customerParamPanel.getContext().getCustomer().optQuery(fieldKey);
        // A missing value becomes "", so the equals check in focusLost compares against a non-null
        // baseline.
        oldValue = (value == null) ? "" : String.valueOf(value);
        this.textField.setText(oldValue);
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getTitle() {
        return title;
    }
}
