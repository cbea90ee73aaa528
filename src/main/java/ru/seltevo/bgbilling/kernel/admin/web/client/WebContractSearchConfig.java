/*
 * Lets an administrator choose which contract search modules are used for access restore and for
 * payment. Refresh fetches the module list from the web service as JSON and sorts each module by
 * its "use.for.access.restore" and "use.for.payment" parameters into the two tab lists and the
 * available list. The arrow buttons set the flag that matches the open tab to "true" or "false",
 * save the module's params and refresh. Double-clicking a selected module opens a dialog that
 * toggles BOOLEAN parameters and saves all params. The selected tab index drives every step: 0
 * means access restore, 1 means payment.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.model.ParameterTableModel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.GuiTitlable;

public class WebContractSearchConfig extends BGUPanel {
    private WebMenuEditor webMenuEditor;

    /**
     * Its selected index picks both the flag that is read or written and the list that the edit
     * and remove actions use.
     */
    private JTabbedPane tabbedPane;

    /**
     * Holds the modules whose flag for the open tab is not "true"; it is rebuilt on every refresh.
     */
    private BGUList<ListItem> avaibleSearchModules;
    private BGUList<ListItem> restoreSearchModules;
    private BGUList<ListItem> paymentSearchModules;

    /**
     * Last array fetched by refresh; each ListItem wraps one of its objects by reference, so the
     * editors change these objects in place.
     */
    private JSONArray modules;

    public WebContractSearchConfig(WebMenuEditor webMenuEditor) {
        this.webMenuEditor = webMenuEditor;
    }

    @Override
    protected void jbInit() throws Exception {
        restoreSearchModules = new BGUList<>();
        restoreSearchModules.setCellRenderer(new SearchModuleCellRenderer());
        paymentSearchModules = new BGUList<>();
        paymentSearchModules.setCellRenderer(new SearchModuleCellRenderer());

        tabbedPane = new JTabbedPane();
        tabbedPane.add(getListPanel(restoreSearchModules), "Восстановление доступа");
        tabbedPane.add(getListPanel(paymentSearchModules), "Оплата");
        // Switching tabs reruns refresh, because which modules count as available depends on the
        // open tab.
        tabbedPane.addChangeListener(e -> performAction("refresh"));
        
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, tabbedPane, getAvaiblePanel(), 800L);

        setLayout(new GridBagLayout());
        add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    private JPanel getAvaiblePanel() {
        avaibleSearchModules = new BGUList<>();
        avaibleSearchModules.setCellRenderer(new SearchModuleCellRenderer());

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(getButtonPanel(), new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(25, 10, 0, 15), 0, 0));
        panel.add(new JLabel("Доступные поисковые модули"), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(new JScrollPane(avaibleSearchModules), new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
        return panel;
    }

    private JPanel getButtonPanel() {
        JButton addButton = new JButton("<<<");
        // "<<<" moves the modules selected in the available list into the open tab's list by
        // setting its flag to "true".
        addButton.addActionListener(a -> addDelSearchModule(avaibleSearchModules, "true"));
        JButton delButton = new JButton(">>>");
        // ">>>" takes the selection from the open tab's list and sets its flag to "false".
        delButton.addActionListener(a -> addDelSearchModule(tabbedPane.getSelectedIndex() == 0 ? restoreSearchModules : paymentSearchModules, "false"));
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(addButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(delButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 1.0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        return panel;
    }

    /**
     * Changes the params of each selected item in place, sets the value only on the key that
     * matches the open tab, and then sends that module's whole params array under its className,
     * so there is one service call per module. Example: on tab 1, a module whose "use.for.payment"
     * is "false" becomes "true" after "<<<", and the refresh at the end puts it in the payment
     * list.
     */
    private void addDelSearchModule(BGUList<ListItem> modules, String value) {
        int index = tabbedPane.getSelectedIndex();
        modules.getSelectedValuesList().forEach( item -> {
            JSONArray params = item.jsonObject.optJSONArray("params");
            params.forEach(param -> {
                JSONObject paramJson = (JSONObject) param;
                if (index == 0 && "use.for.access.restore".equals(paramJson.optString("key"))) {
                    paramJson.put("value", value);
                } else if (index == 1 && "use.for.payment".equals(paramJson.optString("key"))) {
                    paramJson.put("value", value);
                }
            });
            tryCall(() -> webMenuEditor.getWebService().updateContractSearchModuleParams(
                    item.jsonObject.getString("className"), item.jsonObject.optJSONArray("params")));
        });
        performAction("refresh");
    }

    private JPanel getListPanel(BGUList<ListItem> modules) {
        // A double-click on either tab list runs the edit action, which picks its list from the
        // tab index and not from this argument.
        BGSwingUtilites.handleLDMouseClicked(modules, e -> performAction("edit"));
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Выбранные поисковые модули"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(BGSwingUtilites.wrapScrollPane(modules, 400, 200), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));
        return panel;
    }

    @Override
    protected void initActions() {
        new BGActionRefresh( e -> {
            // Read once, so the whole pass sorts by the tab that was open when refresh started.
            int tabId = tabbedPane.getSelectedIndex();
            List<ListItem> avaibleData = new ArrayList<>();
            List<ListItem> restoreData = new ArrayList<>();
            List<ListItem> paymentData = new ArrayList<>();
            modules = webMenuEditor.getWebService().getContractSearchModuleList();
            modules.forEach( module -> {
                JSONObject json = (JSONObject) module;
                JSONArray array = json.optJSONArray("params");
                // A module without a "params" array is skipped, because optJSONArray returns
                // null for a missing key.
                if (array == null) return;
                array.forEach( param -> {
                    JSONObject paramJson = (JSONObject) param;
                    // A module with "true" goes to the restore list whatever tab is open. Any
                    // other value, including a missing one, where optString returns "", puts it in
                    // the available list only on tab 0. Example: on tab 0, a module with restore
                    // "false" and payment "true" shows up both in the available list and in the
                    // payment list.
                    if ("use.for.access.restore".equals(paramJson.optString("key"))) {
                        if ("true".equals(paramJson.optString("value"))) {
                            restoreData.add(new ListItem(json));
                        } else if (tabId == 0) {
                            avaibleData.add(new ListItem(json));
                        }
                    }
                    // Checked apart from the restore key, so one module can be in both tab lists,
                    // and a module that has neither key appears in no list.
                    if ("use.for.payment".equals(paramJson.optString("key"))) {
                        if ("true".equals(paramJson.optString("value"))) {
                            paymentData.add(new ListItem(json));
                        } else if (tabId == 1) {
                            avaibleData.add(new ListItem(json));
                        }
                    }
                });
            });
            // All three lists are replaced together, so a module moved by the arrow buttons leaves
            // one list and enters the other in the same refresh.
            restoreSearchModules.setData(restoreData);
            paymentSearchModules.setData(paymentData);
            avaibleSearchModules.setData(avaibleData);

        } );
        new BGActionEdit( e -> {
            int index = tabbedPane.getSelectedIndex();
            // The double-clicked module is taken as the selection of the open tab's list.
            BGUList<ListItem> selectedList = index == 0 ? restoreSearchModules : paymentSearchModules;
            ListItem listItem = selectedList.getSelectedValue();
            if (listItem != null) {
                new ContractSeachParamEditor("Редактор параметров поискового модуля", listItem.jsonObject).open();
            }
        } );
    }

    /**
     * Wraps one module object without copying it; both text methods return the raw JSON, while
     * SearchModuleCellRenderer shows its title and className instead.
     */
    class ListItem implements GuiTitlable {
        JSONObject jsonObject;

        public ListItem(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        @Override
        public String toString() {
            return jsonObject.toString();
        }

        @Override
        public String getGuiTitle() {
            return jsonObject.toString();
        }
    }

    /**
     * Parameter editor whose data is the same module object shown in the list, so edits appear
     * there before they are saved.
     */
    class ContractSeachParamEditor extends BGEditorDialog<JSONObject> {

        private ParameterTableModel parameterTableModel = new ParameterTableModel();

        public ContractSeachParamEditor(String title, JSONObject data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            BGUTable table = new BGUTable( parameterTableModel );
            table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
            BGSwingUtilites.handleLDMouseClicked( table, e -> tableMouseClicked( e ) );
            // panel is a field of BGEditorDialog; both components are added one below the other
            // through RELATIVE gridy.
            panel.add(new JLabel("Параметры поискового модуля"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(BGSwingUtilites.wrapScrollPane(table, 1000, 400), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 20, 0), 0, 0));

            List<JSONObject> rows = new ArrayList<>();
            if (data.has("params")) {
                data.optJSONArray("params").forEach(param -> {
                    // Parameters whose keys start with "use.for." are hidden because they are set
                    // by the arrow buttons. The rows stay the same objects as in data's params
                    // array.
                    if (!((JSONObject) param).optString("key").startsWith("use.for.")) rows.add((JSONObject) param);
                });
            }
            parameterTableModel.setData(rows);
        }

        private void tableMouseClicked(MouseEvent event) {
            JSONObject jsonObject = parameterTableModel.getSelectedRow();
            if (jsonObject != null && "BOOLEAN".equals(jsonObject.optString("type"))) {
                // Boolean.valueOf gives false for anything but "true" (case-insensitive), so
                // "true" becomes "false" and any other value, missing included, becomes "true".
                jsonObject.put("value", String.valueOf(!Boolean.valueOf(jsonObject.optString("value"))));
                parameterTableModel.fireTableDataChanged();
            }
        }

        @Override
        public boolean doApply() throws Exception {
            // The full params array is sent, so the hidden "use.for." flags are saved unchanged
            // along with the edited rows.
            return tryCallBoolean(() -> webMenuEditor.getWebService().updateContractSearchModuleParams(
                    data.getString("className"), data.optJSONArray("params")));
        }
    }

    /**
     * One panel and two labels are reused for every cell; each call only updates their text and
     * background.
     */
    class SearchModuleCellRenderer extends DefaultListCellRenderer {

        private JPanel panel;
        private JLabel title = new JLabel();
        private JLabel className = new JLabel();

        public SearchModuleCellRenderer() {
            // Title font is bold and 1.3 times the default size.
            title.setFont(title.getFont().deriveFont(Font.BOLD).deriveFont(title.getFont().getSize2D() * 1.3f));
            Color fgColor = UIManager.getColor( "TextField.inactiveForeground" );
            className.setForeground(fgColor);

            panel = new JPanel(new GridBagLayout());
            panel.add(title,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(getPropertyPanel(),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        }

        private JPanel getPropertyPanel() {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(className,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
            panel.setOpaque(false);
            return panel;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The cast holds because every list given this renderer is a BGUList of ListItem.
            ListItem listItem = (ListItem) value;
            title.setText(listItem.jsonObject.optString("title"));
            className.setText("Класс: " + listItem.jsonObject.optString("className"));

            // Only the background tracks selection; the label colours stay as set in the
            // constructor.
            panel.setBackground( isSelected ? list.getSelectionBackground() : list.getBackground() );

            return panel;
        }
    }
}
