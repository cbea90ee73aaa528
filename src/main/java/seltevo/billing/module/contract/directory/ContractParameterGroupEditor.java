/*
 * Shows contract parameter groups in a table and lets the user create, edit and delete them
 * through ContractParameterService. setData fetches the groups as a JSON array string, wraps each
 * element in RowData and hands the rows to GroupTableModel, which reads id, title and two count
 * columns straight from each row's JSON. Creating or editing opens GroupParameterEditor, which
 * loads every group attribute, splits them into selected and available lists from one set of ids,
 * and on apply saves the title and then the id links. Every change ends with setData, so the table
 * always shows what the service returns.
 */
package seltevo.billing.module.contract.directory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.RowData;

public class ContractParameterGroupEditor extends BGPanel {
    private BGUTable groupTable = null;
    /**
     * Built at field initialisation, so it already exists when jbInit hands it to the table.
     */
    private GroupTableModel groupTableModel = new GroupTableModel();
    /**
     * Left null until getContractParameterService first needs it.
     */
    private ContractParameterService contractParameterService = null;

    public ContractParameterGroupEditor() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Builds one titled panel holding the scrollable table and makes it fill the editor; single
     * selection lets delete and edit act on exactly one row.
     */
    private void jbInit() throws Exception {
        groupTable = new BGUTable(groupTableModel);
        groupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Группы параметров "));
        panel.add(new JScrollPane(groupTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        this.setLayout(new GridBagLayout());
        this.setVisible(true);
        this.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.5, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // A double-click on the table runs the same path as the edit action.
        BGSwingUtilites.handleLDMouseClicked(groupTable, e -> editItem());
    }

    /**
     * Looks the port up from the context on first use and reuses that instance on every later
     * call.
     */
    private ContractParameterService getContractParameterService() {
        if (contractParameterService == null) {
            contractParameterService = getContext().getPort(ContractParameterService.class);
        }
        return contractParameterService;
    }

    @Override
    public void setData() {
        try {
            List<RowData> data = new ArrayList<>();
            // The service returns the whole list as one JSON text, and each array element becomes
            // one RowData, so the table is replaced as a whole rather than patched.
            JSONArray array = new JSONArray(getContractParameterService().contractParameterGroupJson());
            array.forEach(item -> data.add(new RowData((JSONObject) item)));
            groupTableModel.setData(data);
        } catch (Exception e) {
            // On any failure the error is shown and the model keeps its previous rows.
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    @Override
    public void deleteItem() {
        RowData rowData = groupTableModel.getSelectedRow();
        // With no selected row nothing happens; Swing's OK_OPTION and YES_OPTION share one value,
        // so pressing OK passes this check.
        if (rowData != null &&
                JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                        "Вы уверены, что хотите удалить группу параметров?",
                        "Подтверждение", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.YES_OPTION) {
            try {
                // optInt yields 0 when the row has no id key.
                int id = rowData.getJson().optInt("id");
                getContractParameterService().contractParameterGroupDelete(id);
                // The group's link set is replaced with an empty set once the group itself is
                // deleted.
                getContractParameterService().contractParameterGroupUpdateLink(id, new HashSet<>());
                setData();
            } catch (Exception e) {
                ClientUtils.showErrorMessageDialog(e);
            }
        }
    }

    @Override
    public void newItem() {
        // The template row has a title but no id, so doApply sends id 0 and takes the real id from
        // the service reply.
        new GroupParameterEditor("Новая группа параметров",
                new RowData("{title: 'Новая группа'}")).open();
    }

    @Override
    public void editItem() {
        // Without a selection an error dialog is shown instead of an editor.
        groupTableModel.optSelectedRow().ifPresentOrElse(rowData ->
                new GroupParameterEditor("Редактор группы параметров", rowData).open(), () ->
                ClientUtils.showErrorMessageDialog("Выберите группу параметров"));
    }

    /**
     * Dialog for one group, with a title field and two lists of attributes. selectedIds is the
     * single source of truth: the buttons only change that set and then setLists rebuilds both
     * lists from the full attribute list.
     */
    class GroupParameterEditor extends BGEditorDialog<RowData> {
        private BGTextField title = new BGTextField();
        private BGUList<IdTitle> selected = new BGUList<>();
        private BGUList<IdTitle> available = new BGUList<>();
        /**
         * Filled in doDialogPanel with every group attribute the service knows.
         */
        private List<ContractParameterGroupAttr> list = null;
        private Set<Integer> selectedIds = new HashSet<>();

        public GroupParameterEditor(String title, RowData data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            int gridy = 0;
            panel.add(getTitlePanel(), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(getSelectPanel(), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            try {
                list = getContractParameterService().contractParameterGroupAttrList();
                JSONObject json = data.getJson();
                title.setText(json.optString("title"));
                // parameterIds is a text value that Utils turns into a set of integers; a new
                // group's template has no such key.
                selectedIds = Utils.toIntegerSet(json.optString("parameterIds"));
                setLists();
            } catch (Exception e) {
                ClientUtils.showErrorMessageDialog(e);
            }
        }

        /**
         * Each attribute lands in exactly one of the two lists, in the order the service returned
         * them. For example, with attributes 1, 2 and 3 and selectedIds {2}, selected shows 2 and
         * available shows 1 and 3.
         */
        private void setLists() {
            selected.setData(list.stream().filter(attr -> selectedIds.contains(attr.getId()))
                    .map(attr -> new IdTitle(attr.getId(), attr.getTitle())).toList());
            available.setData(list.stream().filter(attr -> !selectedIds.contains(attr.getId()))
                    .map(attr -> new IdTitle(attr.getId(), attr.getTitle())).toList());
        }

        private JPanel getTitlePanel() {
            int gridx = 0;
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Название группы:"), new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(title, new GridBagConstraints(gridx++, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            return panel;
        }

        /**
         * GridBagConstraints.RELATIVE as gridx places each component after the last one already
         * added to its row, so row 1 holds the selected list, the button column and the available
         * list from left to right.
         */
        private JPanel getSelectPanel() {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Выбранные параметры:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
                    1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 3, 5), 0, 0));
            panel.add(BGSwingUtilites.wrapScrollPane(selected, 400, 300), new GridBagConstraints(GridBagConstraints.RELATIVE,
                    1, 1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(getButtonPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 1, 1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(new JLabel("Доступные параметры:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0,
                    1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 3, 5), 0, 0));
            panel.add(BGSwingUtilites.wrapScrollPane(available, 400, 300), new GridBagConstraints(GridBagConstraints.RELATIVE,
                    1, 1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            return panel;
        }

        /**
         * "<<<" moves highlighted available attributes into selectedIds and ">>>" removes
         * highlighted selected ones. Because selectedIds is a set, adding an id twice has no
         * effect. The glue in the last cell takes the spare height, which keeps both buttons at
         * the top.
         */
        private JPanel getButtonPanel() {
            BGButton add = new BGButton("<<<");
            add.addActionListener(e -> {
                available.getSelectedValuesList().forEach(attr -> selectedIds.add(attr.getId()));
                setLists();
            });
            BGButton del = new BGButton(">>>");
            del.addActionListener(e -> {
                selected.getSelectedValuesList().forEach(attr -> selectedIds.remove(attr.getId()));
                setLists();
            });
            int gridy = 0;
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(add, new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(del, new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(Box.createGlue(), new GridBagConstraints(0, gridy++, 1, 1, 0.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            return panel;
        }

        @Override
        public boolean doApply() throws Exception {
            // A blank title stops the save before any service call is made.
            if (Utils.isBlankString(title.getText())) {
                ClientUtils.showErrorMessageDialog("Введите название.");
                return false;
            }
            try {
                // The id is 0 for a new group, because its template row has no id.
                ContractParameterGroup contractParameterGroup = ContractParameterGroup.builder()
                        .setId(data.getJson().optInt("id"))
                        .setTitle(title.getText())
                        .build();
                // The id returned by the update replaces the one sent, so the link call below uses
                // the stored group's id, which matters for a new group.
                contractParameterGroup.setId(getContractParameterService().contractParameterGroupUpdate(contractParameterGroup));
                // Sends the whole current set, so attributes removed in the dialog are dropped
                // from the group as well.
                getContractParameterService().contractParameterGroupUpdateLink(contractParameterGroup.getId(), selectedIds);
                // Refreshes the outer editor's table, not anything inside the dialog.
                ContractParameterGroupEditor.this.setData();
            } catch (Exception e) {
                ClientUtils.showErrorMessageDialog(e);
                // Any service failure is shown to the user and reported as an unsuccessful apply.
                return false;
            }
            return true;
        }
    }

    /**
     * Table model whose columns are bound to JSON keys of each row; the constants serve both as
     * column identifiers and as the keys read in getValue.
     */
    class GroupTableModel extends BGTableModel<RowData> {
        private static final String FIELD_ID = "id";
        private static final String FIELD_TITLE = "title";
        private static final String FIELD_PATTERNS = "patterns";
        private static final String FIELD_CONTRACTS = "contracts";


        public GroupTableModel() {
            super("contractParameterGroupEditorGroup");
        }

        @Override
        protected void initColumns() {
            addColumn("Код", 80, 80, 80, FIELD_ID, true, DecimalTableCellRenderer.INTEGER());
            addColumn("Название", 150, -1, -1, FIELD_TITLE, true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Кол-во шаблонов договоров", 200, 200, 200, FIELD_PATTERNS, true, DecimalTableCellRenderer.INTEGER());
            addColumn("Кол-во договоров", 150, 150, 150, FIELD_CONTRACTS, true, DecimalTableCellRenderer.INTEGER());
        }

        @Override
        public Object getValue(RowData rowData, int column) throws BGException {
            String identifier = getIdentifier(column);
            JSONObject json = rowData.getJson();
            return switch (identifier) {
                // The id and both counts come back as 0 when a key is missing, because optInt is
                // used.
                case FIELD_ID, FIELD_PATTERNS, FIELD_CONTRACTS -> json.optInt(identifier);
                case FIELD_TITLE -> json.optString(identifier);
                // Reached only for a column identifier that initColumns did not register.
                default -> throw new IllegalArgumentException("Unexpected value: " + identifier);
            };
        }
    }
}
