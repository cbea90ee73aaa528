/*
 * Swing dialog for viewing and editing one customer, with two tabs. The parameter tab lists
 * key/description/value rows built from the customer's legal-entity or individual view. Each
 * finished cell edit is sent straight to the customer service. The account tab loads the
 * customer's accounts and all of its contracts once, in doDialogPanel. Selecting an account fills
 * the contract table with that account's contracts, and a mouse click on a contract opens it in a
 * contract editor tab of the main frame. Apply saves nothing itself; it only asks the manager
 * panel to refresh.
 */
package ru.seltevo.bgbilling.kernel.customer.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.CellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyNameValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerF;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerU;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class CustomerEditor
    extends BGEditorDialog<Customer>
{
    /**
     * Number of digits for displayed account numbers. The default of 8 is replaced in the
     * constructor by the client setting "dbinfo.customer.account.length".
     */
    private int accountLength = 8;

    private CustomerManagerPanel customerManagerPanel;
    private JTabbedPane tabbedPane;

    private ParamTableModel paramTableModel;

    private CustomerAccountTableModel accountTableModel;
    private CustomerContractTableModel contractTableModel;

    /**
     * All contracts of the customer, across every account. The account selection listener filters
     * this list locally instead of querying per account.
     */
    private List<CustomerContract> contracts;

    public CustomerEditor(String title, Customer customer, CustomerManagerPanel customerManagerPanel)
    {
        super(title, customer);

        // Starts empty, so a selection event that comes before loading filters an empty list.
        this.contracts = Collections.emptyList();
        this.tabbedPane = new JTabbedPane();
        this.customerManagerPanel = customerManagerPanel;

        this.paramTableModel = new ParamTableModel();

        this.accountTableModel = new CustomerAccountTableModel();
        this.contractTableModel = new CustomerContractTableModel();

        // The account model builds its formatter lazily on first use, so the configured length is
        // already set when the formatter is created.
        this.accountLength = ClientSetup.getInstance().getInt("dbinfo.customer.account.length", accountLength);
    }

    @Override
    public void doDialogPanel()
    {
        this.tabbedPane.add(getParameterPanel(), "Параметры");
        this.tabbedPane.add(getAccountContractPanel(), "Лицевые счета, Договоры");
        panel.add(this.tabbedPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        try
        {
            // Contracts are fetched before the accounts are set and a row is selected, so a
            // selection event that follows filters the loaded list.
            this.contracts = this.customerManagerPanel.getCustomerService().customerContracts(data.getId(), null);
            // When the customer has no accounts, no row gets selected below and the contract table
            // stays empty.
            this.accountTableModel.setData(this.customerManagerPanel.getCustomerService().customerAccounts(data.getId()));
            // первый счёт с договорами, иначе просто первый счёт
            this.accountTableModel.getRows().stream()
                .filter(a -> a.getContractCount() > 0)
                .findFirst()
                .or(() -> this.accountTableModel.getRows().stream().findFirst())
                .ifPresent(this.accountTableModel::setSelectedRow);

            // Rows are filled only for the JUR and FIZ customer types; any other type leaves the
            // parameter table empty.
            List<KeyNameValue> values = new ArrayList<>();
            if (data.getCustomerType() == Customer.CustomerType.JUR_CUSTOMER)
            {
                CustomerU customerU = data.toCustomerU();

                addValue(Customer.Keys.NAME, customerU.getName(), values);
                addValue(Customer.Keys.INN, customerU.getInn(), values);
                addValue(Customer.Keys.KPP, customerU.getKpp(), values);
                addValue(Customer.Keys.OGRN, customerU.getOgrn(), values);
                addValue(Customer.Keys.U_ADDRESS, customerU.getAddress(), values);
                addValue(Customer.Keys.P_ADDRESS, customerU.getAddress(), values);
            }
            if (data.getCustomerType() == Customer.CustomerType.FIZ_CUSTOMER)
            {
                CustomerF customerF = data.toCustomerF();

                addValue(Customer.Keys.LAST_NAME, customerF.getNameLast(), values);
                addValue(Customer.Keys.FIRST_NAME, customerF.getNameFirst(), values);
                addValue(Customer.Keys.MIDDLE_NAME, customerF.getNameMiddle(), values);
                addValue(Customer.Keys.INN, customerF.getInn(), values);
                addValue(Customer.Keys.GENDER, customerF.getGender(), values);
                addValue(Customer.Keys.BIRTHDAY, customerF.getBirthday(), values);
            }

            this.paramTableModel.setData(values);
        }
        catch(Exception ex)
        {
            // The tabs are already added, so after a load failure the dialog still opens with
            // whatever data was set before the error.
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    @Override
    public boolean doApply()
        throws Exception
    {
        // Parameter edits are saved as each cell edit stops, so apply only refreshes the manager
        // panel and reports success.
        customerManagerPanel.performAction("refresh");
        return true;
    }


    private JPanel getParameterPanel()
    {
        final BGUTable table = new BGUTable(this.paramTableModel);
        table.setAutoRowHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The font is scaled by 1.3, so a 12pt font becomes 15.6pt. Auto row height lets rows grow
        // to fit it.
        table.setFont(table.getFont().deriveFont(table.getFont().getSize2D() * 1.3f));
        // The listener sits on the table's shared default editor for String cells, so it runs
        // after every committed String cell edit.
        table.getDefaultEditor(String.class).addCellEditorListener(new CellEditorListener() {


            @Override
            public void editingStopped(ChangeEvent changeEvent)
            {
                // The edited row is taken from the current selection, which single-selection mode
                // keeps to one row.
                KeyNameValue keyNameValue = paramTableModel.getRows().get(table.getSelectedRow());
                String value = (String) ((CellEditor) changeEvent.getSource()).getCellEditorValue();

                try
                {
                    // Each committed edit is one service call with the customer id, the row's key
                    // and the new text. A failure is shown in a dialog.
                    customerManagerPanel.getCustomerService().customerParameterUpdate(data.getId(), keyNameValue.getKey(), value);
                }
                catch(Exception ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }

            @Override
            public void editingCanceled(ChangeEvent e) {}

        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        return panel;
    }


    private JPanel getAccountContractPanel()
    {
        BGUTable accountTable = new BGUTable(this.accountTableModel);
        accountTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        accountTable.getSelectionModel().addListSelectionListener(e -> {
            // Events fired while the selection is still changing are ignored, so the contract list
            // is rebuilt once per final selection.
            if (!e.getValueIsAdjusting())
            {
                try
                {
                    this.accountTableModel.optSelectedRow()
                        .ifPresent(account -> {
                            // Keeps the contracts whose account number equals the selected one;
                            // with account 1234 selected, only contracts on account 1234 are
                            // shown. If the selection is cleared, nothing is rebuilt and the
                            // previous list stays.
                            this.contractTableModel.setData(this.contracts
                                .stream()
                                .filter(a -> a.getAccount() == account.getAccount())
                                .toList());
                        });
                }
                catch(Exception ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        });

        BGUTable contratTable = new BGUTable(this.contractTableModel);
        contratTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BGSwingUtilites.handleLDMouseClicked(contratTable, this::contractTableMouseClicked);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Лицевые счета:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(new JLabel("Договоры:"), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));

        // The account column has a horizontal weight of 0 and the contract column 1.0, so any
        // extra width goes to the contract table.
        panel.add(BGSwingUtilites.wrapScrollPane(accountTable, 300, 400), new GridBagConstraints(0, 1, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(contratTable, 700, 400), new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 5, 0, 0), 0, 0));

        return panel;
    }

    private void contractTableMouseClicked(MouseEvent event)
    {
        // With no contract selected the click does nothing; otherwise the contract opens in its
        // own editor tab in the main frame.
        this.contractTableModel.optSelectedRow()
            .ifPresent(c -> BGClientBase.getFrame().getTabbedPane().addContractEditorTab(c.getContractId()));
    }

    private void addValue(Customer.Keys customerKey, String value, List<KeyNameValue> values)
    {
        // Each row carries the key's code for the service call, its description for display, and
        // the customer's value.
        values.add(new KeyNameValue(customerKey.key(), customerKey.description(), value));
    }

    /**
     * Two columns: parameter name and value. The getValue and setValueAt overrides only call the
     * base class.
     */
    class ParamTableModel
        extends BGTableModel<KeyNameValue>
    {
        public ParamTableModel()
        {
            super(ParamTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumn("Параметр", 200, 250, 300, "name", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Значение", String.class, 200, 300, -1, "value", true, true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(KeyNameValue val, int column)
            throws Exception
        {
            return super.getValue(val, column);
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex)
        {
            super.setValueAt(value, rowIndex, columnIndex);
        }
    }

    class CustomerAccountTableModel
        extends BGTableModel<CustomerAccount>
    {
        /**
         * Created on first use by getDecimalFormat and then reused for every cell.
         */
        private DecimalFormat decimalFormat;

        public CustomerAccountTableModel()
        {
            super(CustomerAccountTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumn("Счет", 100, 100, -1, "account", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Договоров", 100, 100, 100, "contractCount", false, DecimalTableCellRenderer.INTEGER());
        }

        @Override
        public Object getValue(CustomerAccount val, int column)
            throws Exception
        {
            // Only the account column is formatted here; every other column uses the base model.
            String identifier = getIdentifier(column);
            if ("account".equals(identifier))
                return val.getAccount() > 0 ? getDecimalFormat().format(val.getAccount()) : "#".repeat(accountLength);

            return super.getValue(val, column);
        }

        private DecimalFormat getDecimalFormat()
        {
            if (this.decimalFormat == null)
                this.decimalFormat = new DecimalFormat("0".repeat(accountLength));

            return this.decimalFormat;
        }
    }

    /**
     * Shows each contract's title and comment for the selected account; its rows are set by the
     * account selection listener.
     */
    class CustomerContractTableModel
        extends BGTableModel<CustomerContract>
    {
        public CustomerContractTableModel()
        {
            super(CustomerContractTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumn("Номер", 150, 150, 150, "title", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Комментарий", 200, 200, -1, "comment", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }

    }
}
