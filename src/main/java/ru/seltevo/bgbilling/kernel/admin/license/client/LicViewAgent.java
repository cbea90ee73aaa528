/*
 * A Swing tab that lists the license records kept by the license service and shows the items of
 * the chosen license beside that list. Both tables are filled on construction through setData,
 * which also tries to initialise the service and shows an error panel if that fails. The popup
 * menu on the left table, and double-clicks on it, read the selected LicenseDataDTO and call the
 * service. After each successful action, loadLicenseList rebuilds the list and restores a
 * selection. The right table uses custom renderers that turn red when a date has passed or a usage
 * count exceeds its limit.
 */
package ru.seltevo.bgbilling.kernel.admin.license.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseDataDTO;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseItemData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.Storage;
import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Admin agent for viewing license.
 */
public final class LicViewAgent
    extends BGTabPanel
{
    public static final String TAB_ID = "licviewAgent";

    /**
     * Becomes true only after getLicenseService().init() succeeds, so a failed init is retried on
     * every later setData call.
     */
    private boolean init = false;

    /**
     * Built lazily by getPopupMenu and then reused for the life of the tab.
     */
    private JPopupMenu popupMenu = null;

    private ErrorPanel errorPanel = new ErrorPanel();
    /**
     * Item table shown on the right. LicDetailTable reads column identifiers from this field
     * directly to pick its renderers.
     */
    private DetailTableModel tableModel = new DetailTableModel(LicViewAgent.class.getName());
    private LicDetailTable table = new LicDetailTable(tableModel);
    private LocalListTableModel listTableModel = new LocalListTableModel();
    private BGUTable listTable = new BGUTable(listTableModel);

    private LicenseService licenseService = null;

    /**
     * Constructor.
     */
    public LicViewAgent()
    {
        super(TAB_ID, "Просмотр лицензий");
        try {
            // A layout failure is reported in a dialog but does not stop setData, so the tab can
            // still try to load data.
            jbInit();
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }

        setData();
    }

    /**
     * Initialize.
     */
    private void init()
    {
        // When init fails, the cause stays visible in the error panel until a later call succeeds
        // and hides the panel.
        if (!init) {
            try {
                getLicenseService().init();
                errorPanel.setVisible(false);
                init = true;
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
                errorPanel.setErrorText(ex.getMessage());
                errorPanel.setVisible(true);
            }
        }
    }

    /**
     * Create GUI
     */
    private void jbInit()
        throws Exception
    {
        // main panel
        setLayout(new GridBagLayout());
        // The list panel goes on the left and the detail panel on the right. The split pane fills
        // the whole tab through weights of 1.0 and BOTH fill.
        this.add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getListPanel(), getDetailPanel(), 1000),
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel getListPanel()
    {
        listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Every click, left or right, goes to listTableMouseClicked.
        BGSwingUtilites.handleMouseClicked(listTable, e -> listTableMouseClicked(e));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Доступные лицензии:"), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
        panel.add(new JScrollPane(listTable), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        // The error panel starts hidden. It takes no vertical weight, so the list above keeps any
        // extra height.
        panel.add(errorPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    private void listTableMouseClicked(MouseEvent event)
    {
        // A right click opens the menu only on a row that is already selected, so menu actions
        // always target the highlighted license. A right click elsewhere falls through to the
        // double-click check.
        if (getPopupMenu() != null && SwingUtilities.isRightMouseButton(event)
            && listTable.getSelectedRow() == listTable.rowAtPoint(event.getPoint())) {
            getPopupMenu().show(listTable, event.getX(), event.getY());
        } else if (event.getClickCount() == 2) {
            showLicenseDetail();
        }
    }

    /**
     * Return popup menu for licenses table
     *
     * @return popup menu
     */
    protected JPopupMenu getPopupMenu()
    {
        if (popupMenu == null) {

            // A single listener dispatches on the action command. These strings must match the
            // commands given to the LicMenuItem entries below, or the item does nothing.
            ActionListener menuActionListener = e -> {
                String actionCommand = e.getActionCommand();
                if ("showLicenseDetail".equals(actionCommand)) {
                    showLicenseDetail();
                } else if ("loadLicense".equals(actionCommand)) {
                    loadLicense();
                } else if ("deleteLicense".equals(actionCommand)) {
                    deleteLicense();
                } else if ("activateLicense".equals(actionCommand)) {
                    activateLicense();
                }
            };
            popupMenu = new JPopupMenu();
            popupMenu.add(new LicMenuItem("Установить и активировать лицензию", "activateLicense", menuActionListener));
            popupMenu.add(new LicMenuItem("Просмотр состава лицензии", "showLicenseDetail", menuActionListener));
            popupMenu.add(new LicMenuItem("Загрузить/перезагрузить лицензию", "loadLicense", menuActionListener));
            popupMenu.add(new LicMenuItem("Удалить лицензию из базы", "deleteLicense", menuActionListener));

        }
        return popupMenu;
    }

    private void activateLicense()
    {
        // Does nothing without a selection. On success the list is reloaded so the active flag
        // reflects the server. On failure the list is left as it was.
        LicenseDataDTO licenseData = listTableModel.getSelectedRow();
        if (licenseData == null) {
            return;
        }
        try {
            getLicenseService().licenseDataActivate(licenseData.getId());
            loadLicenseList();
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    private void deleteLicense()
    {
        // Same pattern as activateLicense: the selected record is deleted by id, then the list is
        // reloaded.
        LicenseDataDTO licenseData = listTableModel.getSelectedRow();
        if (licenseData == null) {
            return;
        }
        try {
            getLicenseService().licenseDataDelete(licenseData.getId());
            loadLicenseList();
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }

    }

    private void loadLicense()
    {
        // Asks the service to load the record with the selected id, then reloads the list to show
        // any change in its hash, count or date.
        LicenseDataDTO licenseData = listTableModel.getSelectedRow();
        if (licenseData == null) {
            return;
        }
        try {
            getLicenseService().licenseDataLoad(licenseData.getId());
            loadLicenseList();
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    private void showLicenseDetail()
    {
        LicenseDataDTO licenseDataDTO = listTableModel.getSelectedRow();
        if (licenseDataDTO == null) {
            return;
        }

        try {
            // A record with a non-positive id or the active flag is shown from currentLicenseList.
            // Any other record is read from its stored plain data.
            if (licenseDataDTO.getId() <= 0 || licenseDataDTO.isActive()) {
                tableModel.setData(getLicenseService().currentLicenseList());
            } else {
                LicenseData licenseData = getLicenseService().licenseDataGet(licenseDataDTO.getId());

                // When the record has no plain data, the detail table keeps whatever it showed
                // before.
                if (licenseData.getPlainData() != null) {
                    List<LicenseItemData> list = new ArrayList<>();
                    // The plain data must be a JSON array of objects with string fields name,
                    // count and date. A non-object element throws ClassCastException and a missing
                    // key throws JSONException, both reported by the catch below.
                    JSONArray licenseItems = new JSONArray(licenseData.getPlainData());
                    for (Object licenseItem : licenseItems) {
                        JSONObject licenseItemJson = (JSONObject) licenseItem;
                        // The stored count becomes "0:" followed by the count, giving
                        // CountCellRenderer a used:max pair. For example, count 5 becomes "0:5",
                        // shown as 0 of 5 at 0%.
                        list.add(LicenseItemData.builder()
                            .setTitle(licenseItemJson.getString("name"))
                            .setCount("0:" + licenseItemJson.getString("count"))
                            .setDate(licenseItemJson.getString("date"))
                            .build());
                    }
                    // Sorted by title so stored licenses list their items in name order. A null
                    // title would throw here.
                    Collections.sort(list, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()));
                    tableModel.setData(list);
                }
            }

            // The list is reloaded after each detail view, and the current selection is kept.
            loadLicenseList();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private JPanel getDetailPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Состав лицензии:"), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
        panel.add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        return panel;
    }

    /**
     * Set data
     */
    @Override
    public void setData()
    {
        init();

        try {
            // Even if init failed above, the current license and the list are still requested.
            // Each failure is shown separately.
            tableModel.setData(getLicenseService().currentLicenseList());
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        loadLicenseList();
    }


    private void loadLicenseList()
    {
        // The selection is read before the rows are replaced. Otherwise the reload would lose
        // track of which license the user had picked.
        LicenseDataDTO currentLicense = listTableModel.getSelectedRow();
        try {
            listTableModel.setData(getLicenseService().licenseDataList());
            if (currentLicense == null) {
                // With nothing selected before, the choice falls back in order: the first active
                // record, then the first record stored in FILE, then the first row. An empty list
                // leaves nothing selected.
                for (LicenseDataDTO licenseData : listTableModel.getRows()) {
                    if (licenseData.isActive()) {
                        currentLicense = licenseData;
                        break;
                    }
                }
            }
            if (currentLicense == null) {
                for (LicenseDataDTO licenseData : listTableModel.getRows()) {
                    // Assumes every row has a non-null storage. A null storage would throw
                    // NullPointerException, reported by the catch.
                    if (licenseData.getStorage().equals(Storage.FILE)) {
                        currentLicense = licenseData;
                        break;
                    }
                }
            }
            if (currentLicense == null) {
                if (listTableModel.getRowCount() > 0) {
                    currentLicense = listTableModel.getRows().get(0);
                }
            }
            if (currentLicense != null) {
                // The restored object may come from the old row list. setSelectedRows matches rows
                // by id rather than by identity, so an equal id in the new data still finds it.
                listTableModel.setSelectedRow(currentLicense);
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private LicenseService getLicenseService()
    {
        if (licenseService == null) {
            // The service port is fetched from the context on first use and cached. Any failure in
            // getContext or getPort surfaces from whichever caller came first.
            licenseService = getContext().getPort(LicenseService.class);
        }
        return licenseService;
    }

    class ErrorPanel
        extends JPanel
    {
        /**
         * A fixed configuration hint. setErrorText always keeps it and may append the server's
         * message below it.
         */
        private static final String errorText = "Ошибка при подключение к серверу лицензий, проверьте правильность установки параметров в конфигурации сервера (Меню -> Сервис -> Настройка -> Конфигурация):\n" +
            "license.server.url=https://license.vendor.example/license\n" +
            "license.contract.title=B7XXX-YY\n" +
            "license.contract.password=<пароль от ЛК>\n";

        private JTextArea errorMessage = new JTextArea(10, 50);

        /**
         * Constructor.
         */
        public ErrorPanel()
        {
            errorMessage.setEditable(false);
            errorMessage.setMargin(new Insets(5, 5, 5, 5));
            // White bold text on a light red background, wrapped at word boundaries, marks the
            // panel as an error.
            errorMessage.setFont(new Font("SansSerif", Font.BOLD, 12));
            errorMessage.setForeground(Color.WHITE);
            errorMessage.setBackground(new Color(0xFF8080));
            errorMessage.setLineWrap(true);
            errorMessage.setWrapStyleWord(true);
            errorMessage.setText(errorText);

            setLayout(new GridBagLayout());

            add(BGSwingUtilites.wrapScrollPane(errorMessage, 200, 200), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

            // Hidden until init fails. init makes it visible and hides it again after a successful
            // retry.
            setVisible(false);
        }

        void setErrorText(String message)
        {
            // A null message leaves only the fixed hint. Otherwise the text gets a new line with
            // "ERROR: " and the message.
            errorMessage.setText(errorText + (message != null ? "\n" + "ERROR: " + message : ""));
        }
    }

    class LocalListTableModel
        extends BGTableModel<LicenseDataDTO>
    {
        public LocalListTableModel()
        {
            super(LocalListTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            // The column identifiers (active, createDate, count, storage, hash) name the
            // properties that the base model reads from each LicenseDataDTO.
            addColumnId();
            addColumn("Активна", 80, 80, 80, "active", true);
            addColumn("Дата создания", 150, 150, 150, "createDate", true);
            addColumn("Компонентов", 100, 100, 100, "count", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Хранилище", 100, 100, 100, "storage", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Хэш", 150, 150, -1, "hash", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(LicenseDataDTO value, int columnIndex)
            throws Exception
        {
            String identifier = getIdentifier(columnIndex);
            // The storage column shows the storage's title rather than the enum value itself.
            // Every other column uses the base lookup by identifier.
            return "storage".equals(identifier) ? value.getStorage().getTitile() : super.getValue(value, columnIndex);
        }

        @Override
        public void setSelectedRows(List<LicenseDataDTO> selected)
        {
            ListSelectionModel selectionModel = table.getSelectionModel();
            selectionModel.clearSelection();
            // Marking the selection as adjusting lets listeners treat the clear and the additions
            // below as one change, finished by the setValueIsAdjusting(false) call at the end.
            selectionModel.setValueIsAdjusting(true);

            List<LicenseDataDTO> rows = getRows();
            int size = rows.size();
            for (int i = 0; i < size; i++) {
                int licenseId = rows.get(i).getId();
                // Rows are matched by id, so a DTO from an earlier load still selects its fresh
                // counterpart.
                if (selected.stream().anyMatch(a -> a.getId() == licenseId)) {
                    if (table.getRowSorter() != null) {
                        // With a row sorter installed, the model index is converted to a view
                        // index, because the selection model works in view order.
                        int row = table.getRowSorter().convertRowIndexToView(i);
                        selectionModel.addSelectionInterval(row, row);
                    } else {
                        selectionModel.addSelectionInterval(i, i);
                    }
                }
            }

            selectionModel.setValueIsAdjusting(false);
        }
    }

    class DetailTableModel
        extends BGTableModel<LicenseItemData>
    {
        public DetailTableModel(String name)
        {
            super(name, LicenseItemData.class);
        }

        @Override
        protected void initColumns()
        {
            // These identifiers must stay "title", "count" and "date", because LicDetailTable
            // chooses its renderers by these names.
            addColumn("Наименование модуля(плагина)", 150, 150, -1, "title");
            addColumn("Количество лицензий", 150, 150, -1, "count");
            addColumn("Действует до", 150, 150, 150, "date");
        }
    }

    class LicDetailTable
        extends BGUTable
    {
        DateCellRenderer dateCellRenderer = new DateCellRenderer();
        CountCellRenderer countCellRenderer = new CountCellRenderer();

        public LicDetailTable(TableModel model)
        {
            super(model);
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        @Override
        public TableCellRenderer getCellRenderer(int row, int column)
        {
            TableCellRenderer tableCellRenderer = null;
            // A renderer is chosen by the identifier of the given column. Date and count cells get
            // the shared custom renderers, and all others use the table default.
            if ("date".equals(tableModel.getIdentifier(column))) {
                tableCellRenderer = dateCellRenderer;
            } else if ("count".equals(tableModel.getIdentifier(column))) {
                tableCellRenderer = countCellRenderer;
            } else {
                tableCellRenderer = super.getCellRenderer(row, column);
            }
            return tableCellRenderer;
        }
    }

    class DateCellRenderer
        extends DefaultTableCellRenderer
    {
        /**
         * Dates are expected as day.month.year, for example "31.12.2030". A string that does not
         * parse is never marked expired.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        Color defaultBackgroundColor;
        Color defaultForegroundColor;

        public DateCellRenderer()
        {
            defaultBackgroundColor = UIManager.getColor("Table.background");
            defaultForegroundColor = UIManager.getColor("Table.foreground");
            setHorizontalAlignment(JLabel.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
        {
            boolean expired = false;
            if (value instanceof String) {
                try {
                    Date date = dateFormat.parse(value.toString());
                    // A parsed date is midnight at the start of that day, local time. So a license
                    // dated today is already shown as expired for the whole of today.
                    expired = date.getTime() < System.currentTimeMillis();
                } catch (Exception e) {
                }
            }
            // Both colours are set on every call, because one renderer instance paints every cell
            // and a red cell must not carry over to the next one.
            setBackground(expired ? Color.RED : defaultBackgroundColor);
            setForeground(expired ? Color.WHITE : defaultForegroundColor);

            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    class CountCellRenderer
        extends DefaultTableCellRenderer
    {
        Color defaultBackgroundColor;
        Color defaultForegroundColor;

        public CountCellRenderer()
        {
            defaultBackgroundColor = UIManager.getColor("Table.background");
            defaultForegroundColor = UIManager.getColor("Table.foreground");
            setHorizontalAlignment(JLabel.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
        {
            boolean expired = false;
            if (value instanceof String) {
                try {
                    // Expects "used:max". For example, "3:2" is shown as 3 of 2 at 150% and turns
                    // red. "1:0" shows the unlimited label at 0% and never turns red.
                    String[] values = value.toString().split(":");
                    int cur = Integer.parseInt(values[0]);
                    int max = Integer.parseInt(values[1]);
                    StringBuilder builder = new StringBuilder();
                    // The percentage is used/max times 100, rounded. For example, 1 of 3 gives
                    // 33.33, which rounds to 33.
                    builder.append(cur).append(" из ").append(max == 0 ? "неограничено" : String.valueOf(max))
                        .append(" (").append(max == 0 ? "0" : String.valueOf(Math.round((float) cur / (float) max * 100.0F)))
                        .append("%)");
                    value = builder.toString();
                    // A value without a colon or with non-numeric parts throws inside this try
                    // block. The raw string is then shown uncoloured.
                    expired = max == 0 ? false : cur > max;
                } catch (Exception e) {
                }
            }
            setBackground(expired ? Color.RED : defaultBackgroundColor);
            setForeground(expired ? Color.WHITE : defaultForegroundColor);

            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    class LicMenuItem
        extends JMenuItem
    {
        public LicMenuItem(String text, String actionCommand, ActionListener actionListener)
        {
            super(text);
            // The action command is the key matched by the listener built in getPopupMenu.
            setActionCommand(actionCommand);
            addActionListener(actionListener);
        }
    }
}
