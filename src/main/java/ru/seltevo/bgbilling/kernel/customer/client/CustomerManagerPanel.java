/*
 * Builds a customer search screen with a filter column on the left and a paged result table on the
 * right, joined in a split pane. Searches go through the "refresh" action. It reads which JUR or
 * FIZ tab is selected and collects that tab's non-blank filter fields. It then asks
 * CustomerService for one page of that customer type, sorted as the table is, and puts the result
 * into the table model, the pager and the record-count label. A separate account field skips the
 * filters and loads at most one customer. Row clicks open CustomerEditor, and the delete action
 * removes a selected customer only when it has no contracts.
 */
package ru.seltevo.bgbilling.kernel.customer.client;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.AbstractTabPanel;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Управление клиентами
 */
public class CustomerManagerPanel extends BGUTabPanel implements AbstractTabPanel {

    /**
     * Used both as the ClientContext id and as the tab id passed to the superclass constructor.
     */
    public static final String TAB_ID = "customers";

    /**
     * Created in getTablePanel during jbInit. The refresh action reads its sort, so refresh can
     * only run after the result panel is built.
     */
    private BGUTable table;
    /**
     * Shared between account search and filtering. Every filter action and tab switch empties it
     * before refreshing.
     */
    private JTextField accountText = new JTextField(20);
    /**
     * Filled lazily on the first call to getContractParameterService and reused afterwards.
     */
    private ContractParameterService contractParameterService;
    private JLabel recordCount = new JLabel("Всего записей: 0");
    /**
     * Each tab's component name is a CustomerType constant name. Refresh turns the selected tab
     * back into a type with valueOf, so the names must match.
     */
    private JTabbedPane customerTypeTabbedPane = new JTabbedPane();
    /**
     * Holds the Page sent with each search. After every search it is replaced by the page the
     * server returns.
     */
    private BGControlPanelPages pages = new BGControlPanelPages();

    private CustomerTableModel customerTableModel;
    /**
     * Filter text fields of the FIZ tab, keyed by Customer.Keys key(). They are filled while the
     * panel is built, read by refresh and emptied by that tab's [X] button.
     */
    private Map<String, JComponent> fizFilterComponentMap = new HashMap<>();
    /**
     * The same role as the FIZ map, for the JUR tab's fields.
     */
    private Map<String, JComponent> jurFilterComponentMap = new HashMap<>();

    private BGUPanel.WebServiceHolder<ContractService> contractService = new BGUPanel.WebServiceHolder<>(ContractService.class, 0);
    private BGUPanel.WebServiceHolder<CustomerService> customerService = new BGUPanel.WebServiceHolder<>(CustomerService.class, 0);

    public CustomerManagerPanel() {
        super(new ClientContext(TAB_ID, 0, 0, ClientUtils.getRBName(CustomerManagerPanel.class)),
                TAB_ID, "Клиенты");
        // Created before jbInit so that getTablePanel can build the table around an existing
        // model.
        customerTableModel = new CustomerTableModel();
    }

    @Override
    protected void jbInit() throws Exception {
        // Java evaluates arguments left to right, so the filter tabs are built before the result
        // panel and its table. Both must exist before the refresh below runs.
        BGSplitPaneNoBorder splitPaneNoBorder = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getFilterPanel(), getResultPanel(), 400L);
        this.setLayout( new GridBagLayout() );
        this.add(splitPaneNoBorder,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Initial load uses the tab selected by default. JUR is added first, so that is the first
        // tab.
        performAction("refresh");
    }

    private JPanel getFilterPanel() {
        // Shared by every filter field's Enter key and both ">>>" buttons. It resets to page 1 so
        // new criteria are not applied at an old page offset.
        ActionListener updateTable = e -> {
            accountText.setText("");
            pages.setPageIndex(1);
            performAction("refresh");
        };

        customerTypeTabbedPane.add(getJurFilterPanel(updateTable), Customer.CustomerType.JUR_CUSTOMER.getTitle());
        customerTypeTabbedPane.add(getFizFilterPanel(updateTable), Customer.CustomerType.FIZ_CUSTOMER.getTitle());
        // Switching tabs changes which customer type is searched, so the account field is cleared
        // and the pager restarts at page 1.
        customerTypeTabbedPane.addChangeListener(e -> {
            accountText.setText("");
            pages.setPageIndex(1);
            performAction("refresh");
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(getAccountPanel(),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(18, 3, 3, 3), 0, 0));
        // The account panel has weighty 0 and this tab pane has 1.0, so the tabs take all the
        // remaining height.
        panel.add(customerTypeTabbedPane,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 3, 3, 3), 0, 0));
        return panel;
    }

    private JPanel getAccountPanel () {
        Font font = accountText.getFont();
        // Enlarges the current font by a quarter, for example 12 pt becomes 15 pt.
        accountText.setFont(font.deriveFont(font.getSize2D()*1.25f));
        accountText.setHorizontalAlignment(SwingConstants.CENTER);
        accountText.addActionListener( e -> {
            // The pattern needs one or more digits and nothing else. An empty string or "12a" is
            // rejected here, before any service call.
            if ( !accountText.getText().matches("^\\d+$") ) {
                ClientUtils.showErrorMessageDialog("Лицевой счет должен быть цифровым");
                return;
            }
            try {
                // This lookup ignores the filter tabs and the pager's current state.
                Customer searchResult = customerService.get().customerByAccount( Utils.parseLong(accountText.getText()) );
                // A null result clears the table instead of keeping the previous rows.
                customerTableModel.setData( searchResult != null ? Arrays.asList(searchResult) : Collections.emptyList() );
                // A made-up page 1 of size 25 with a record count of 1 or 0. It keeps the pager
                // and the label consistent with the single-row result.
                Page page = new Page(1, 25);
                page.setRecordCount( searchResult != null ? 1 : 0 );
                pages.setPage(page);
                recordCount.setText("Всего записей: " + Utils.formatInteger(page.getRecordCount()));
            }
            catch (Exception ex) {
                // If the service call throws, setData is never reached, so the table keeps its
                // previous rows.
                ClientUtils.showErrorMessageDialog(ex);
            }
        });

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel("Лицевой счет:"),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0));
        panel.add(accountText,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0));

        return panel;
    }

    private JPanel getFizFilterPanel(final ActionListener action) {
        JPanel panel = new JPanel(new GridBagLayout());
        // This name is what the refresh action's valueOf reads back when this tab is selected.
        panel.setName(Customer.CustomerType.FIZ_CUSTOMER.name());

        // кнопки
        panel.add(getFilterButtonPanel(fizFilterComponentMap, action),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));

        // поля фильтра
        for (Customer.Keys key : Customer.F_VALUES) {
            // One label and one field per key in Customer.F_VALUES, stacked in that order because
            // gridy is RELATIVE. Enter in any field runs the search action.
            BGTextField textField = new BGTextField(20);
            textField.setHorizontalAlignment(SwingConstants.CENTER);
            textField.addActionListener(action);
            // Stored under the same key() that refresh uses to look the field up again.
            fizFilterComponentMap.put(key.key(), textField);
            panel.add( new JLabel(key.description()),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));
            panel.add( textField,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                            GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        }

        // завершение
        panel.add(Box.createGlue(),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        // A glue with weighty 1.0 was added last, so it pushes the fields to the top.
        return panel;
    }

    private JPanel getJurFilterPanel(final ActionListener action) {
        JPanel panel = new JPanel(new GridBagLayout());
        // Mirrors the FIZ panel but uses Customer.U_VALUES and jurFilterComponentMap.
        panel.setName(Customer.CustomerType.JUR_CUSTOMER.name());

        // кнопки
        panel.add(getFilterButtonPanel(jurFilterComponentMap, action),
            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));

        // поля фильтра
        for (Customer.Keys key : Customer.U_VALUES) {
            BGTextField textField = new BGTextField(20);
            textField.setHorizontalAlignment(SwingConstants.CENTER);
            textField.addActionListener(action);
            // Refresh looks this field up by the same key() when the JUR tab is selected.
            jurFilterComponentMap.put(key.key(), textField);
            panel.add( new JLabel(key.description()),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));
            panel.add( textField,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                            GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
        }

        // завершение
        panel.add(Box.createGlue(),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        return panel;
    }

    /**
     * Each tab gets its own pair of buttons bound to that tab's map. [X] only empties fields and
     * does not refresh. ">>>" runs the shared search action.
     */
    private JPanel getFilterButtonPanel(Map<String, JComponent> filterComponentMap, final ActionListener action) {
        // кнопка сброс
        JButton cleanFilter = new JButton("[X]");
        cleanFilter.addActionListener( e -> {
            for (JComponent component : filterComponentMap.values()) {
                // Only BGTextField entries are cleared; any other component type in the map is
                // left as it is.
                if (component instanceof BGTextField)
                    ((BGTextField) component).setText("");
            }
        });

        // кнопка поиск
        JButton doFilter = new JButton(">>>");
        doFilter.addActionListener(action);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add( cleanFilter,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));
        panel.add( doFilter,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 5), 0, 0));

        return panel;
    }

    private JPanel getResultPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add( getTopPanel(),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 3), 0, 0));
        panel.add( getTablePanel(),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));
        return panel;
    }

    private JPanel getTopPanel() {
        // Only property names starting with "to" trigger a refresh. The search then uses whatever
        // page the pager holds, without resetting to page 1.
        pages.addPropertyChangeListener(e -> {
            if (e.getPropertyName().startsWith("to"))
                performAction("refresh");
        });
        JPanel panel = new JPanel(new GridBagLayout());
        // Weight 1.0 with EAST anchor pushes the label right, next to the pager.
        panel.add(recordCount,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(pages,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));
        return panel;
    }

    private JPanel getTablePanel() {
        table = new BGUTable(customerTableModel);
        // Single selection makes getSelectedRow and optSelectedRow refer to exactly one customer.
        table.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        BGSwingUtilites.handleLDMouseClicked(table, this::tableMouseClicked);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JScrollPane(table),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    private void tableMouseClicked(MouseEvent e) {
        // With no selected row, the editor is not opened and an error dialog is shown instead.
        customerTableModel.optSelectedRow().ifPresentOrElse(
            customer-> new CustomerEditor("Данные клиента", customer, this).open(),
            () -> ClientUtils.showErrorMessageDialog("Выберите клиента")
        );
    }

    /**
     * Fetched from the context port on the first call and cached in the field after that.
     */
    protected ContractParameterService getContractParameterService() {
        if (contractParameterService == null)
            contractParameterService = getContext().getPort(ContractParameterService.class);
        return contractParameterService;
    }

    protected ContractService getContractService() {
        return contractService.get();
    }

    protected CustomerService getCustomerService() {
        return customerService.get();
    }

    @Override
    protected void initActions() {
        // The single search path, used by jbInit, the filter action, tab switches, the pager and
        // delete.
        new AbstractBGUPanel.BGActionRefresh( e -> {
            final List<KeyValue> filters = new ArrayList<>();
            // If the selected tab has no name matching a CustomerType constant, valueOf throws and
            // no search runs.
            final Customer.CustomerType customerType = Customer.CustomerType.valueOf( customerTypeTabbedPane.getSelectedComponent().getName() );
            if ( customerType == Customer.CustomerType.FIZ_CUSTOMER ) {
                for (Customer.Keys key : Customer.F_VALUES) {
                    JComponent component = fizFilterComponentMap.get(key.key());
                    if ( component instanceof BGTextField ) {
                        String value = ((BGTextField) component).getText();
                        // Blank fields are skipped. For example, if only one field holds "abc",
                        // exactly one KeyValue is sent. If every field is empty, an empty filter
                        // list is sent.
                        if ( Utils.notBlankString( value ) )
                            filters.add( new KeyValue(key.key(), value));
                    }
                }
            }
            else if ( customerType == Customer.CustomerType.JUR_CUSTOMER ) {
                for (Customer.Keys key : Customer.U_VALUES) {
                    JComponent component = jurFilterComponentMap.get(key.key());
                    if ( component instanceof BGTextField ) {
                        String value = ((BGTextField) component).getText();
                        if ( Utils.notBlankString( value ) )
                            filters.add( new KeyValue(key.key(), value));
                    }
                }
            }

            // Sends the type, the filters, the pager's current page and the table's sort in one
            // call.
            SearchResult<Customer> searchResult = customerService.get().searchCustomerList( customerType, filters, pages.getPage(), table.getSort() );
            customerTableModel.setData(searchResult.getList());
            // The page returned by the server replaces the pager's page, so the index and record
            // count follow the server's result.
            pages.setPage( searchResult.getPage() );
            recordCount.setText("Всего записей: " + Utils.formatInteger(searchResult.getPage().getRecordCount()));
        });

        new AbstractBGUPanel.BGActionDelete( e -> {
            Customer customer = customerTableModel.getSelectedRow();
            if ( customer == null ) {
                ClientUtils.showErrorMessageDialog("Выберите клиента");
                return;
            }

            // Customers with contracts are refused on the client, before any service call.
            if ( customer.getContractCount() > 0 ) {
                ClientUtils.showErrorMessageDialog("Удаление запрещено, есть привязанные договора");
                return;
            }

            // The confirmation dialog shows the customer's title, as built by getCustomerTitle.
            if (ClientUtils.confirmDelete( getCustomerTitle(customer) )) {
                customerService.get().customerDelete( customer.getId() );
                // Reloads using the pager's current page, so the view stays on the same page
                // index.
                performAction( "refresh" );
            }
        });
    }

    /**
     * JUR customers give their name value, which is null if absent. FIZ customers give the joined
     * full name. Any other type gives "ID#" plus the id, for example "ID#42".
     */
    private String getCustomerTitle(Customer customer) {
        // Customer data is held as a JSON string and is parsed again on every call.
        JSONObject json = new JSONObject(customer.getData());
        if ( Customer.CustomerType.JUR_CUSTOMER.equals(customer.getCustomerType()) ) {
            return (String) json.optQuery(Customer.Keys.NAME.key());
        }
        else if ( Customer.CustomerType.FIZ_CUSTOMER.equals(customer.getCustomerType()) ) {
            return getFIO(json);
        }
        return "ID#" + customer.getId();
    }

    /**
     * Joins last, first and middle names with single spaces and skips missing parts. With last
     * "Smith", no first and middle "Lee", the result is "Smith Lee". With none of them it is "".
     */
    private String getFIO(JSONObject json) {
        String fio = "";
        Object f = json.optQuery(Customer.Keys.LAST_NAME.key());
        if ( f != null )
            fio += f;
        Object i = json.optQuery(Customer.Keys.FIRST_NAME.key());
        if ( i != null )
            fio += ("".equals(fio) ? "" : " ") + i;
        Object o = json.optQuery(Customer.Keys.MIDDLE_NAME.key());
        if ( o != null )
            fio += ("".equals(fio) ? "" : " ") + o;
        return fio;
    }

    /**
     * An inner class, so getValue can reuse the panel's getFIO.
     */
    class CustomerTableModel extends BGTableModel<Customer> {
        public CustomerTableModel() {
            super(CustomerTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            // Column identifiers here are the strings getValue switches on. "id" and
            // "contractCount" have no case there and go to the superclass.
            addColumnId();
            addColumn("Тип", 100, 100, 100, "type", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Название", 100, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Кол-во договоров", 150, 150, 150, "contractCount", true, DecimalTableCellRenderer.INTEGER());
        }

        @Override
        public Object getValue(Customer val, int column) throws Exception {
            // Maps the column index to the identifier given in initColumns.
            final String i = getIdentifier(column);
            switch (i) {
                case "type" :
                    return val.getCustomerType().getTitle();
                case "title" :
                    // Built the same way as getCustomerTitle, except that the JUR name is returned
                    // without a cast to String.
                    JSONObject json = new JSONObject(val.getData());
                    if (Customer.CustomerType.JUR_CUSTOMER.equals(val.getCustomerType())) {
                        return json.optQuery(Customer.Keys.NAME.key());
                    }
                    else if (Customer.CustomerType.FIZ_CUSTOMER.equals(val.getCustomerType())) {
                        return getFIO(json);
                    }
            }
            // Reached for identifiers without a case, and for "title" when the type is neither JUR
            // nor FIZ.
            return super.getValue(val, column);
        }
    }
}
