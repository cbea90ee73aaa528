/*
 * Shows server error-log entries for a chosen module and the full text of one entry. The
 * constructor builds the layout and then calls setData. That method always sends an ErrorLogList
 * request and adds the module id, source, period and page only when the module id is above -1.
 * Each reply goes to setDocument, which refills the module combo from the services node, loads the
 * source list once per module, and fills the table and page count. Choosing a module, pressing the
 * button or changing page all run setData again. Clicking a table row sends ErrorLogMsg and writes
 * the reply's text into the message area.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.BGControlPanelMonthAndDays;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.time.LocalDate;
import java.util.Optional;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.model.Page;

public class ErrorLogViewerPanel extends BGPanel {
    private BGControlPanelMonthAndDays periodPanel = new BGControlPanelMonthAndDays();
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    private ErrorLogTable errorLogTable = new ErrorLogTable();
    private JComboBox<ComboBoxItem> servicesComboBox = new JComboBox<>();
    private JTextArea messageText = new JTextArea();
    private JComboBox<ComboBoxItem> sourcesBox = new JComboBox<>();

    public ErrorLogViewerPanel() {
        super();
        // The list and detail requests use this module value; loadSources sets its own module
        // instead.
        this.module = "service";
        try {
            jbInit();
        } catch (Exception ex) {
            // A layout failure is only shown in a dialog, so construction goes on and setData
            // still runs.
            ClientUtils.showErrorMessageDialog(ex);
        }
        pagePanel.setKey(getClass().getName());
        // Row details are fetched from a mouse-click handler on the table rather than from a
        // selection listener.
        BGSwingUtilites.handleLDMouseClicked(errorLogTable, e -> errorLogTable_valueChanged());
        // Runs after jbInit so all components exist; if the module id is not above -1 yet, the
        // request carries only module and action.
        setData();
    }

    private void jbInit() throws Exception {
        // The listener is attached before any model exists. A combo model rebuilt in setDocument
        // does not fire it; only the user's choice does.
        servicesComboBox.addItemListener(e -> servicesComboBox_itemStateChanged(e));

        final JPanel sourcesPanel = new JPanel(new GridBagLayout());
        sourcesPanel.setBorder(new BGTitleBorder("Источники"));
        sourcesPanel.add(sourcesBox, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        messageText.setBackground(UIManager.getColor("Panel.background"));
        messageText.setBorder(null);
        messageText.setEditable(false);
        messageText.setLineWrap(true);
        messageText.setWrapStyleWord(true);
        pagePanel.init();
        pagePanel.addPropertyChangeListener(e -> {
            String propertyName = e.getPropertyName();
            // Only page-panel property changes whose name starts with "to" reload the list; other
            // property changes from that panel are ignored.
            if (propertyName != null && propertyName.startsWith("to")) {
                setData();
            }
        });
        periodPanel.setBorder(new BGTitleBorder(" Период "));
        final BGButtonPanel buttonPanel = new BGButtonPanel(BGButtonPanel.GLUE, BGButtonPanel.DO_M);
        buttonPanel.addActionListener(e -> panelActionPerformed(e));

        // Заполняем левую часть
        final JPanel modulePanel = new JPanel(new GridBagLayout());
        modulePanel.setBorder(new BGTitleBorder(" Модуль "));
        modulePanel.add(servicesComboBox, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        final JPanel leftPanel = new JPanel(new GridBagLayout());
        leftPanel.add(modulePanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        leftPanel.add(sourcesPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        leftPanel.add(periodPanel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The glue is in row 4, below the button panel in row 3, and takes all spare height
        // (weighty 1), so the controls above stay packed at the top.
        leftPanel.add(Box.createGlue(), new GridBagConstraints(0, 4, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        leftPanel.add(buttonPanel, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

        final JPanel contentPanel = new JPanel(new GridBagLayout());
        // The left panel spans two rows (gridheight 2), beside both the page controls in row 0 and
        // the table in row 1.
        contentPanel.add(leftPanel, new GridBagConstraints(0, 0, 1, 2, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        contentPanel.add(pagePanel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHEAST,
                GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        contentPanel.add(new JScrollPane(errorLogTable), new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(8, 5, 0, 5), 0, 0));

        final JPanel messagePanel = new JPanel(new GridBagLayout());
        messagePanel.setBorder(new BGTitleBorder(" Сведения о ошибке "));
        messagePanel.add(new JScrollPane(messageText), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        final BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT, contentPanel, messagePanel, 200L);
        this.setLayout(new GridBagLayout());
        this.add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Becomes true only after a SourceList reply passes checkStatus, and is cleared on each module
     * switch, so sources are fetched once per module.
     */
    private boolean sourcesLoaded = false;

    private void loadSources() {
        // Sources are asked for with the current module id, so each module has its own list.
        Request request = new Request().setModule("load").setModuleId(getModuleId()).setAction("SourceList");
        Document doc = TransferManager.getDocument(request);
        // On a failed status the flag stays false and the next setDocument tries again.
        if (ClientUtils.checkStatus(doc)) {
            sourcesBox.setModel(ClientUtils.buildComboBoxWithDefault(XMLUtils.getNode(doc, "list"), "", "Любой"));
            sourcesLoaded = true;
        }
    }

    @Override
    public void setData() {
        Request request = new Request().setModule(module).setAction("ErrorLogList");
        // A module id of -1 or less sends the request with no module id, source, period or page.
        if (getModuleId() > -1) {
            request.setModuleId(getModuleId());
            if (sourcesLoaded) {
                // The source filter is added only once sources have loaded for the current module,
                // so the first request after a module switch goes without it; a null selection
                // adds nothing.
                final ComboBoxItem item = (ComboBoxItem) sourcesBox.getSelectedItem();
                Optional.ofNullable(item).ifPresent(a -> request.setAttribute("sourceid", a.getObject().toString()));
            }
            request.setPeriod(periodPanel.getPeriod());
            request.setPageIndex(pagePanel.getPageIndex());
            request.setPageSize(pagePanel.getPageSize());
        }
        // Every list load, including page and filter changes, ends here, so setDocument also
        // handles the module combo and the sources each time.
        setDocument(TransferManager.getDocument(request));
    }

    @Override
    public void setDocument(Document doc) {
        if (ClientUtils.checkStatus(doc)) {
            final Node services = XMLUtils.getNode(doc, "services");
            // The module combo is rebuilt only when the services node has children; a reply
            // without them keeps the current list and selection.
            if (services.hasChildNodes()) {
                // fl is true only while the combo model is replaced, and is set back to false
                // right after.
                fl = true;
                // The second argument is "-1", the same value setData treats as no module.
                DefaultComboBoxModel<ComboBoxItem> model = ClientUtils.buildComboBox(services, "-1");
                ComboBoxItem itemSelected = (ComboBoxItem) model.getSelectedItem();
                // setModel takes the model's selection without firing an item event, and selecting
                // that same item again fires none either, so no second request is sent.
                servicesComboBox.setModel(model);
                servicesComboBox.setSelectedItem(itemSelected);
                fl = false;
            }

            // Sources load here, after the list reply, so a module switch, which clears the flag,
            // fetches the new module's sources once.
            if (!sourcesLoaded) {
                loadSources();
            }

            // Clearing the detail text keeps an earlier row's message from staying beside a new
            // set of rows.
            messageText.setText("");
            final Element errorMessages = XMLUtils.getElement(doc, "errorMessages");
            errorLogTable.setData(errorMessages);
            // The page count comes from the same errorMessages element that fills the table.
            pagePanel.setPageCount(Page.getPageCount(errorMessages));
        }
    }

    private void servicesComboBox_itemStateChanged(ItemEvent e) {
        // Changing the choice fires DESELECTED for the old item and SELECTED for the new one; only
        // the SELECTED event reloads, so one request is sent.
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        ComboBoxItem item = (ComboBoxItem) e.getItem();
        // The item's object is a string id; -1 is the fallback, which setData treats as no module.
        setModuleId(Utils.parseInt((String) item.getObject(), -1));
        // Paging is reset and the source flag cleared before setData, so the new module's first
        // request has no stale source id and setDocument fetches its sources again.
        pagePanel.init();
        sourcesLoaded = false;
        setData();
    }

    private void errorLogTable_valueChanged() {
        DefaultTableModel model = (DefaultTableModel) errorLogTable.getModel();
        int pos = errorLogTable.getSelectedRow();
        // getSelectedRow gives -1 when no row is selected.
        if (pos < 0) {
            return;
        }
        // The entry id is read from column 0 and cast to String, so the table model must hold
        // strings there.
        String id = (String) model.getValueAt(pos, 0);
        LocalDate beginDate = periodPanel.getBeginDate();
        // The begin date goes as date1 with a two-digit day, a two-digit month and a four-digit
        // year, separated by dots; with no begin date the attribute is left out.
        String dateString = beginDate == null ? null : TimeUtils.format(beginDate, "dd.MM.yyyy");
        Request request = new Request();
        request.setModule(module);
        request.setAction("ErrorLogMsg");
        request.setModuleId(getModuleId());
        request.setAttribute("id", id);
        if (dateString != null) {
            request.setAttribute("date1", dateString);
        }
        Document doc = TransferManager.getDocument(request);
        // Cleared before appending, so text from an earlier click does not build up.
        messageText.setText("");
        Node message = XMLUtils.getNode(doc, "message");
        if (message.hasChildNodes()) {
            NodeList list = message.getChildNodes();
            Node item;
            for (int i = 0; i < list.getLength(); i++) {
                item = list.item(i);
                // Only child nodes of type TEXT_NODE are appended; element children and other node
                // types, such as CDATA sections, are skipped.
                if (item.getNodeType() == Node.TEXT_NODE) {
                    messageText.append(item.getNodeValue());
                }
            }
        }
    }

    private void panelActionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        // Only the "do" command acts; the page panel is reset before the reload, so a new search
        // starts from its initial page state.
        if ("do".equals(actionCommand)) {
            pagePanel.init();
            setData();
        }
    }
}
