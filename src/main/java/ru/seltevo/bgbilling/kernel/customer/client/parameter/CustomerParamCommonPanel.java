/*
 * Base for customer parameter panels: builds rows of read-only contact fields with edit buttons,
 * opens editor dialogs for e-mail, mobile and landline contacts, and wraps text areas with a
 * caption. Contact data is read afresh from the customer JSON in the CustomerParamPanel context,
 * under /customer/contact/ plus the lower-cased type name. Each field created by getContactsPanel
 * is kept in contacts, so it can later be refreshed through CustomerContactField.setData. Edit
 * buttons look up their action by name when built, so that action must already be registered in
 * the action map.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.common.client.AbstractBGUPanel;

public abstract class CustomerParamCommonPanel extends BGUPanel {
    /**
     * Настройки клиентского модуля
     */
    protected ClientSetup clientSetup;
    protected CustomerParamPanel customerParamPanel;
    /**
     * Grows by one entry for every field created by getContactsPanel, across all calls.
     */
    protected List<CustomerContactField> contacts;

    protected CustomerParamCommonPanel(CustomerParamPanel customerParamPanel) {
        this.contacts = new ArrayList<>();
        this.clientSetup = ClientSetup.getInstance();
        this.customerParamPanel = customerParamPanel;
        init();
    }

    /**
     * Создание панели с полями для ввода контактов
     *
     * @param border   признак отрисовки границы
     * @param contacts массив типов
     * @return панель с полями ввода
     */
    protected JPanel getContactsPanel(boolean border, CustomerContactType... contacts) {
        // The parameter named contacts shadows the field; the types come from the parameter and
        // the created fields go into this.contacts.
        JPanel panelWithContacts = new JPanel(new GridBagLayout());

        JScrollPane scrollPane = new JScrollPane(panelWithContacts);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Fixed 100x100 preferred size; rows beyond the visible area are reached by scrolling.
        scrollPane.setPreferredSize(new Dimension(100, 100));
        JPanel contactPanel = new JPanel(new GridBagLayout());
        contactPanel.add(scrollPane, new GridBagConstraints(0, 0, 1,
                1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 3, 0, 0), 0, 0));
        if (border) {
            contactPanel.setBorder(BorderFactory.createTitledBorder("Контакты"));
        }

        int gridy = 0;
        for (CustomerContactType contactType : contacts) {
            CustomerContactField customerContactField = new CustomerContactField(contactType);
            this.contacts.add(customerContactField);
            // The icon name comes from the type, e.g. MOBILE gives 'customer_mobile.png'; a null
            // type gives an empty name.
            String title = contactType != null ? "customer_" + contactType.name().toLowerCase() + ".png" : "";
            panelWithContacts.add(new JLabel(ClientUtils.getIcon(title)), new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
            panelWithContacts.add(customerContactField, new GridBagConstraints(1, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
            // Each row fills three columns at the same gridy: icon, read-only text field, edit
            // button.
            panelWithContacts.add(new ContactEditButton(contactType), new GridBagConstraints(2, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            ++gridy;
        }

        // The glue row spans two columns with weighty 1 and absorbs extra height, so the contact
        // rows stay at the top.
        panelWithContacts.add(Box.createGlue(), new GridBagConstraints(0, gridy, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panelWithContacts.revalidate();
        panelWithContacts.repaint();

        return contactPanel;
    }

    /**
     * Установка действий для редакторов
     */
    @Override
    protected void initActions() {
        // Action names are 'contact.editor.' plus the lower-cased type name, matching the lookup
        // in ContactEditButton; this class registers editors for these three types.
        new AbstractBGUPanel.BGDefaultAction("contact.editor.email", "", e -> {
            // Contact data is fetched when the action runs, so the dialog sees the customer JSON
            // as it is at that moment.
            CustomerParamEditorData data = new CustomerParamEditorData()
                    .setCustomerParamPanel(customerParamPanel)
                    .setContactType(CustomerContactType.EMAIL)
                    .setParameterTitle("E-mail")
                    .setClientContext(getContext())
                    .setData(getContactData(CustomerContactType.EMAIL));

            new CustomerParamEmailEditorDialog("Редактор", data).open();
        });
        new AbstractBGUPanel.BGDefaultAction("contact.editor.mobile", "", e -> {
            CustomerParamEditorData data = new CustomerParamEditorData()
                    .setCustomerParamPanel(customerParamPanel)
                    .setContactType(CustomerContactType.MOBILE)
                    .setParameterTitle("Мобильный телефон")
                    .setClientContext(getContext())
                    .setData(getContactData(CustomerContactType.MOBILE));

            // Phone formats are requested from ContractParameterService each time the mobile or
            // landline editor is opened.
            String formats = getContext().getWebService(ContractParameterService.class, 0).paramPhoneFormats();

            new CustomerParamPhoneEditorDialog("Редактор", data, formats).open();
        });
        new AbstractBGUPanel.BGDefaultAction("contact.editor.phone", "", e -> {
            CustomerParamEditorData data = new CustomerParamEditorData()
                    .setCustomerParamPanel(customerParamPanel)
                    .setContactType(CustomerContactType.PHONE)
                    .setParameterTitle("Стационарный телефон")
                    .setClientContext(getContext())
                    .setData(getContactData(CustomerContactType.PHONE));

            String formats = getContext().getWebService(ContractParameterService.class, 0).paramPhoneFormats();

            new CustomerParamPhoneEditorDialog("Редактор", data, formats).open();
        });
    }

    private JSONArray getContactData(CustomerContactType contactType) {
        // optQuery follows the JSON pointer and gives null when the path is missing; any result
        // that is not an object counts as no contacts.
        Object obj = customerParamPanel.getContext().getCustomer().optQuery("/customer/contact");
        JSONObject contactJson = obj instanceof JSONObject ? (JSONObject) obj : new JSONObject();
        // Never returns null: e.g. EMAIL reads the 'email' array, and an absent array yields a new
        // empty one.
        return Optional.ofNullable(contactJson.optJSONArray(contactType.name().toLowerCase()))
                .orElse(new JSONArray());
    }

    /**
     * Обертывание существующей текстовой области в панель
     *
     * @param customerParamTextArea текстовая область
     * @return панель
     */
    protected JPanel wrapTextArea(CustomerParamTextArea customerParamTextArea) {
        // Width is 300 and height is the text area's preferred height plus 3; the same size is
        // used as minimum and preferred, so the scroll pane is not shrunk below it.
        Dimension dimension = new Dimension(300, customerParamTextArea.getPreferredSize().height + 3);
        JScrollPane scrollPane = new JScrollPane(customerParamTextArea);
        scrollPane.setMinimumSize(dimension);
        scrollPane.setPreferredSize(dimension);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel(customerParamTextArea.getTitle() + ":"), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
        panel.add(scrollPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    /**
     * Слушатель кнопки мыши
     */
    class CustomerContactMouseAdapter extends MouseAdapter {
        CustomerContactType contactType;

        public CustomerContactMouseAdapter(CustomerContactType contactType) {
            this.contactType = contactType;
        }

        @Override
        public void mouseClicked(MouseEvent mouseEvent) {
            if (SwingUtilities.isRightMouseButton(mouseEvent)) {
                JPopupMenu popupMenu = new JPopupMenu();
                // The history dialog gets the contact type's description and key.
                popupMenu.add("История изменений").addActionListener(e -> {
                    new CustomerParamHistoryDialog(contactType.description, contactType.key, customerParamPanel);
                });
                popupMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
            }
        }
    }

    /**
     * Текстовое поле контакта
     */
    class CustomerContactField extends JTextField {
        private CustomerContactType contactType;

        public CustomerContactField(CustomerContactType contactType) {
            this.contactType = contactType;

            // The background is read before setEditable(false) and set back after it, so the
            // read-only field keeps the background it had when editable.
            Color bgColor = getBackground();
            setEditable(false);
            setBackground(bgColor);

            addMouseListener(new CustomerContactMouseAdapter(contactType));
        }

        /**
         * Joins the 'value' of every entry with '; ', e.g. entries 'a' and 'b' give 'a; b'; an
         * empty array clears the text.
         */
        public void setData() {
            JSONArray data = getContactData(contactType);
            StringBuilder txt = new StringBuilder();
            if (data != null) {
                for (int index = 0; index < data.length(); index++) {
                    JSONObject entity = data.optJSONObject(index);
                    txt.append(txt.length() > 0 ? "; " : "").append(entity.optString("value"));
                }
            }
            setText(txt.toString());
        }
    }

    /**
     * Кнопка редактирования контакта
     */
    class ContactEditButton extends JButton {
        public ContactEditButton(CustomerContactType contactType) {
            setMargin(new Insets(0, 3, 0, 3));
            // The action is found by the same lower-cased name used in initActions; setAction
            // copies the action's properties, so the icon is set afterwards to take precedence.
            setAction(CustomerParamCommonPanel.this.getActionMap().get("contact.editor." + contactType.name().toLowerCase()));
            setIcon(ClientUtils.getIcon("edit"));
        }
    }
}
