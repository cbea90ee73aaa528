/*
 * Builds the contract tab for web-cabinet passwords. The left column collects e-mail addresses and
 * asks the contract service to mail the password to them. The right column holds a paged, sortable
 * log table and a field for setting a new password. Addresses come from the customer's contact
 * e-mails and from the contract's e-mail-type parameters, and setEmailData rebuilds that list both
 * from setData and on an UpdateContractEmailEvent for this contract. Every table reload, whether
 * from setData, a sort change or a page change, goes through setData(String[]), so each one also
 * rebuilds the address list and empties the free-text address box.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.CheckListCellRenderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.RowSorterEvent;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.event.UpdateContractEmailEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.util.CustomerUtils;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ContractSubPanel_Password extends ContractSubPanel implements EventSubscriber<UpdateContractEmailEvent> {
    /**
     * Table model bound to the "WebPassword" data source; loadData is given pagePanel and
     * recordCountLabel along with the request parameters.
     */
    private BGDataSourceTableModel tableModel = new BGDataSourceTableModel("WebPassword");
    /**
     * When checked, the save request carries set_pswd=1; otherwise that attribute is null.
     */
    private JCheckBox generate = new JCheckBox("авто");
    private JPasswordField password = new JPasswordField();
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    /**
     * Checkable address list; setEmailData clears and refills its model, so checked items do not
     * survive a refresh.
     */
    private BGControlPanelListSelect emailList = new BGControlPanelListSelect();
    /**
     * Free-text addresses, one per line, appended as typed after the checked ones when sending.
     */
    private JTextArea customEmails = new JTextArea(5, 10);
    private JLabel recordCountLabel = new JLabel();

    /**
     * Layout errors are shown in a dialog instead of being thrown, and the event subscription
     * still happens afterward.
     */
    public ContractSubPanel_Password() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        EventBus.subscribe(UpdateContractEmailEvent.class, this);
    }

    /**
     * Refreshes only the address list, and only when the event is for the contract this panel
     * shows; the log table is left as it is.
     */
    @Override
    public void onEvent( UpdateContractEmailEvent event ) {
        if (event.getContractId() == getContractId())
            setEmailData();
    }

    /**
     * The send panel sits in column 0 with no horizontal weight, so it keeps its width while the
     * log panel in column 1 takes the extra space.
     */
    private void jbInit() throws Exception {
        setLayout(new GridBagLayout());

        add(
            getSendPasswordPanel(),
            new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0)
        );

        add(
            getLogPanel(),
            new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0)
        );
    }

    private JPanel getSendPasswordPanel() {
        customEmails.setMargin(new Insets(3, 3, 3, 3));

        CheckListCellRenderer<BGUListItem> cellRenderer = new CheckListCellRenderer<BGUListItem>() {
            @Override
            public void setText(String text) {
                StringBuilder str = new StringBuilder("<html><div style='font-size: 15pt; font-style: italic; margin-top: 3px; margin-left: 3px;'>")
                        .append(text.startsWith("<")?"?????":"")
                        .append(text.replaceFirst("<", "</div><div style='font-size: 11pt; color: #a0a0a0;'>&lt;"))
                        .append("</div></html>");

                super.setText(str.toString());
            }
        };

        emailList.getList().setCellRenderer(cellRenderer);

        BGButton sendButton = new BGButton("Отправить");
        sendButton.addActionListener(this::sendButton_actionPerformed);

        JPanel customEmailPanel = new JPanel(new GridBagLayout());
        // Keeps the panel's natural width but fixes its height at 200 pixels, as both minimum and
        // preferred size.
        Dimension dimension = customEmailPanel.getPreferredSize();
        dimension.setSize(dimension.width, 200);
        customEmailPanel.setMinimumSize(dimension);
        customEmailPanel.setPreferredSize(dimension); 
        customEmailPanel.setBorder(new BGTitleBorder(" Другие e-mail адреса  "));
        customEmailPanel.add(
            new JScrollPane(customEmails), 
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0)
        );
        customEmailPanel.add(
            new CommentLabel("( каждый адрес на новой строке )"), 
            new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0)
        );

        JPanel panel = new TitlePanel(" Выслать пароль на e-mail ");
        // Fixes the send column's width at 350 pixels while keeping its natural height.
        dimension = panel.getPreferredSize();
        dimension.setSize(350, dimension.height);
        panel.setMinimumSize(dimension);
        panel.setPreferredSize(dimension);
        panel.add(
            emailList, 
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0)
        );
        panel.add(
            customEmailPanel, 
            new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0)
        );
        panel.add(
            sendButton, 
            new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0)
        );

        return panel;
    }

    private JPanel getLogPanel() {
        BGUTable table = new BGUTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // A new sort order restarts at page 1 before reloading, and the table's current sort is
        // passed into the request.
        table.getRowSorter().addRowSorterListener(e -> {
            if (e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
                pagePanel.setPageIndex(1);
                setData(table.getSort());
            }
        });

        password.setText("");
        password.setMinimumSize(new Dimension(110, 24));
        password.setPreferredSize(new Dimension(114, 24));
        password.setColumns(20);
        password.setHorizontalAlignment(JPasswordField.CENTER);

        BGButton buttonOK = new BGButton("OK");
        buttonOK.addActionListener(e -> saveButton_actionPerformed(e));

        JPanel editPasswordPanel = new JPanel(new GridBagLayout());
        editPasswordPanel.add(
            new JLabel("Пароль:"),
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0)
        );
        editPasswordPanel.add(
            password,
            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0)
        );

        editPasswordPanel.add(
            generate,
            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0)
        );

        editPasswordPanel.add(
            buttonOK,
            new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0)
        );

        // Reloads on page-navigation property changes, recognised by names starting with "to"; the
        // null check covers property events fired without a name.
        pagePanel.addPropertyChangeListener(e -> {
            String propertyName = e.getPropertyName();
            if (propertyName != null && propertyName.startsWith("to")) {
                setData(table.getSort());
            }
        });

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.add(
            editPasswordPanel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)
        );
        // The record count label is the only cell here with horizontal weight, so it absorbs spare
        // width and pushes the pager to the right edge.
        topPanel.add(
            recordCountLabel,
            new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0)
        );
        topPanel.add(
            pagePanel,
            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0)
        );

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(
            topPanel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0)
        );
        panel.add(
            new JScrollPane(table),
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0)
        );

        return panel;
    }

    /**
     * A plain refresh requests the log with no sort order.
     */
    @Override
    public void setData() {
        setData(null);
    }
    
    /**
     * Rebuilds the address list first, then loads the page chosen in pagePanel for this contract;
     * load errors are shown in a dialog, so callers never see them.
     */
    protected void setData(String[] sort) {
        setEmailData();

        try {
            BGUTableParams tableParams = new BGUTableParams()
                                            .setContractId(getContractId())
                                            .setPage(pagePanel.getPage())
                                            .setSort(sort);

            tableModel.loadData(getKernelContext(), tableParams, pagePanel, recordCountLabel);
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Rebuilds the address list in two passes: first the customer's contact e-mails when a
     * customer is in the context, then the contacts of every e-mail-type contract parameter. Every
     * item gets id 0, so items are told apart only by title. The free-text box is cleared only if
     * both passes succeed; a failure shows a dialog and can leave the list partly filled.
     */
    public void setEmailData() {
        try {
            DefaultListModel<BGUListItem> model = emailList.getListModel();
            model.clear();

            JSONObject customer = getContext().getCustomer();
            if (customer != null) {
                CustomerUtils.getContactEmails(customer)
                             .forEach(e -> model.addElement(new BGUListItem(0, e.toString())));
            }

             getContext()
                .getWebService(ContractService.class, 0)
                .contractParameterMapByType(getContractId(), EntitySpecAttrType.EMAIL.getCode()).getMap()
                .forEach(
                    (pid, emailParameter) -> { 
                        // Null parameters are skipped; any other value is cast to EntityAttrEmail.
                        if (emailParameter != null) {
                            ((EntityAttrEmail)emailParameter).getContactList()
                                                             .forEach(e -> model.addElement(new BGUListItem(0, e.toString())));
                        }
                    }
                );

            customEmails.setText("");
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Builds one newline-separated string: each checked item's title followed by a newline, then
     * the free-text box exactly as typed. With a@x and b@y checked and "c@z" typed, the service
     * receives "a@x\nb@y\nc@z".
     */
    private void sendButton_actionPerformed( ActionEvent e) {
        StringBuffer list = new StringBuffer();
        @SuppressWarnings("unchecked")
        DefaultListModel<BGUListItem> model = (DefaultListModel<BGUListItem>) emailList.getList().getModel();

        for( int i = 0; i < model.getSize(); i++){
            BGUListItem item = model.elementAt(i);
            if( item.isSelected()){
                list.append(item.getTitle());
                list.append("\n");
            }
        }

        list.append(customEmails.getText());

        // The check is on length alone, so any typed character, including whitespace, lets the
        // request through.
        if(list.length() == 0){
            ClientUtils.showErrorMessageDialog("Не указан не один адрес!");
            return;
        }

        try {
            // Success is confirmed with a dialog; a service error shows an error dialog instead.
            getContext().getPort(ContractService.class).sendWebPasswordOfContractToEmail( list.toString(), getContractId());
            ClientUtils.showMessageDialog("Отправлено");
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Sends the typed password as the "value" attribute of an UpdateContractPassword request for
     * this contract and module; an empty field sends an empty string. set_pswd is "1" only when
     * the auto box is checked. When checkStatus accepts the response, the whole tab reloads
     * through setData(), which sends no sort order.
     */
    private void saveButton_actionPerformed(ActionEvent e) {
        char[] pswd1 = password.getPassword();

        Request request = new Request()
                .setModule(module)
                .setAction("UpdateContractPassword")
                .setContractId(getContractId())
                .setAttribute("value", new String(pswd1))
                .setAttribute("set_pswd", generate.isSelected() ? "1" : null);

        if (ClientUtils.checkStatus(getDocument(request))) {
            setData();
        }
    }

    /**
     * Small italic dark-grey label, used for the hint under the free-text address box.
     */
    class CommentLabel extends JLabel {
        public CommentLabel( String text) {
            super( text);
            setFont( new Font( "SansSerif", Font.ITALIC, 10));
            setForeground(Color.DARK_GRAY);
        }
    }

    /**
     * Panel with a grid-bag layout and a titled border; it is the container for the send column.
     */
    class TitlePanel extends JPanel {
        TitlePanel( String borderTitle) {
            setLayout( new GridBagLayout());
            setBorder(new BGTitleBorder( borderTitle));
        }
    }
}
