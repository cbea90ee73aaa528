/*
 * Edits one data-load source, which can be an FTP server, a local or network folder, a Netflow or
 * sFlow host, or an SNMP host. setData reads the record with a "GetSource" request to the "load"
 * module and fills the common fields: title, period, config and comment. It then picks the type in
 * the combo box and shows the matching card of type-specific fields. Choosing a type in the combo
 * box switches the card and updates typeID. The OK button sends the fields of the current typeID
 * card, plus the common ones, as an "UpdateSource" request.
 */
package seltevo.billing.module.services.load;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGPasswordField;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IPField;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class SourceEditor extends BGPanel
{
    private String sid = null;
    /**
     * Used in three places: as the card name in params, as the "type" attribute sent on save, and,
     * with its default, to make a new source start as FTP.
     */
    private String typeID = "1";    //1 - FTP, 2 - Local or network directory, 3 - Netflow, 4 - sFlow, 5 - SNMP
    private JTextArea comment = new JTextArea();
    private BGConfigEditorPane config = new BGConfigEditorPane();
    private BGControlPanelPeriod periodPanel = new BGControlPanelPeriod();
    private JPasswordField ftpPswd = new JPasswordField();
    private CardLayout cardLayout = new CardLayout();
    private BGComboBox<ComboBoxItem> sourceType = new BGComboBox<ComboBoxItem>();
    private BGTextField sourceTitle = new BGTextField();
    private JTextField ftpHost = new JTextField();
    private JTextField ftpUser = new JTextField();
    private JTextField dirPath = new JTextField();
    private JTextField dirUser = new JTextField();
    private JTextField dirPswd = new JTextField();
    /**
     * Holds one card per source type, named "1" to "5", the same strings as the combo box item
     * keys, so a key can be passed straight to cardLayout.show.
     */
    private JPanel params = new JPanel(cardLayout);
    private IPField netFlowIP = new IPField();
    private IPField sFlowIP = new IPField();
    private IPField snmpIP = new IPField();
    private BGPasswordField snmpCommunity = new BGPasswordField();
    
    public SourceEditor()
    {
        // If building the layout fails, the error is shown in a dialog and construction carries
        // on, so the combo box items are still added.
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        comment.setRows(3);
        // Any selection event raised while the items are added is ignored by the listener, because
        // it returns early while fl is false.
        fl = false;
        // Item order matters: setData selects by index 0 to 4 for types "1" to "5", so reordering
        // these items would show the wrong type on load.
        sourceType.addItem(new ComboBoxItem("1", "FTP"));
        sourceType.addItem(new ComboBoxItem("2", "Локальная или сетевая папка"));
        sourceType.addItem(new ComboBoxItem("3", "Netflow"));
        sourceType.addItem(new ComboBoxItem("4", "sFlow"));
        sourceType.addItem(new ComboBoxItem("5", "SNMP"));
        fl = true;
    }
    
    /**
     * Lays out a grid with three rows. Row 0 holds the type box, the title box and the period
     * panel. Row 1 holds the params cards and the config and comment tabs. Row 4 holds the button
     * panel.
     */
    private void jbInit() throws Exception
    {
        JPanel typePanel = new JPanel(new GridBagLayout());
        JPanel ftpParams = new JPanel(new GridBagLayout());
        JPanel titlePanel = new JPanel(new GridBagLayout());
        JPanel fileParams = new JPanel(new GridBagLayout());
        JLabel dirPathLabel = new JLabel();
        JLabel dirLoginLabel = new JLabel();
        JLabel dirPasswordLabel = new JLabel();
        JLabel ftpServerLabel = new JLabel();
        JLabel ftpLoginLabel = new JLabel();
        JLabel ftpPasswordLabel = new JLabel();
        
        setLayout(new GridBagLayout());
        
        // Keeps the combo box 21 pixels high while letting its width stretch, from 1 up to 32767.
        sourceType.setMaximumSize(new Dimension(32767, 21));
        sourceType.setMinimumSize(new Dimension(1, 21));
        sourceType.setPreferredSize(new Dimension(100, 21));
        sourceType.addItemListener(e -> sourceTypeItemStateChanged(e));
        
        typePanel.setBorder(new BGTitleBorder(" Тип источника "));
        
        titlePanel.setBorder(new BGTitleBorder(" Наименование источника "));
        
        ftpPasswordLabel.setText("Пароль: ");
        
        ftpLoginLabel.setText("Логин: ");
        
        ftpServerLabel.setText("Сервер: ");
        
        ftpParams.setBorder(new BGTitleBorder(" FTP "));
        
        fileParams.setBorder(new BGTitleBorder(" Локальная или сетевая папка "));
        
        dirPathLabel.setText("Путь к папке: ");
        
        dirLoginLabel.setText("Логин: ");
        
        dirPasswordLabel.setText("Пароль: ");
        
        ftpHost.setMinimumSize(new Dimension(220, 24));
        ftpHost.setPreferredSize(new Dimension(220, 24));
        // The length limits in these tooltips are only shown to the user; no code here checks or
        // cuts the entered text.
        ftpHost.setToolTipText("( до 50 символов )");
        ftpHost.setColumns(20);
        
        ftpUser.setMinimumSize(new Dimension(4, 24));
        ftpUser.setPreferredSize(new Dimension(220, 24));
        ftpUser.setToolTipText("( до 15 символов )");
        ftpUser.setColumns(20);
        
        ftpPswd.setMinimumSize(new Dimension(4, 24));
        ftpPswd.setPreferredSize(new Dimension(220, 24));
        ftpPswd.setToolTipText("( до 15 символов )");
        ftpPswd.setColumns(20);
        
        BGButtonPanelRestoreOkCancelHelp buttonPanel = new BGButtonPanelRestoreOkCancelHelp();
        buttonPanel.addActionListener(e -> buttonPanelActionPerformed(e));
        
        setBorder(new BGTitleBorder(" Редактор "));
        
        dirPath.setMinimumSize(new Dimension(4, 24));
        dirPath.setPreferredSize(new Dimension(4, 24));
        
        dirUser.setMinimumSize(new Dimension(4, 24));
        dirUser.setPreferredSize(new Dimension(4, 24));
        
        dirPswd.setMinimumSize(new Dimension(4, 24));
        dirPswd.setPreferredSize(new Dimension(4, 24));
        
        ftpParams.add(ftpServerLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        ftpParams.add(ftpHost, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        params.add(ftpParams, "1");
        // params sits in column 0 under the type box, so the type-specific fields appear below the
        // chosen type.
        add(params, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        params.add(fileParams, "2");
        fileParams.add(dirPathLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        fileParams.add(dirPath, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        JTabbedPane tabPanel = new JTabbedPane();
        JPanel commentPanel = new JPanel(new GridBagLayout());
        
        commentPanel.add(new JScrollPane(comment), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        JPanel configPanel = new JPanel(new GridBagLayout());
        
        configPanel.add(new JScrollPane(config), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        tabPanel.add(configPanel, "Конфигурация");
        tabPanel.add(commentPanel, "Комментарий");
        // The tabs span columns 1 and 2 and take all the spare weight, so they grow with the
        // window while the params column keeps its preferred width.
        add(tabPanel, new GridBagConstraints(1, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
        add(titlePanel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        titlePanel.add(sourceTitle, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        add(periodPanel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
        // gridy 4 leaves rows 2 and 3 empty; the button row still lands at the bottom, spanning
        // all three columns.
        add(buttonPanel, new GridBagConstraints(0, 4, 3, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
        add(typePanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        typePanel.add(sourceType, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        ftpParams.add(ftpUser, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        ftpParams.add(ftpPasswordLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        ftpParams.add(ftpPswd, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        fileParams.add(dirUser, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        ftpParams.add(ftpLoginLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        fileParams.add(dirLoginLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        fileParams.add(dirPasswordLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        fileParams.add(dirPswd, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        
        JPanel netflowParams = new JPanel(new GridBagLayout());
        netflowParams.setBorder(new BGTitleBorder(" Netflow "));
        // The glue takes the spare space in the cell below the host field, so the host row stays
        // at the top of the card.
        netflowParams.add(Box.createGlue(), new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        netflowParams.add(new JLabel("Адрес хоста:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        netflowParams.add(netFlowIP, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 3), 0, 0));
        params.add(netflowParams, "3");
        
        JPanel sFlowParams = new JPanel(new GridBagLayout());
        sFlowParams.setBorder(new BGTitleBorder(" sFlow "));
        sFlowParams.add(Box.createGlue(), new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        sFlowParams.add(new JLabel("Адрес хоста:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        sFlowParams.add(sFlowIP, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 3), 0, 0));
        params.add(sFlowParams, "4");
        snmpCommunity.setHorizontalAlignment(SwingConstants.CENTER);
        
        JPanel snmpParams = new JPanel(new GridBagLayout());
        snmpParams.setBorder(new BGTitleBorder(" SNMP "));
        snmpParams.add(new JLabel("Адрес хоста:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        snmpParams.add(snmpIP, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 3), 0, 0));
        snmpParams.add(new JLabel("Community:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        snmpParams.add(snmpCommunity, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 3), 0, 0));
        // Same glue trick as on the other host cards, here below the community row.
        snmpParams.add(Box.createGlue(), new GridBagConstraints(1, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        params.add(snmpParams, "5");
    }

    /**
     * Loads the record whose number is in id and fills every field from the attributes of the
     * returned source element.
     */
    @Override
    public void setData() throws Exception
    {
        // An id of 0 means a new source: nothing is fetched, the fields keep their current values,
        // and focus moves to the title.
        if(id == 0)
        {
            sourceTitle.requestFocus();
            return;
        }
        Request request = new Request()
                .setModule("load")
                .setModuleId(getModuleId())
                .setAction("GetSource")
                .setAttribute("id", id);
        Document doc = getDocument(request);
        Element source = XMLUtils.selectElement(doc, "//source");
        // A missing type attribute falls back to "1", so the record is shown as FTP.
        typeID = XMLUtils.getAttribute(source, "type", "1");
        String date1 = XMLUtils.getAttribute(source, "date1", null);
        // A missing date leaves that side of the period panel as it was, rather than clearing it.
        if(date1 != null)
            periodPanel.setDateString1(date1);
        String date2 = XMLUtils.getAttribute(source, "date2", null);
        if(date2 != null)
            periodPanel.setDateString2(date2);
        sourceTitle.setText(XMLUtils.getAttribute(source, "title", ""));
        Element commentElement = XMLUtils.selectElement(source, "//comment");
        Element configElement = XMLUtils.selectElement(source, "//config");
        config.setText(ClientUtils.linesToString(configElement));
        comment.setText(ClientUtils.linesToString(commentElement));
        // Selecting an index below would otherwise reach the listener. Here typeID is already set
        // from the record, and each branch shows its card itself.
        fl = false;
        // Each branch maps the stored type to combo index type minus one and a card of the same
        // name. For example, type "4" selects index 3, shows card "4" and reads host_or_dir as the
        // sFlow address. An unknown type matches no branch, so the combo box and card stay as they
        // were.
        if ("1".equals(typeID))
        {
            sourceType.setSelectedIndex(0);
            cardLayout.show(params, "1");
            // The server keeps the host or folder in the single attribute host_or_dir and the
            // secret in pswd, whatever the type. Save sends them back under other names: host,
            // path and passwd.
            ftpHost.setText(XMLUtils.getAttribute(source, "host_or_dir", ""));
            ftpUser.setText(XMLUtils.getAttribute(source, "user", ""));
            ftpPswd.setText(XMLUtils.getAttribute(source, "pswd", ""));
        }
        else if ("2".equals(typeID))
        {
            sourceType.setSelectedIndex(1);
            cardLayout.show(params, "2");
            dirPath.setText(XMLUtils.getAttribute(source, "host_or_dir", ""));
            dirUser.setText(XMLUtils.getAttribute(source, "user", ""));
            dirPswd.setText(XMLUtils.getAttribute(source, "pswd", ""));
        }
        else if("3".equals(typeID))
        {
            sourceType.setSelectedIndex(2);
            cardLayout.show(params, "3");
            // If the record has no address, the IP field gets 0.0.0.0.
            netFlowIP.setIP(XMLUtils.getAttribute(source, "host_or_dir", "0.0.0.0"));
        }
        else if("4".equals(typeID))
        {
            sourceType.setSelectedIndex(3);
            cardLayout.show(params, "4");
            sFlowIP.setIP(XMLUtils.getAttribute(source, "host_or_dir", "0.0.0.0"));
        }
        else if("5".equals(typeID))
        {
            sourceType.setSelectedIndex(4);
            cardLayout.show(params, "5");
            snmpIP.setIP(XMLUtils.getAttribute(source, "host_or_dir", "0.0.0.0"));
            snmpCommunity.setText(XMLUtils.getAttribute(source, "pswd", ""));
        }
        fl = true;
    }

    /**
     * Only SELECTED events are acted on. Every selection change also fires a DESELECTED event for
     * the old item, which would otherwise run this code twice.
     */
    private void sourceTypeItemStateChanged(ItemEvent e)
    {
        if (e.getStateChange() == ItemEvent.DESELECTED || !fl)
            return;
        // The selected item's key becomes the new type and card name. For example, picking "SNMP"
        // gives key "5", shows card "5", and makes the next save send type "5" with the SNMP
        // fields.
        typeID = (String)sourceType.getSelectedItem().getObject();
        cardLayout.show(params, typeID);
    }

    /**
     * Dispatches on the button panel's action command: "reset", "ok", "cancel" or "help".
     */
    private void buttonPanelActionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();
        if ("reset".equals(actionCommand))
        {
            // Reset hands off to trySetData, which re-runs the loading path for the current id.
            trySetData();
        }
        else if ("ok".equals(actionCommand))
        {
            Request request = new Request();
            request.setModule("load");
            request.setAction("UpdateSource");
            request.setAttribute("id", id);
            request.setModuleId(getModuleId());
            // sid is sent only when it has been set; otherwise the attribute is left out.
            if (sid != null)
                request.setAttribute("sid", sid);
            request.setAttribute("title", sourceTitle.getText().trim());
            // A start date is required. If it is empty, an error is shown and the editor stays
            // open with nothing sent.
            if (Utils.isEmptyString(periodPanel.getDateString1()))
            {
                ClientUtils.showErrorMessageDialog("Укажите начало периода!");
                return;
            }
            request.setAttribute("date1", periodPanel.getDateString1());
            // The end date is sent as the period panel returns it, so it may be empty.
            request.setAttribute("date2", periodPanel.getDateString2());
            request.setAttribute("comment", comment.getText().trim());
            request.setAttribute("config", config.getText().trim());
            request.setAttribute("type", typeID);
            // Only the fields of the current typeID card are sent; values typed into the other
            // cards are ignored. An unknown type sends no host, path, login or passwd attribute at
            // all.
            if ("1".equals(typeID))
            {
                char[] pswd = ftpPswd.getPassword();
                request.setAttribute("host", ftpHost.getText().trim());
                request.setAttribute("login", ftpUser.getText().trim());
                // Both paths give the same text: an empty char array would also turn into "", so
                // the check only skips building a String.
                request.setAttribute("passwd", pswd.length == 0 ? "" : new String(pswd));
            }
            else if ("2".equals(typeID))
            {
                request.setAttribute("path", dirPath.getText().trim());
                request.setAttribute("login", dirUser.getText().trim());
                // The folder password comes from a plain text field and is trimmed, unlike the FTP
                // password, which is sent as typed.
                request.setAttribute("passwd", dirPswd.getText().trim());
            }
            else if("3".equals(typeID))
            {
                request.setAttribute("host", netFlowIP.getIP());
                // The flow host types have no credentials, so login and passwd are sent as empty
                // strings to keep the set of attributes the same as for the other types.
                request.setAttribute("login", "");
                request.setAttribute("passwd", "");
            }
            else if("4".equals(typeID))
            {
                request.setAttribute("host", sFlowIP.getIP());
                request.setAttribute("login", "");
                request.setAttribute("passwd", "");
            }
            else if("5".equals(typeID))
            {
                request.setAttribute("host", snmpIP.getIP());
                request.setAttribute("login", "");
                // For SNMP the community string goes in the passwd attribute, matching the pswd
                // attribute it is loaded from.
                request.setAttribute("passwd", new String(snmpCommunity.getPassword()));
            }
            // The editor hides only when checkStatus accepts the reply. Otherwise it stays open
            // with the user's input intact.
            if (ClientUtils.checkStatus(getDocument(request)))
                setVisible(false);
        }
        else if ("cancel".equals(actionCommand))
            setVisible(false);
        else if ("help".equals(actionCommand))
            openHelp(SourceEditor.class.getName());
    }
}
