/*
 * Multi-line editor for one customer parameter that saves itself when it loses focus. setData
 * loads the value from the context's customer JSON and keeps it as the baseline. On focus loss the
 * text is sent through CustomerParamPanel.updateCustomerValue only if a customer exists, the text
 * differs from the baseline and it matches the optional pattern. A right-click menu copies the
 * text or opens the parameter's change history.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Optional;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.common.client.BGSwingUtilites;

public class CustomerParamTextArea
        extends JTextArea {
    private String title = "";
    private String oldValue = "";
    private String fieldKey = null;
    private CustomerParamPanel customerParamPanel = null;

    public CustomerParamTextArea(Customer.Keys key, int row, int col, String regexp, CustomerParamPanel customerParamPanel) {
        // Takes the title from the key's description and the parameter key from key().
        this(key.description(), row, col, key.key(), regexp, customerParamPanel);
    }

    public CustomerParamTextArea(String title, int row, int col, String key, String regexp, CustomerParamPanel customerParamPanel) {
        super(row, col);

        this.title = title;
        this.fieldKey = key;
        this.customerParamPanel = customerParamPanel;

        // Long values wrap at word boundaries inside the area's column width.
        setLineWrap(true);
        setWrapStyleWord(true);
        setMargin(new Insets(3, 3, 3, 3));

        BGSwingUtilites.handleRMouseClicked(this, e -> {
            JPopupMenu jPopupMenu = new JPopupMenu();
            JMenuItem item = jPopupMenu.add("Копировать значение в буфер обмена");
            item.addActionListener(a -> BGSwingUtilites.clipboardCopy(Optional.ofNullable(getText()).orElse("")));

            item = jPopupMenu.add("История изменения параметра");
            item.addActionListener(a -> new CustomerParamHistoryDialog(title, key, customerParamPanel));
            jPopupMenu.show(this, e.getX(), e.getY());
        });

        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                String value = CustomerParamTextArea.this.getText();

                if (customerParamPanel.getContext().getCustomerId() > 0) {
                    if (!CustomerParamTextArea.this.oldValue.equals(value)) {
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
                        CustomerParamTextArea.this.oldValue = value;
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
        setText(oldValue);
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getTitle() {
        return title;
    }
}
