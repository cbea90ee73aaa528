/*
 * Shows a dialog for picking a customer of the same person type as the customer in the given
 * context, and records the chosen id. The filter panel drives searchCustomer. It either asks
 * CustomerService to search by the typed text or collects customers from ContractEditor tabs open
 * in the main frame, then loads the rows into CustomerSearchTableModel. Selecting a row enables
 * the select button, and that button or a table click stores the row's id in selectCustomerId and
 * hides the dialog. The constructor builds, shows and disposes the dialog, so the caller reads
 * getSelectCustomerId afterwards, and gets 0 when nothing was chosen.
 */
package ru.seltevo.bgbilling.kernel.customer.client;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.RowData;

public class CustomerSelectDialog
{
    /**
     * Taken from the context customer's personType in the constructor; it decides the table
     * columns and which open-contract customers qualify.
     */
    private Customer.CustomerType customerType;

    /**
     * Stays 0 unless the select button finds a selected row; it outlives the disposed dialog
     * because the id is kept here, not in a component.
     */
    private int selectCustomerId = 0;
    private BGOptionPane optionPane;
    private ClientContext clientContext;

    /**
     * Created as a field initializer so it exists before getCustomerSearchPanel attaches the
     * selection listener that toggles it.
     */
    private JButton selectButton = new JButton("Выбрать");

    /**
     * Assigned by getCustomerSearchPanel during construction; the select, selection and search
     * handlers all read it afterwards.
     */
    private CustomerSearchTableModel customerSearchTableModel = null;

    public CustomerSelectDialog(ClientContext clientContext)
    {
        this.customerType = Customer.CustomerType.defineType(clientContext.getCustomer().optString("personType"));
        this.clientContext = clientContext;

        JButton cancelButton = new JButton("Отмена");
        // Disabled until the table has a selected row; see the selection listener in
        // getCustomerSearchPanel.
        selectButton.setEnabled(false);

        optionPane = new BGOptionPane(getCustomerSearchPanel(), "Выбор клиента", new JButton[] {selectButton, cancelButton});

        selectButton.addActionListener(e ->
        {
            RowData rowData = customerSearchTableModel.getSelectedRow();
            // A missing selection yields 0, the same value as no choice at all.
            selectCustomerId = rowData == null ? 0 : rowData.getJson().optInt("id");
            getDialog().setVisible(false);
        });

        cancelButton.addActionListener(e -> getDialog().setVisible(false));

        // dispose follows setVisible(true) directly; any result must already be in
        // selectCustomerId by then.
        getDialog().setVisible(true);
        getDialog().dispose();
    }

    private JPanel getCustomerSearchPanel()
    {
        customerSearchTableModel = new CustomerSearchTableModel(customerType);

        BGUTable table = new BGUTable(customerSearchTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BGSwingUtilites.handleLDMouseClicked(table, this::tableMouseClicked);
        // Keeps the select button enabled only while a row is selected; single selection mode
        // allows at most one such row.
        table.getSelectionModel().addListSelectionListener(e -> selectButton.setEnabled(customerSearchTableModel.getSelectedRow() != null));


        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(getCustomerSearchFilterPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(table, 700, 300), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Routes a table click through the select button so the id is taken the same way as a button
     * press. The dialog is hidden even if doClick fired no action, and then selectCustomerId keeps
     * its earlier value.
     */
    private void tableMouseClicked(java.awt.event.MouseEvent evt)
    {
        selectButton.doClick();
        getDialog().setVisible(false);
    }

    private JPanel getCustomerSearchFilterPanel()
    {
        var search = new JTextField(25);
        search.setHorizontalAlignment(SwingConstants.CENTER);
        var customeFromOpenContract = new JCheckBox("клиенты из открытых договоров");
        // Checking the box switches to the open-contract source, greys out the text field and
        // searches at once. Unchecking reruns the server search with the field's current untrimmed
        // text.
        customeFromOpenContract.addActionListener(e ->
        {
            search.setEnabled(!customeFromOpenContract.isSelected());
            searchCustomer(customeFromOpenContract.isSelected(), search.getText());
        });

        // Enter starts a search only when the trimmed text is non-empty; blank text and all other
        // keys do nothing.
        search.addKeyListener(
                new KeyAdapter()
                {
                    @Override
                    public void keyPressed(KeyEvent e)
                    {
                        String text = search.getText().trim();
                        if (!text.isEmpty())
                        {
                            if (e.getKeyCode() == KeyEvent.VK_ENTER)
                                searchCustomer(customeFromOpenContract.isSelected(), text);
                        }
                    }
                });

        // gridx++ puts the text field in column 0 and the checkbox in column 1; only the text
        // field gets horizontal weight.
        int gridx = 0;
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(search, new GridBagConstraints(gridx++, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(customeFromOpenContract, new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        return panel;
    }


    /**
     * Builds the row list from one of two sources and always ends with setData, so an empty or
     * failed search empties the table. In open-contract mode the text argument is ignored.
     */
    private void searchCustomer(boolean customeFromOpenContract, String text)
    {
        final List<RowData> data = new ArrayList<>();
        if (customeFromOpenContract)
        {
            // Ids already listed, so a customer whose contracts are open in several tabs appears
            // only once.
            Set<Integer> customerIds = new HashSet<>();
            // Only tabs that are ContractEditor instances contribute; other tab components are
            // skipped.
            for (Component component : BGClient.getFrame().getTabbedPane().getComponents())
            {
                if (component instanceof ContractEditor contractEditor)
                {
                    int customerId = contractEditor.getContext().getCustomerId();
                    // Non-positive customer ids are skipped.
                    if (customerId > 0 && !customerIds.contains(customerId))
                    {
                        JSONObject customerJson = contractEditor.getContext().getCustomer();
                        String personType = customerJson.optString("personType");

                        // "u" rows qualify only for JUR_CUSTOMER and "f" rows only for
                        // FIZ_CUSTOMER. An id is added to customerIds only after such a match, so
                        // a non-matching customer is rechecked in each of its tabs but never
                        // listed. Row keys match the table columns: title, inn, ogrn.
                        if (customerType == Customer.CustomerType.JUR_CUSTOMER && "u".equals(personType))
                        {
                            JSONObject jurCustomer = new JSONObject();
                            jurCustomer.put("id", customerId);
                            jurCustomer.put("title", customerJson.optQuery(Customer.Keys.NAME.key()));
                            jurCustomer.put("inn", customerJson.optQuery(Customer.Keys.INN.key()));
                            jurCustomer.put("ogrn", customerJson.optQuery(Customer.Keys.OGRN.key()));

                            data.add(new RowData(jurCustomer));
                            customerIds.add(customerId);
                        }
                        else if (customerType == Customer.CustomerType.FIZ_CUSTOMER && "f".equals(personType))
                        {
                            // Joins last, first and middle names with single spaces, skipping
                            // absent parts. For example, last "A", no first name and middle "C"
                            // give "A C"; the later trim removes any trailing space.
                            StringBuilder fio = new StringBuilder();
                            Object last = customerJson.optQuery(Customer.Keys.LAST_NAME.key());
                            fio.append(last == null ? "" : last + " ");
                            Object first = customerJson.optQuery(Customer.Keys.FIRST_NAME.key());
                            fio.append(first == null ? "" : first + " ");
                            Object middle = customerJson.optQuery(Customer.Keys.MIDDLE_NAME.key());
                            fio.append(middle == null ? "" : middle);

                            StringBuilder passport = new StringBuilder();
                            // Passport text is series, a space, then number, so "1234" and
                            // "567890" give "1234 567890". Without a passport entry it stays
                            // empty.
                            Object passportRF = customerJson.optQuery(Customer.CustomerFizDocument.PASSPORT_RF.key());
                            if (passportRF != null)
                            {
                                JSONObject passportObject = (JSONObject) passportRF;
                                passport.append(passportObject.optString("series")).append(" ").append(passportObject.optString("number"));
                            }
                            Object birthday = customerJson.optQuery(Customer.Keys.BIRTHDAY.key());
                            JSONObject json = new JSONObject();
                            json.put("id", customerId);
                            json.put("title", fio.toString().trim());
                            // Birthday is expected as an ISO date string and reformatted, so
                            // "1990-05-17" becomes "17.05.1990". A missing birthday gives an empty
                            // string.
                            json.put("birthday", birthday == null ? "" : TimeUtils.format(LocalDate.parse((String)birthday), "dd.MM.yyyy"));
                            json.put("passport", passport.toString().trim());
                            data.add(new RowData(json));
                            customerIds.add(customerId);
                        }
                    }
                }
            }
        }
        else
        {
            try
            {
                // The service result is parsed as a JSON array whose objects become rows
                // unchanged. Any exception shows an error dialog and leaves data empty.
                JSONArray customers = new JSONArray(clientContext.getPort(CustomerService.class).customerSearch(customerType, text));
                for (int index = 0; index < customers.length(); index++)
                {
                    data.add(new RowData(customers.getJSONObject(index)));
                }
            }
            catch (Exception e)
            {
                ClientUtils.showErrorMessageDialog(e);
            }
        }
        // Replaces the table contents in both modes, dropping the previous result.
        customerSearchTableModel.setData(data);
    }

    public JDialog getDialog()
    {
        return optionPane.getDialog();
    }


    /**
     * 0 when the dialog was cancelled or closed without a selection.
     */
    public int getSelectCustomerId()
    {
        return selectCustomerId;
    }

    /**
     * Table model whose columns depend on the customer type; rows are JSON objects read by key.
     */
    class CustomerSearchTableModel extends BGTableModel<RowData>
    {
        public CustomerSearchTableModel(Customer.CustomerType customerType)
        {
            super(CustomerSearchTableModel.class.getName());
            addColumnId();
            // Columns are added here, not in the empty initColumns, because they depend on the
            // customerType argument. Their keys match those built in searchCustomer.
            if (customerType.equals(Customer.CustomerType.JUR_CUSTOMER))
            {
                addColumn("Наименование", 100, 200, -1, "title",  true, HorizontalAlignmentTableCellRenderer.LEFT());
                addColumn("ИНН", 100, 100, 100, "inn", true, HorizontalAlignmentTableCellRenderer.CENTER());
                addColumn("ОГРН", 150, 150, 150, "ogrn", true, HorizontalAlignmentTableCellRenderer.CENTER());
            }
            else
            {
                addColumn("ФИО", 100, 200, -1, "title",  true, HorizontalAlignmentTableCellRenderer.LEFT());
                addColumn("День рождения", 150, 150, 150, "birthday", true, HorizontalAlignmentTableCellRenderer.CENTER());
                addColumn("Паспорт", 100, 100, 100, "passport", true, HorizontalAlignmentTableCellRenderer.CENTER());
            }
        }

        @Override
        protected void initColumns()
        {
        }

        @Override
        public Object getValue(RowData rowData, int column) throws BGException
        {
            // The id column is read as an int and every other column as a string, so a missing id
            // shows 0 and a missing text key shows empty text.
            String identifier = getIdentifier(column);
            switch (identifier)
            {
                case "id":
                    return rowData.getJson().optInt(identifier);
                default:
                    return rowData.getJson().optString(identifier);
            }
        }
    }
}
