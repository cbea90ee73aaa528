/*
 * Shows a dialog that lists the customer's accounts and lets the user mark one for the current
 * contract, add a new one, or delete an unused one. newCustomerAccount holds the pending choice:
 * it starts as the context's account, a double click on the first column of a row replaces it, and
 * that column marks the matching row. Add and delete call CustomerService at once and reload the
 * list through loadAccounts. The pending choice is sent only by the save button, and only if it
 * differs from the context's account. accountLength controls both the zero-padded display and the
 * digit limit for manually entered numbers.
 */
package ru.seltevo.bgbilling.kernel.customer.client.account;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioButtonTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class CustomerAccountDialog {
    /**
     * Default of 8 digits, replaced in the constructor by the client setup value
     * dbinfo.customer.account.length when present.
     */
    private int accountLength = 8;
    /**
     * Pending account choice; save compares it with the context's account to decide whether to
     * call the server.
     */
    private long newCustomerAccount = 0;

    private BGOptionPane optionPane;

    private ClientContext clientContext;
    private AccountTableModel accountTableModel;
    private BGUTable table;
    private JButton saveButton;


    public CustomerAccountDialog(ClientContext clientContext) {
        this.accountTableModel = new AccountTableModel();
        this.table = new BGUTable(accountTableModel);
        this.saveButton = new JButton("Сохранить");

        this.clientContext = clientContext;
        // Set before getPanel so the radio column marks the current account on first display.
        newCustomerAccount = clientContext.getCustomerAccount();
        // Must be set before the table first formats an account; getDecimalFormat reads it lazily
        // on first use.
        accountLength = ClientSetup.getInstance().getInt("dbinfo.customer.account.length", accountLength);

        JButton cancelButton = new JButton("Отмена");

        optionPane = new BGOptionPane(getPanel(), "Лицевой счет", new JButton[] {saveButton, cancelButton});

        saveButton.addActionListener(e ->
        {
            // Saving an unchanged choice just closes the dialog without a server call.
            if (clientContext.getCustomerAccount() != newCustomerAccount) {
                setCustomerAccount();
            }
            getDialog().setVisible(false);
        });

        cancelButton.addActionListener(e -> getDialog().setVisible(false));

        getDialog().setVisible(true);
        getDialog().dispose();
    }

    private JPanel getPanel() {
        table.setRowHeight(18);
        table.setFont(table.getFont().deriveFont(1.1f * table.getFont().getSize2D()));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left double click whose selected column is model column 0, the "[X]"
                // column, changes the pending choice.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && table.convertColumnIndexToModel(table.getSelectedColumn()) == 0) {
                    CustomerAccount customerAccount = accountTableModel.getSelectedRow();
                    if(customerAccount != null) {
                        newCustomerAccount = customerAccount.getAccount();
                        // Repaints every row so the radio mark moves from the old account to the
                        // new one; nothing is sent until save.
                        accountTableModel.fireTableDataChanged();
                    }
                }
            }
        });

        // Rows are loaded while the panel is built, so the table has data when the dialog opens.
        loadAccounts();

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(getButtonPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(table, 400, 200), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 5, 0), 0, 0));

        return panel;
    }

    private JPanel getButtonPanel()
    {
        JButton addAccountButton = new JButton(ClientUtils.getIcon("add"));
        addAccountButton.setToolTipText("Добавить новый лицевой счет");
        addAccountButton.addActionListener(e ->
        {
            try
            {
                Account account = new Account();
                // The Account holder starts at 0. In automatic mode it stays 0, and 0 is what the
                // add call sends.
                var dialog = new AddAccountDialog("Новый счет", account);
                dialog.open();
                // A null getData() is taken as cancel (doCancel clears data), so no account is
                // added.
                if (dialog.getData() != null) {
                    clientContext.getWebService(CustomerService.class, 0).customerAccountAdd(clientContext.getCustomerId(), account.account);
                }
            }
            catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
            // Reloads after success, cancel and error alike.
            loadAccounts();
        });

        JButton removeAccountButton = new JButton(ClientUtils.getIcon("delete"));
        removeAccountButton.setToolTipText("Удалить выбранный лицевой счет");
        removeAccountButton.addActionListener(e -> {
            CustomerAccount customerAccount = accountTableModel.getSelectedRow();

            if (customerAccount == null) {
                ClientUtils.showErrorMessageDialog("Выберите строку для удаления");
                return;
            }
            // Accounts still used by contracts are refused on the client side, using the
            // contractCount from the last loaded list.
            if (customerAccount.getContractCount() > 0) {
                ClientUtils.showErrorMessageDialog("Удаление запрещено. Количество договоров больше нуля");
                return;
            }
            if (ClientUtils.confirmDelete(customerAccount.getAccount())) {
                try {
                    clientContext.getWebService(CustomerService.class, 0).customerAccountDelete(clientContext.getCustomerId(), customerAccount.getAccount());
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
                // The list is reloaded only after the user confirmed, whether or not the delete
                // call failed.
                loadAccounts();
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(addAccountButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Weight 1.0 on the second button absorbs spare width, so both buttons stay at the left
        // edge.
        panel.add(removeAccountButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        return panel;
    }

    private JDialog getDialog()
    {
        return optionPane.getDialog();
    }

    private void loadAccounts() {
        try {
            // On failure an error dialog is shown and the table keeps its previous rows.
            accountTableModel.setData(clientContext.getWebService(CustomerService.class, 0).customerAccounts(clientContext.getCustomerId()));
        }
        catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void setCustomerAccount() {
        try {
            // Sends the customer id, the context's contract id and the pending account.
            clientContext.getWebService(CustomerService.class, 0).customerAccountSet(clientContext.getCustomerId(), clientContext.getContractId(), newCustomerAccount);
        }
        catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }


    public class AccountTableModel extends BGTableModel<CustomerAccount>
    {
        /**
         * Created on first use by getDecimalFormat, after the constructor has set accountLength.
         */
        private DecimalFormat decimalFormat;

        public AccountTableModel() {
            super(AccountTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            // Added first, so it is model column 0, which the double-click handler tests for.
            addColumn("[X]", 30, 30, 30, "active", true, new RadioButtonTableCellRenderer());

            addColumn("Лицевой счет",  100, 200, -1, "account", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Договоров", 120, 120, 120, "contractCount", true, DecimalTableCellRenderer.INTEGER());
        }

        @Override
        public Object getValueAt(CustomerAccount val, int column) throws Exception {
            String identifier = getIdentifier(column);
            if ("active".equals(identifier)) {
                    // True only for the row equal to the pending choice; the radio renderer draws
                    // this as the selected mark.
                    return newCustomerAccount == val.getAccount();
            }
            else if ("account".equals(identifier))
            {
                // With accountLength 8, account 1234 shows as "00001234", and a non-positive
                // account shows as "########".
                return val.getAccount() > 0 ? getDecimalFormat().format(val.getAccount()) : "#".repeat(accountLength);
            }
            return super.getValueAt(val, column);
        }
        private DecimalFormat getDecimalFormat() {
            if (decimalFormat == null) {
                decimalFormat = new DecimalFormat("0".repeat(accountLength));
            }
            return decimalFormat;
        }
    }

    public class AddAccountDialog extends BGEditorDialog<Account> {
        private ButtonGroup buttonGroup = new ButtonGroup();
        private JRadioButton autoAccount = new JRadioButton("автоматически сгенерировать", true);
        private JRadioButton manualAccount = new JRadioButton("ввести вручную");
        private JTextField account = new JTextField(25);

        public AddAccountDialog(String title, Account data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel()
        {
            autoAccount.setActionCommand("auto");
            buttonGroup.add(autoAccount);
            manualAccount.setActionCommand("manual");
            buttonGroup.add(manualAccount);

            account.setHorizontalAlignment(SwingConstants.CENTER);

            panel.add(autoAccount, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(manualAccount, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(account, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        }

        @Override
        public boolean doApply() throws Exception {
            // Automatic mode is selected by default and needs no validation.
            if ("manual".equals(buttonGroup.getSelection().getActionCommand())) {
                // Manual input must be 1 to accountLength digits. With 8, "00042" passes and
                // becomes 42, while "123456789" or "12a" is rejected and false is returned.
                if (!account.getText().matches("^\\d{1," + accountLength + "}$")) {
                    ClientUtils.showErrorMessageDialog("Некорректный номер счета");
                    return false;
                }
                data.account = Utils.parseLong(account.getText());
            }
            return true;
        }

        @Override
        public void doCancel() {
            // Clearing data is how the add handler, via getData(), learns the dialog was
            // cancelled.
            data = null;
        }
    }

    /**
     * Mutable holder that AddAccountDialog fills and the add handler reads after the dialog
     * closes; 0 means no manual number.
     */
    class Account {
        long account = 0;
    }
}
