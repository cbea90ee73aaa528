/*
 * Swing panel that builds a per-contract login usage report in three views (sessions, per-login
 * amounts and per-direction totals), and lets the user print, save, email or reload it. On a
 * reload, getRequest reads the view toggles, switches the visible card and gathers filters,
 * period, page, unit and selected logins into a Request. setData sends that request through
 * TransferManager, and setDocument fills the matching table and the totals fields from the XML
 * that comes back. The login list on the left is rebuilt for the chosen period after each load and
 * on each period change; the shared selected string and the updating flag keep the user's choice
 * across those rebuilds. The session and amount tables get their traffic columns once, from the
 * first traffics_title received, and each row's slash-separated traffic string is split into
 * matching traf0, traf1 ... attributes.
 */
package seltevo.billing.module.services.call;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelMonthAndDays;
import seltevo.billing.module.common.BGFileFilter;
import seltevo.billing.module.common.BGToggleButton;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.print.HtmlPrinter;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.BGSwingUtilites;

/**
 * Relies on ServicePanel for module, moduleDoc, rb_name, the contract and module ids, tryCall and
 * trySetData. Subclasses can add popup menu items through the two protected hooks and can hide the
 * VoIP filter rows with hideVoipPart.
 */
public class ServiceReportPanel extends ServicePanel
{
    /**
     * Destination code taken from a double-clicked row of the direction table. It is sent as the
     * dest attribute while non-null and is cleared at the start of every button panel action, so
     * page or unit reloads keep it but Do, Print, Save and Email drop it.
     */
    private String dest;
    /**
     * Byte multiplier chosen with the unit toggles (1, 1024, 1048576 or 1073741824, each a power
     * of two that fits in an int), sent as the unit attribute. It starts at 1 to match the byte
     * button, which is selected at start.
     */
    private int unit = 1;
    // display mode
    protected int show_mode = 0;
    /**
     * Possible values of show_mode. getRequest sets show_mode from the selected toggle button and
     * setDocument uses it to pick which table to fill; if no toggle is selected, show_mode keeps
     * its previous value.
     */
    protected final int SESSION_SHOW_MODE = 0;
    protected final int BALANCE_SHOW_MODE = 1;
    protected final int DIR_SHOW_MODE     = 2;
    /**
     * Its action event refreshes only the login list, not the report. getRequest and getLoginList
     * read its date strings and period, and showRadiusLog reads its begin date.
     */
    protected BGControlPanelMonthAndDays periodPanel = new BGControlPanelMonthAndDays();
    // view selection toggles
    private BGToggleButton amountToggleButton = new BGToggleButton();
    private BGToggleButton sessionToggleButton = new BGToggleButton();
    private BGToggleButton dirToggleButton = new BGToggleButton();
    /**
     * Sort order for the direction view; the object of the selected item is sent as the order
     * attribute, but only in DIR_SHOW_MODE.
     */
    private BGComboBox<ComboBoxItem> dirFilter = new BGComboBox();
    /**
     * Holds the sort selector. The direction toggle shows it and the session and amount toggles
     * hide it, so it is visible only while the direction view is chosen.
     */
    private JPanel dirFilterPanel = new JPanel(new GridBagLayout());
    /**
     * Holds the session, amount and direction toggles, so at most one of them is selected at a
     * time.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();
    private ButtonGroup voiceIpFilterGroup = new ButtonGroup();
    /**
     * Switches between the cards "sessions", "amounts" and "dirs"; getRequest shows the card that
     * matches the mode it derives.
     */
    private CardLayout reportCardLayout = new CardLayout();
    private JLabel timeSumLabel = new JLabel();
    /**
     * Its label text is replaced by setDocument when the server sends a non-empty traffics_title,
     * and the field beside it then shows the traffic totals instead of the rounded time.
     */
    private JLabel roundTimeSumLabel = new JLabel();
    private BGTextField timeSum = new BGTextField();
    private BGTextField roundTimeSum = new BGTextField();
    private BGTextField moneySum = new BGTextField();
    private BGTextField sessionsCount = new BGTextField();
    private BGTextField mask = new BGTextField();
    protected BGTable sessionTable = new BGTable();
    private BGTable accountTable = new BGTable();
    private BGTable dirTable = new BGTable();
    /**
     * Built in createTopPanel and hidden together with voipFilterPanel by hideVoipPart.
     */
    private JPanel voipPanel = null;
    // login list
    protected DefaultListModel<BGUListItem> loginModel = new DefaultListModel<>();
    protected JList<BGUListItem> login = new JList<>(loginModel);
    private JPanel voipFilterPanel = null;
    private JPanel cardPanel = null;
    private JPanel sumPanel = null;
    private JCheckBox nofreeCheckBox = new JCheckBox();
    private JCheckBox noZeroTimeCheckBox = new JCheckBox();
    private JRadioButton allRadioBut = new JRadioButton();
    private JRadioButton outgoingRadioBut = new JRadioButton();
    private JRadioButton incomingRadioBut = new JRadioButton();
    /**
     * Sits in the same grid cell as sumPanel; the component listener in createRigthPanel shows one
     * of the two and hides the other.
     */
    private RadiusLogViewer radiusLog = new RadiusLogViewer();
    /**
     * createTopPanel replaces this instance with the one from createPagePanel, which carries the
     * reload listener. All later paging reads and setPageInfo calls use that replacement.
     */
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    private JPanel unitPanel = null;
    
    /**
     * Set once the amount and session tables have their headers and traffic columns, so setColumns
     * runs at most once per table. A later response with a different traffics_title does not
     * change the columns.
     */
    boolean AccountSetColumn = false;
    boolean SessionSetColumn = false;
    
    /**
     * Any exception from building the layout is shown in an error dialog instead of being thrown
     * to the caller.
     */
    public ServiceReportPanel()
    {
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }
    
    /**
     * Creates the page navigator, keys its stored settings by this class name and reloads the
     * report on page changes.
     */
    private BGControlPanelPages createPagePanel() {
        BGControlPanelPages pagePanel = new BGControlPanelPages();
        pagePanel.init();
        pagePanel.setKey(getClass().getName());

        // reload data when the page changes
        pagePanel.addPropertyChangeListener((evt) -> {
            String propertyName = evt.getPropertyName();
            // Any property whose name starts with "to" triggers a reload. Other property changes,
            // and events with a null name, are ignored.
            if (propertyName != null && propertyName.startsWith("to")) {
                trySetData();
            }
        });

        return pagePanel;
    }
    
    /**
     * Places the left column (units, period, buttons, logins) at its preferred width and gives all
     * extra width to the right report area.
     */
    private void jbInit() throws Exception {
        setLayout(new GridBagLayout());

        add(createLeftPanel(), new GridBagConstraints(0, 0, 1, 1, 0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        add(createRigthPanel(), new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }    
    
    /**
     * Builds four mutually exclusive unit toggles. Each button's action command carries its
     * multiplier, and setUnit parses that multiplier into unit.
     */
    private JPanel createUnitPanel()
    {
        JToggleButton byteButton           = new JToggleButton();
        JToggleButton kilobyteButton       = new JToggleButton();
        JToggleButton megabyteButton       = new JToggleButton();
        JToggleButton gigabyteButton       = new JToggleButton();
        
        Insets insets = new Insets(0, 14, 0, 14);
        byteButton.setMargin(insets);
        kilobyteButton.setMargin(insets);
        megabyteButton.setMargin(insets);
        gigabyteButton.setMargin(insets);

        byteButton.setActionCommand("1");
        byteButton.setText("\u0431\u0430\u0439\u0442");
        // Preselected so the UI agrees with the initial unit value of 1.
        byteButton.setSelected(true);
        byteButton.addActionListener(e->unitButton_actionPerformed(e));

        kilobyteButton.setActionCommand("1024");
        kilobyteButton.setText("\u041a\u0431");
        kilobyteButton.addActionListener(e -> unitButton_actionPerformed(e));

        megabyteButton.setActionCommand("1048576");
        megabyteButton.setText("\u041c\u0431");
        megabyteButton.addActionListener(e -> unitButton_actionPerformed(e));

        gigabyteButton.setActionCommand("1073741824");
        gigabyteButton.setText("\u0413\u0431");
        gigabyteButton.addActionListener(e -> unitButton_actionPerformed(e));

        // Grouping keeps exactly one unit button selected once the user has chosen one.
        ButtonGroup unitButtonGroup = new ButtonGroup();
        unitButtonGroup.add(byteButton);
        unitButtonGroup.add(kilobyteButton);
        unitButtonGroup.add(megabyteButton);
        unitButtonGroup.add(gigabyteButton);

        JPanel unitPanel = new JPanel(new GridBagLayout());
        BGSwingUtilites.wrapBorder(unitPanel, " \u0415\u0434. \u0438\u0437\u043c\u0435\u0440\u0435\u043d\u0438\u044f ");
        unitPanel.add(byteButton, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        unitPanel.add(kilobyteButton, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        unitPanel.add(megabyteButton, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        unitPanel.add(gigabyteButton, new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        
        return unitPanel;
    }    
    
    /**
     * Builds the filter row: call direction radio buttons, the non-free and non-zero-time
     * checkboxes, and the sort selector used by the direction view.
     */
    private JPanel createVoiceIpFilterPanel()
    {
        voiceIpFilterGroup.add(allRadioBut);
        voiceIpFilterGroup.add(incomingRadioBut);
        voiceIpFilterGroup.add(outgoingRadioBut);

        nofreeCheckBox.setToolTipText("\u0422\u043e\u043b\u044c\u043a\u043e \u0437\u0432\u043e\u043d\u043a\u0438 \u0441 \u043d\u0435\u043d\u0443\u043b\u0435\u0432\u043e\u0439 \u0446\u0435\u043d\u043e\u0439");
        nofreeCheckBox.setText("\u0422\u043e\u043b\u044c\u043a\u043e \u043f\u043b\u0430\u0442\u043d\u044b\u0435");
        noZeroTimeCheckBox.setToolTipText("\u0422\u043e\u043b\u044c\u043a\u043e \u0437\u0432\u043e\u043d\u043a\u0438 \u0432 \u043d\u0435\u043d\u0443\u043b\u0435\u0432\u043e\u0439 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c\u044e \u0440\u0430\u0437\u0433\u043e\u0432\u043e\u0440\u0430");
        noZeroTimeCheckBox.setText("\u043d\u0435 0");
        // With this button selected, getRequest sends no direct attribute at all.
        allRadioBut.setSelected(true);
        allRadioBut.setText("\u0412\u0441\u0435");
        outgoingRadioBut.setText("\u0418\u0441\u0445\u043e\u0434\u044f\u0449\u0438\u0435");
        incomingRadioBut.setText("\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435");

        // The first value of each item is the key sent as order; the second value is the text
        // shown in the combo box.
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement(new ComboBoxItem("", "\u0411\u0435\u0437 \u0441\u043e\u0440\u0442\u0438\u0440\u043e\u0432\u043a\u0438"));
        model.addElement(new ComboBoxItem("name", "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u044e"));
        model.addElement(new ComboBoxItem("count", "\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u0443"));
        model.addElement(new ComboBoxItem("time", "\u0412\u0440\u0435\u043c\u0435\u043d\u0438"));
        model.addElement(new ComboBoxItem("sum", "\u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u0438"));
        dirFilter.setModel(model);

        dirFilterPanel.add(new JLabel("\u0421\u043e\u0440\u0442\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043f\u043e "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        dirFilterPanel.add(dirFilter, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Starts hidden because the session view is the default.
        dirFilterPanel.setVisible(false);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setMinimumSize(new Dimension(200, 25));
        panel.setPreferredSize(new Dimension(200, 25));
        panel.add(allRadioBut, new GridBagConstraints(0, 0, 1, 1, 0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(incomingRadioBut, new GridBagConstraints(1, 0, 1, 1, 0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        panel.add(outgoingRadioBut, new GridBagConstraints(2, 0, 1, 1, 0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        panel.add(nofreeCheckBox, new GridBagConstraints(3, 0, 1, 1, 0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        panel.add(noZeroTimeCheckBox, new GridBagConstraints(4, 0, 1, 1, 0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        panel.add(dirFilterPanel, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
        // This strut carries the only horizontal weight in the row, so it takes up the spare width
        // and keeps the controls packed to the left.
        panel.add(Box.createHorizontalStrut(8), new GridBagConstraints(6, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }    
    
    /**
     * Builds the row with the number mask field and the direction view toggle. The toggle is added
     * to the shared buttonGroup here, not in createTopPanel with the other two.
     */
    private JPanel createVoiceIpPanel()
    {
        mask.setColumns(10);
        mask.setHorizontalAlignment(SwingConstants.CENTER);

        dirToggleButton.setMargin(new Insets(2, 2, 2, 2));
        dirToggleButton.setText("\u041d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f");
        buttonGroup.add(dirToggleButton);
        // Choosing the direction view only reveals the sort selector; the report is reloaded only
        // when the Do button, paging or unit buttons trigger it.
        dirToggleButton.addActionListener(e -> dirFilterPanel.setVisible(true));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("\u041c\u0430\u0441\u043a\u0430 \u043f\u043e \u043d\u043e\u043c\u0435\u0440\u0443: "), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
        panel.add(mask, new GridBagConstraints(3, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        panel.add(dirToggleButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        return panel;
    }    
    
    /**
     * Builds the read-only totals block: session count and money sum in the left pair of columns,
     * time and rounded time (or traffic totals) in the right pair.
     */
    private JPanel createSummPanel()
    {
        Font font = new Font("Dialog", Font.PLAIN, 14);

        JPanel sumPanel = new JPanel(new GridBagLayout());
        timeSumLabel.setText("\u0412\u0440\u0435\u043c\u044f [\u0441\u0435\u043a.]:");
        roundTimeSumLabel.setText("\u0412\u0440\u0435\u043c\u044f \u043e\u043a\u0440.[\u0441\u0435\u043a.][\u043c\u0438\u043d.]:");

        sessionsCount.setFont(font);
        moneySum.setFont(font);
        timeSum.setFont(font);
        roundTimeSum.setFont(font);

        sessionsCount.setColumns(8);
        // Only sessionsCount gets a fixed column width; the time fields stretch because column 3
        // has all the horizontal weight.
        sessionsCount.setEditable(false);
        moneySum.setEditable(false);
        timeSum.setEditable(false);
        roundTimeSum.setEditable(false);

        sumPanel.add(new JLabel("\u0421\u0435\u0441\u0441\u0438\u0439:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        sumPanel.add(new JLabel("\u0421\u0443\u043c\u043c\u0430:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        sumPanel.add(sessionsCount, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        sumPanel.add(moneySum, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        sumPanel.add(timeSumLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 30, 0, 0), 0, 0));
        sumPanel.add(roundTimeSumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 30, 0, 0), 0, 0));
        sumPanel.add(timeSum, new GridBagConstraints(3, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        sumPanel.add(roundTimeSum, new GridBagConstraints(3, 1, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        return sumPanel;
    }    
    
    /**
     * The direction table takes its header from the module document under the key login_dir.
     */
    private JPanel createDirPanel() {
        dirTable.setHeader(rb_name, moduleDoc, "login_dir");
        // Double-clicking a direction row switches to the session view, filtered to that
        // direction's dest_code.
        BGSwingUtilites.handleLDMouseClicked(dirTable, e -> showSessionsForDest());
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JScrollPane(dirTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        return panel;
    }    
    
    private JPanel createAmountPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JScrollPane(accountTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        return panel;
    }    
    
    /**
     * Adds a RADIUS log item to the session table popup, and a double-click handler, both of which
     * open the log for the selected session row.
     */
    private JPanel getSesionPanel() {
        JMenuItem radiusLogItem = new JMenuItem("RADIUS \u043b\u043e\u0433");
        radiusLogItem.addActionListener(e -> showRadiusLog());
        sessionTable.getPopupMenu().add( radiusLogItem );

        // The hook runs after the RADIUS item has been added, so items added by an override appear
        // below it.
        addRcMenuItems(sessionTable.getPopupMenu());

        BGSwingUtilites.handleLDMouseClicked(sessionTable, e -> showRadiusLog());

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JScrollPane(sessionTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        return panel;
    }    
    
    /**
     * Stacks four rows: the toggles and paging row, the filter row, the report cards, and the
     * shared cell holding the totals or the RADIUS log.
     */
    private JPanel createRigthPanel() {
        JPanel topPanel = createTopPanel();
        sumPanel = createSummPanel();
        voipFilterPanel = createVoiceIpFilterPanel();
        cardPanel = createCardPanel();

        // Starts hidden so the totals show first. When showRadiusLog makes the log visible, the
        // listener below hides the totals.
        radiusLog.setVisible(false);
        // Swaps sumPanel and radiusLog whenever the log is shown or hidden, because both occupy
        // grid row 3.
        radiusLog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                sumPanel.setVisible(true);
            }

            @Override
            public void componentShown(ComponentEvent e) {
                sumPanel.setVisible(false);
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" \u041b\u043e\u0433\u0438 "));

        panel.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
        panel.add(voipFilterPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        panel.add(cardPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(sumPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // Placed in the same cell as sumPanel; only the visibility handling above keeps the two
        // from overlapping.
        panel.add(radiusLog, new GridBagConstraints(0, 3, 2, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

        return panel;
    }    
    
    /**
     * Builds the row with the session and amount toggles, the mask and direction panel, a glue
     * spacer and the page navigator.
     */
    private JPanel createTopPanel() {
        amountToggleButton.setMargin(new Insets(2, 2, 2, 2));
        amountToggleButton.setText("\u041d\u0430\u0440\u0430\u0431\u043e\u0442\u043a\u0430");
        amountToggleButton.addActionListener(e -> dirFilterPanel.setVisible(false));

        sessionToggleButton.setMargin(new Insets(2, 2, 2, 2));
        // Session mode is the default, so the first report requested is LoginSessions.
        sessionToggleButton.setSelected(true);
        sessionToggleButton.setText("\u0421\u0435\u0441\u0441\u0438\u0438");
        sessionToggleButton.addActionListener(e -> dirFilterPanel.setVisible(false));

        buttonGroup.add(amountToggleButton);
        buttonGroup.add(sessionToggleButton);

        // The field is reassigned here, so this must run before any reload reads pagePanel's index
        // or size.
        pagePanel = createPagePanel();
        voipPanel = createVoiceIpPanel();

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(null);
        panel.add(amountToggleButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        // The session toggle is in column 0, so it appears to the left of the amount toggle, which
        // is in column 1.
        panel.add(sessionToggleButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JPanel result = new JPanel(new GridBagLayout());
        result.add(panel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        result.add(Box.createGlue(), new GridBagConstraints(3, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        result.add(pagePanel, new GridBagConstraints(5, 0, 1, 2, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));
        result.add(voipPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        return result;
    }    
    
    /**
     * The card names must match the strings that getRequest passes to reportCardLayout.show.
     */
    private JPanel createCardPanel() {
        JPanel panel = new JPanel(reportCardLayout);

        panel.add(getSesionPanel(), "sessions");
        panel.add(createAmountPanel(), "amounts");
        panel.add(createDirPanel(), "dirs");

        return panel;
    }    
    
    private JPanel createLeftPanel() {
        // Changing the period rebuilds the login list for the new dates but does not reload the
        // report itself.
        periodPanel.addActionListener(e -> getLoginList());
        periodPanel.setBorder(new BGTitleBorder(" \u041f\u0435\u0440\u0438\u043e\u0434 "));
        unitPanel = createUnitPanel();

        // Button actions are sent to bGControlPanel_actionPerformed, which compares each action
        // command with the commands of these button constants.
        BGButtonPanel bGControlPanel = new BGButtonPanel(BGButtonPanel.PRINT_M, BGButtonPanel.SAVE_M, BGButtonPanel.EMAIL_M, BGButtonPanel.GLUE, BGButtonPanel.DO_M);
        bGControlPanel.addActionListener(e -> bGControlPanel_actionPerformed(e));

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(createLoginPanel(), new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(bGControlPanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
        panel.add(periodPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(unitPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Builds the multi-select login list. Its selection is saved into selected, and a right mouse
     * press opens a popup menu filled by addLoginsMenuItems.
     */
    private JPanel createLoginPanel() {
        login.setSelectionForeground(Color.black);
        login.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        JPopupMenu loginMenu = new JPopupMenu();
        addLoginsMenuItems(loginMenu);
        // Each selection change rewrites selected, except while getLoginList has updating set.
        login.addListSelectionListener(e -> readLoginList());

        login.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if ( SwingUtilities.isRightMouseButton(e) )
                {
                    loginMenu.show(login, e.getX(), e.getY());
                }
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" \u041b\u043e\u0433\u0438\u043d "));
        panel.add(new JScrollPane(login), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        return panel;
    }
    
    /**
     * Adds extra items to the session table popup menu.
     * @param menu the popup menu to extend
     */
    protected void addRcMenuItems(JPopupMenu menu)
    {
    }
    
    /**
     * Adds extra items to the login list popup menu.
     * @param menu the popup menu to extend
     */
    protected void addLoginsMenuItems(JPopupMenu menu)
    {
    }
    
    /**
     * After the base initialisation, the RADIUS log viewer is initialised with the inherited
     * module and the same module id.
     */
    @Override
    public void init(int cid, int mid)
    {
        super.init(cid, mid);
        radiusLog.init(module, mid);
    }
    
    /**
     * Restores the saved login selection in the list.
     */
    private void checkLoginList()
    {
        // Finds the index of every list item whose id string appears among the ids that
        // Utils.toList produces from selected. For example, selected "3,8" over items with ids 1,
        // 3, 8 gives the indices {1, 2}.
        List<Integer> items = new ArrayList<>();
        List<String> selectedItems = Utils.toList(selected);

        int size = login.getModel().getSize();
        for(int i = 0; i < size; i++)
        {
            BGUListItem item = login.getModel().getElementAt(i);
            if ( selectedItems.contains(item.getIdStr()) )
            {
                items.add(i);
            }
        }

        int[] indices = new int[items.size()];
        for(int i = 0; i < indices.length; i++)
        {
            indices[i] = items.get(i).intValue();
        }

        // The selection events fired here are ignored by readLoginList because getLoginList keeps
        // updating true around this call.
        login.setSelectedIndices(indices);
    }

    /**
     * True while getLoginList rebuilds the list and restores the selection, so that readLoginList
     * does not overwrite selected with intermediate states.
     */
    boolean updating = false;
    /**
     * Comma-separated ids of the logins the user last selected. Both readLoginList and
     * checkLoginList use it.
     */
    private String selected = new String();
    
    // Stores the selected login ids as a comma-separated string
    private void readLoginList() {
        // Skipping updates during a rebuild keeps the ids chosen before the reload, so
        // checkLoginList can restore them.
        if ( updating )
        {
            return;
        }

        selected = "";

        for ( BGUListItem item : login.getSelectedValuesList() )
        {
            // A comma goes before every id except the first; for example, selecting ids 3 and 8
            // gives "3,8".
            if ( !selected.isEmpty() )
            {
                selected += ",";
            }

        selected += item.getIdStr();
        }
    }
    
    // Load the login list for the selected period
    private void getLoginList()
    {
        // Requests the logins for the current contract and module, limited to the period's start
        // and end date strings.
        Request request = new Request().setAction("GetLogins").setModule(module).setModuleId(getModuleId()).setContractId(getContractId())
            .setAttribute("datefrom", periodPanel.getDateString1()).setAttribute("dateto", periodPanel.getDateString2());
        Document doc = TransferManager.getDocument(request);

        // The flag must be set before the list is rebuilt and cleared only after the saved
        // selection has been restored.
        updating = true;
        tryCall(() -> ClientUtils.buildList(login, loginModel, XMLUtils.selectElement(doc, "//logins")));
        checkLoginList();
        updating = false;
    }
    
    // Load data
    @Override
    public void setData() throws Exception {
        // Requests the report as XML, fills the view from the response, then refreshes the login
        // list for the current period.
        Request request = getRequest().setAttribute("contentType", "xml");
        Document doc = TransferManager.getDocument(request);

        setDocument(doc);
        getLoginList();
    }
    
    // Build the report request
    private Request getRequest() {
        // Besides building the request, this step sets show_mode and switches the visible card.
        // The toggles are checked in the order amount, session, direction.
        if ( amountToggleButton.isSelected() )
        {
            show_mode = BALANCE_SHOW_MODE;
            reportCardLayout.show(cardPanel, "amounts");
        }
        else if ( sessionToggleButton.isSelected() )
        {
            show_mode = SESSION_SHOW_MODE;
            reportCardLayout.show(cardPanel, "sessions");
        }
        else if ( dirToggleButton.isSelected() )
        {
            show_mode = DIR_SHOW_MODE;
            reportCardLayout.show(cardPanel, "dirs");
        }

        Request request = new Request();
        request.setModule(module);
        String action = null;

        // Maps the mode to a server action. The session, balance and direction modes use
        // LoginSessions, LoginsAmount and LoginDirect respectively.
        switch (show_mode) {
            case SESSION_SHOW_MODE:
                action = "LoginSessions";
                break;
            case BALANCE_SHOW_MODE:
                action = "LoginsAmount";
                break;
            case DIR_SHOW_MODE:
                action = "LoginDirect";
                break;
        }

        request.setAction(action);
        request.setModuleId(getModuleId());
        request.setContractId(getContractId());
        // Paging values come from the pagePanel instance created in createTopPanel.
        request.setPageIndex(pagePanel.getPageIndex());
        request.setPageSize(pagePanel.getPageSize());
        request.setPeriod(periodPanel.getPeriod());

        if (dest != null) {
            request.setAttribute("dest", dest);
        }

        // Incoming calls are sent as direct=2 and outgoing calls as direct=1; when "all" is
        // selected the attribute is omitted.
        if (incomingRadioBut.isSelected()) {
            request.setAttribute("direct", "2");
        } else if (outgoingRadioBut.isSelected()) {
            request.setAttribute("direct", "1");
        }

        if ( nofreeCheckBox.isSelected() )
        {
            request.setAttribute("nofree", "1");
        }

        if ( noZeroTimeCheckBox.isSelected() )
        {
            request.setAttribute("noZeroTime", "1");
        }

        // The mask is always sent, trimmed of surrounding whitespace.
        request.setAttribute("mask", mask.getText().trim());

        // Selected login ids are joined with commas: each id is followed by a comma, and the last
        // comma is then removed. For example, ids 5 and 7 become "5,7," and then "5,7".
        if (!login.isSelectionEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (BGUListItem item : login.getSelectedValuesList()) {
                sb.append(item.getIdStr());
                sb.append(",");
            }
            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            request.setAttribute("id", sb.toString());
        }

        request.setAttribute("unit", unit);

        // The sort order is added only for the direction view.
        if ( show_mode == DIR_SHOW_MODE )
        {
            request.setAttribute("order", dirFilter.getSelectedItem().getObject().toString());
        }

        return request;
    }
    
    // Fill the tables and totals from the XML document
    @Override
    public void setDocument(Document doc) throws Exception {
        // Without a table element the response is ignored, and the tables and totals keep their
        // previous contents.
        Element tableElement = XMLUtils.selectElement(doc, "//table");
        if (tableElement == null) {
            return;
        }

        // The data element carries the totals attributes; when it is missing, the totals and the
        // page info are left unchanged.
        Element data = XMLUtils.selectElement(doc, "//table/data");
        String trafficsTitle = null;
        if (data != null) {
            timeSum.setText(data.getAttribute("time_amount"));
            roundTimeSum.setText(data.getAttribute("round_time_amount"));
            moneySum.setText(data.getAttribute("money_amount"));
            sessionsCount.setText(data.getAttribute("count_amount"));
            trafficsTitle = data.getAttribute("traffics_title");
            // A non-empty traffics_title puts that title into the label and replaces the rounded
            // time with the traffics total.
            if ( trafficsTitle != null && trafficsTitle.length() > 0 )
            {
                roundTimeSumLabel.setText("\u0422\u0440\u0430\u0444\u0438\u043a\u0438 ("+trafficsTitle+"):");
                roundTimeSum.setText(data.getAttribute("traffics"));
            }
            // Page info is updated only when a data element is present.
            pagePanel.setPageInfo(tableElement);
        }
        
        // Only a response whose status check passes fills a table, and only the table that matches
        // the current show_mode.
        if ( ClientUtils.checkStatus(doc) && show_mode == SESSION_SHOW_MODE )
        {
            setSessionColumns(trafficsTitle);
            updateTable(sessionTable, tableElement, "traffics");
        }
        else if ( ClientUtils.checkStatus(doc) && show_mode == BALANCE_SHOW_MODE )
        {
            setAccountColumns(trafficsTitle);            
            // Amount rows carry their traffic string in f4, whereas session rows carry it in
            // traffics.
            updateTable(accountTable, tableElement, "f4");
        }
        else if ( ClientUtils.checkStatus(doc) && show_mode == DIR_SHOW_MODE )
        {
            // The direction table is filled directly from the table node, without splitting
            // traffic values.
            dirTable.updateData(XMLUtils.selectNode(doc, "//table"));
        }
    }
    
  /**
   * Sets the session table's columns on the first successful load only, using the traffic title
   * from that response.
   */
  private void setSessionColumns(String trafficsTitle){
    if (!SessionSetColumn) {
      setColumns(sessionTable, "login_session", trafficsTitle);
          SessionSetColumn=true;
    }    
  }
  private void setAccountColumns(String trafficsTitle){
      if (!AccountSetColumn){
        setColumns(accountTable, "login_account", trafficsTitle);
        AccountSetColumn=true;
      }
  }

  /**
   * Loads the header for table_id. If the traffic title is non-empty, it then adds one column per
   * slash-separated part, named traf0, traf1 and so on; otherwise it fits the column widths to the
   * table width.
   */
  private void setColumns(BGTable table, String table_id, String trafficsTitle ){
    table.setHeader(rb_name, moduleDoc, table_id);
    if ( !Utils.isEmptyString(trafficsTitle) ) {
      // For example, the title "in/out" adds the columns traf0 headed "in" and traf1 headed "out".
      String[] trafficsTitles = trafficsTitle.split("/");
      int w[] = new int[] { 50, 50, -1 };

      for (int j=0; j<trafficsTitles.length; j++ )
          table.addColumn("traf"+j, trafficsTitles[j], w, false);
    }
    else{
      table.columnWidthsByTableWidth();
    }
      
  }
  
  /**
   * Clears the table, then adds each row element after expanding its slash-separated traffic
   * attribute into trafN attributes that match the columns added by setColumns.
   */
  private void updateTable(BGTable table, Element tableElement, String trafficAttribute){
    table.removeRows();
    NodeList rows=tableElement.getElementsByTagName("row");
    for (int i=0; i<rows.getLength(); i++) {
        Element row=(Element)rows.item(i);
        String traffics = row.getAttribute(trafficAttribute);
        // For example, "100/ 250" becomes traf0=100 and traf1=250. Each part is trimmed, and a
        // part that does not parse falls back to BigDecimal.ZERO.
        String[] traf = traffics.split("/");
        for (int j=0; j<traf.length; j++) {
            BigDecimal traffic = Utils.parseBigDecimal(traf[j].trim(), BigDecimal.ZERO);
            row.setAttribute("traf"+j, String.valueOf(traffic));
        }
        // The row element itself is modified in place before it is added, so the trafN attributes
        // stay in the parsed document.
        table.addRow(row);
    }    
  }

    // Build the request and fetch the report as HTML
    private String getHtml() {
        // Reuses the current report request and asks for the full result as HTML instead of a
        // single page.
        Request request = getRequest();
        request.setAttribute("contentType", "html");
        request.setAttribute("show_all", "1");

        // Returned as it stands when the server call throws, so printing and saving still receive
        // an HTML string.
        String result = "<html>\u041e\u0442\u0447\u0435\u0442 \u043d\u0435 \u043f\u0440\u0438\u0448\u0435\u043b \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430</html>";
        try {
            result = TransferManager.getString(request);
        }
        catch (Exception e) {
        }

        return result;
    }
    
    /**
     * Handles the left button panel. Print and the HTML branch of Save both use getHtml, Email and
     * the CSV branch of Save send their own request variants, and Do resets paging and reloads.
     */
    private void bGControlPanel_actionPerformed(ActionEvent e) {
        // Every button action drops the destination filter set from the direction table.
        dest = null;
        String actionCommand = e.getActionCommand();
        if (BGButtonPanel.PRINT_M.getActionCommand().equals(actionCommand)) {
            new HtmlPrinter(getHtml(), 800, 300);
        }
        else if (BGButtonPanel.EMAIL_M.getActionCommand().equals(actionCommand)) {
            String email = JOptionPane.showInputDialog(JOptionPane.getRootFrame(), "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 EMail", "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043e\u0442\u0447\u0435\u0442\u0430", JOptionPane.QUESTION_MESSAGE);

            // showInputDialog returns null when the dialog is cancelled, and then nothing is sent.
            if ( email != null )
            {
                Request request = getRequest();
                request.setAttribute("email", email);
                request.setAttribute("show_all", "1");
                request.setAttribute("contentType", "html");

                if ( ClientUtils.checkStatus(TransferManager.getDocument(request)) )
                {
                    ClientUtils.showMessageDialog("\u041e\u0442\u0447\u0435\u0442 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d");
                }
            }
        }
        else if (BGButtonPanel.SAVE_M.getActionCommand().equals(actionCommand)) {
            BGFileChooser fc = new BGFileChooser(this);
            // The chooser's default filters are removed, so only the HTML and CSV filters are
            // offered.
            FileFilter[] ff = fc.getChoosableFileFilters();

            if ( ff != null )
            {
                for(int i = 0; i < ff.length; i++)
                {
                    fc.removeChoosableFileFilter(ff[i]);
                }
            }

            BGFileFilter htmlFilter = new BGFileFilter("html|htm", "HTML File");
            BGFileFilter csvFilter = new BGFileFilter("csv", "CSV File");
            fc.addChoosableFileFilter(htmlFilter);
            fc.addChoosableFileFilter(csvFilter);

            int returnVal = fc.showSaveDialog(JOptionPane.getRootFrame());

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                try {
                    // The filter selected in the dialog decides the format; any choice other than
                    // the HTML filter is saved as CSV.
                    if (htmlFilter.equals(fc.getFileFilter())) {
                        ClientUtils.saveHtmlFile(getHtml(), fc.getSelectedFile());
                    }
                    else
                    {
                        String path = fc.getSelectedFile().getAbsolutePath();
                        // Appends .csv unless the path ends in .csv or .CSV; for example, "report"
                        // becomes "report.csv".
                        if ( !(path.endsWith(".csv") || path.endsWith(".CSV")) )
                        {
                            path += ".csv";
                        }
                        FileOutputStream fos = new FileOutputStream(path);
                        Request request = getRequest();
                        request.setAttribute("contentType", "html");
                        request.setAttribute("output", "csv");
                        request.setAttribute("show_all", "1");
                        // The CSV body is streamed from the server straight into the file, without
                        // being held in memory as a string.
                        InputStream is = TransferManager.getInputStream(request);
                        Utils.flush(is, fos);
                        is.close();
                        fos.flush();
                        fos.close();
                    }
                }
                catch (Exception ex) {
                  ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }
      else if (BGButtonPanel.DO_M.getActionCommand().equals(actionCommand)) {
        // The page panel is re-initialised before loading, so Do starts the report from the
        // navigator's initial page settings.
        pagePanel.init();
        trySetData();
      }
    }
    
  /**
   * Hides both VoIP rows, the mask and direction row and the call filter row. It can be called
   * only after the constructor has built them.
   */
  protected void hideVoipPart() {
    voipPanel.setVisible(false);
    voipFilterPanel.setVisible(false);
  }

    // Show sessions for the selected direction
    private void showSessionsForDest()
    {
      // Does nothing when no row is selected. Otherwise it stores the row's dest_code and reloads
      // in session mode.
      int row = dirTable.getSelectedRow();
      if ( row >= 0 )
      {
        dest = dirTable.getRowId(row, "dest_code");
        // Selecting this toggle in the shared ButtonGroup deselects the direction toggle, so
        // getRequest then picks session mode and sends dest.
        sessionToggleButton.setSelected(true);
        trySetData();
      }
    }

    private void showRadiusLog()
    {
        // The log id comes from the log_id value of the selected session row.
        int id = Utils.parseInt(ClientUtils.getRowId(sessionTable, null, "log_id"));
        radiusLog.setId(id);
        // The viewer's date is midnight at the start of the report period's first day.
        radiusLog.setDate(TimeUtils.convertLocalDateTimeToCalendar(periodPanel.getBeginDate().atStartOfDay()));
        radiusLog.showLog();
        // Showing the viewer fires componentShown, which hides the totals panel that shares its
        // grid cell.
        radiusLog.setVisible(true);
    }

    /**
     * Parses a multiplier from an action command and reloads the report.
     */
    private void setUnit(String value) {
        try {
            // A value that does not parse leaves unit unchanged, but the reload still happens.
            unit = Integer.parseInt(value);
        }
        catch (Exception e) {
        }
        trySetData();
    }

    private void unitButton_actionPerformed(ActionEvent e) {
        // The unit toggles send their multiplier strings as action commands, and setUnit parses
        // them.
        setUnit(e.getActionCommand());
        trySetData();
    }
}
