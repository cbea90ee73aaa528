/*
 * Shows the tariff variables of one tariff plan in a left table and the dated values of the
 * selected variable in a paged right table, and lets the user add, edit and delete both through
 * TariffService. Call setTariffPlanId before setData or loadTariffVars, because both tables start
 * from the plan id. Selecting a variable row resets paging and reloads the values table. Each
 * toolbar action opens a VarEditor or ValEditorDialog, calls the service through the supplier,
 * then reloads the affected table. The module list is fetched once by loadTariffVars and is shared
 * by every VarEditor for its module combo and its type filtering.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.BGUComboBoxRefresh;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

public class TariffVarsPanel extends BGUPanel {

    /**
     * Plan whose variables are listed; stays 0 until setTariffPlanId runs. It is sent as the
     * "tariffPlanId" table parameter and copied into each new TariffVar.
     */
    private int tariffPlanId = 0;

    /**
     * The supplier is asked for a service on every call instead of holding one instance.
     */
    private Supplier<TariffService> tariffServiceSupplier;

    /**
     * Record count for the values table; loadData fills it and loadTariffVarValues clears it when
     * no variable is selected.
     */
    private JLabel recordCountLabel = new JLabel();

    /**
     * Pager of the values table: its current page goes into the load parameters, and some of its
     * property events trigger a reload.
     */
    private BGControlPanelPages pagePanel = new BGControlPanelPages();

    private BGDataSourceTableModel varTableModel = new BGDataSourceTableModel("TariffVars");
    private BGDataSourceTableModel valTableModel = new BGDataSourceTableModel("TariffVarValues");

    /**
     * Module cache filled only while empty, by loadTariffVars. A VarEditor built before that
     * offers only the "Любой" module, and only types with no module restriction.
     */
    private List<BGModule> modules = new ArrayList<>();

    public TariffVarsPanel(ClientContext context, Supplier<TariffService> tariffServiceSupplier) {
        super(context);
        this.tariffServiceSupplier = tariffServiceSupplier;
    }

    @Override
    protected void jbInit() throws Exception {
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getTariffVarsPanel(), getTariffVarValuesPanel(), 900L);

        setLayout(new GridBagLayout());
        // A gridy of -1 (RELATIVE) places the component on the next row; the weights of 1 let the
        // split pane take all free space.
        add(splitPane, new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
    }

    private JPanel getTariffVarsPanel() {
        BGUTable table = new BGUTable(varTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The handler runs the shared editAction with a null event, which that action never reads.
        BGSwingUtilites.handleLDMouseClicked(table, e -> editAction.actionPerformed(null));

        // Adjusting events are skipped, so the values load once per selection change. The page
        // resets to 1 first so a new variable does not open on the previous variable's page.
        table.getSelectionModel().addListSelectionListener(e -> {
            if(!e.getValueIsAdjusting()){
                pagePanel.setPageIndex(1);
                loadTariffVarValues();
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(getToolBar(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        panel.add(new JScrollPane(table), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
        return panel;
    }

    private JPanel getTariffVarValuesPanel() {
        BGUTable table = new BGUTable(valTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JPanel panel = new JPanel(new GridBagLayout());

        // Every component here uses gridy -1, which stacks title, pager row and table top to
        // bottom; only the table gets vertical weight.
        panel.add(new BGTitleLabel("Значения по умолчанию тарифной переменной"), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 20), 0, 0));
        panel.add(getPagePanel(), new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        panel.add(new JScrollPane(table), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
        return panel;
    }

    private JPanel getPagePanel() {
        pagePanel.addPropertyChangeListener(e -> {
            String pn = e.getPropertyName();
            // Only property names starting with "to" reload the values; other events from the
            // pager, and events with a null name, are ignored.
            if ( pn != null && pn.startsWith("to") ) {
                loadTariffVarValues();
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        // RELATIVE gridx lays out value toolbar, count label and pager left to right on row 0;
        // only the label has horizontal weight, so it absorbs spare width.
        panel.add(getValueToolBar(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        panel.add(recordCountLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 20, 0, 0), 0, 0));
        panel.add(pagePanel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 0, 0), 0, 0));
        return panel;
    }

    private BGToolBar getValueToolBar() {
        BGToolBar toolBar = new BGToolBar(true);
        toolBar.setFloatable(false);

        toolBar.add(new BGUAction("addValue", "Новое значение", ClientUtils.getIcon("add")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new value needs a selected variable, whose id is put into the new
                // TariffVarValue. The dialog saves and reloads the table by itself in doApply, so
                // nothing follows open().
                TariffVar tariffVar = varTableModel.getSelectRow(TariffVar.class);
                if ( tariffVar == null ) {
                    ClientUtils.showMessageDialog("Выберите переменную");
                    return;
                }
                new ValEditorDialog("Новое значение переменной", tariffVar, new TariffVarValue().setTariffVarId(tariffVar.getId())).open();
            }
        });

        toolBar.add(Box.createHorizontalStrut(5));

        toolBar.add(new BGUAction("deleteValue", "Удалить значение", ClientUtils.getIcon("delete")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                TariffVarValue tariffVarValue = valTableModel.getSelectRow(TariffVarValue.class);
                if ( tariffVarValue == null ) {
                    ClientUtils.showMessageDialog("Выберите значение переменной");
                    return;
                }

                // The confirmation names the value text. The reload after deletion runs even when
                // tryCall reported a failure.
                if ( ClientUtils.confirmDelete(tariffVarValue.getValue()) ) {
                    tryCall(() -> tariffServiceSupplier.get().tariffVarValueDelete(tariffVarValue));
                    loadTariffVarValues();
                }
            }
        });

        return toolBar;
    }

    private BGToolBar getToolBar() {
        BGToolBar toolBar = new BGToolBar(true);
        toolBar.setFloatable(false);

        toolBar.add(new BGUAction("add", "Новая тарифная переменной", ClientUtils.getIcon("add")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The new variable carries only the plan id. With no id, VarEditor enables the
                // module and type combos.
                TariffVar tariffVar = new TariffVar().setTariffPlanId(tariffPlanId);
                VarEditor editor = new VarEditor("Новая тарифная переменной", tariffVar);
                editor.open();
                // isDoApply is true only after VarEditor.doApply has validated the fields and
                // copied them into the data.
                if ( editor.isDoApply() ) {
                    tryCall(() -> tariffServiceSupplier.get().tariffVarUpdate(editor.getData()));
                    loadTariffVars();
                }
            }
        });

        toolBar.add(Box.createHorizontalStrut(5));

        toolBar.add(editAction);

        toolBar.add(Box.createHorizontalStrut(5));

        toolBar.add(new BGUAction("delete", "Удаление тарифной переменной", ClientUtils.getIcon("delete")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                TariffVar tariffVar = varTableModel.getSelectRow(TariffVar.class);
                if ( tariffVar == null ) {
                    ClientUtils.showErrorMessageDialog("Выберите строку для удаления");
                    return;
                }

                // A variable with a positive topId is refused here; its deletion goes through the
                // parent tariff.
                if ( tariffVar.getTopId() > 0 ) {
                    ClientUtils.showErrorMessageDialog("Удаление запрещено (удаляется через родительский тариф)");
                    return;
                }

                if ( ClientUtils.confirmDelete(tariffVar.getTitle()) ) {
                    tryCall(() -> tariffServiceSupplier.get().tariffVarDelete(tariffVar.getId()));
                    loadTariffVars();
                }
            }
        });

        return toolBar;
    }

    /**
     * Editor for one TariffVar: module, type, title, and a default value entered either as text or
     * as a list choice. A "use parent value" checkbox appears only for variables with a parent
     * (upId > 0). The chain module → type list → default-value card is driven by combo listeners.
     */
    private class VarEditor extends BGEditorDialog<TariffVar> {

        /**
         * Holds two cards, "text" and "list"; setValue chooses the visible one from the selected
         * type.
         */
        private CardLayout cardLayout = new CardLayout();
        private JPanel varDefaultPanel = new JPanel(cardLayout);

        private BGUComboBoxRefresh<IdTitle> module = new BGUComboBoxRefresh<>();
        private BGUComboBox<TariffVarType> varType = new BGUComboBox<>();
        private BGUComboBox<IdTitle> varListDefault = new BGUComboBox<>();
        private JTextField varTitle = new JTextField(30);
        private JTextField varDefault = new JTextField(30);

        private JCheckBox varDefaultParent = new JCheckBox("использовать значение из родительского тарифа");

        /**
         * Module items: "Любой" with id 0, then one entry per cached module.
         */
        private List<IdTitle> moduleItems = new ArrayList<>();
        private List<IdTitle> varListItems = new ArrayList<>();

        public VarEditor(String title, TariffVar data) {
            super(title, data);
            moduleItems.addAll(Arrays.asList(new IdTitle(0, "Любой")));
            modules.forEach(item -> moduleItems.add(new IdTitle(item.getId(), item.getTitle())));

            // Both cards start hidden. One becomes visible only when setValue calls
            // cardLayout.show after a type is selected.
            varDefault.setVisible(false);
            varListDefault.setVisible(false);
        }

        @Override
        public void doDialogPanel() {
            varDefaultPanel.add(varDefault, "text");
            varDefaultPanel.add(varListDefault, "list");

            addFieldH("Модуль:", module, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, panel);
            addFieldH("Тип:", varType, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, panel);
            addFieldH("Имя:", varTitle);
            addFieldH("Значение по умолчанию:", varDefaultPanel);
            // Extra rows continue after the four fields; gridy++ keeps the glue below the optional
            // checkbox.
            int gridy = 4;
            if ( data.getUpId() > 0 ) {
                panel.add(varDefaultParent, new GridBagConstraints(1, gridy++, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 0, 5), 0, 0));
            }

            panel.add(Box.createGlue(), new GridBagConstraints(1, gridy++, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 5), 0, 0));

            // True when the data has no id yet (a new variable). Only then can module and type be
            // changed.
            boolean edit = data.getId() < 1;

            module.setSupplier(() -> moduleItems);
            // The module combo is filled before its listeners are added, and both listeners
            // rebuild the type list on a module change.
            module.refresh();
            module.addItemListener(TariffVarsPanel.this.comboBoxSelect(e -> setVarTypeItems()));
            module.addActionListener(e -> setVarTypeItems());
            module.setEnabled(edit);

            varType.addItemListener(TariffVarsPanel.this.comboBoxSelect(e -> setValue()));
            varType.setEnabled(edit);

            // For a variable with a parent, the checkbox starts ticked when the stored default is
            // empty.
            varDefaultParent.setSelected((data.getUpId() > 0 && data.getDefaultValue().isEmpty()));
            varDefaultParent.addChangeListener(e -> setValue());

            // Selecting the stored module by id fires the module listeners, which fill the type
            // combo; that selection in turn calls setValue. For this reason all listeners are
            // registered above this line.
            module.setSelectedItem(new Id().setId(data.getModuleId()));
            varTitle.setText(data.getTitle());
            varTitle.setEnabled(data.getUpId() == 0);
        }

        /**
         * Loads the list choices for the selected module id and type code. If the stored default
         * has the form "id:title", it preselects the item with that id, otherwise the first item.
         * For example, "12:Gold" selects the item with id 12.
         */
        private void setVarListItems() {
            int moduleId = module.getSelectedItem().getId();
            String varTypeCode = varType.getSelectedItem().getCode();

            tryCall(() -> {
                varListItems = tariffServiceSupplier.get().tariffVarListItems(moduleId, varTypeCode);
                varListDefault.setData(varListItems);
                String value = data.getDefaultValue();
                // Matches one or more digits, a colon, then anything; the digits before the first
                // colon are parsed as the id.
                if ( value.matches("^\\d+:.*$") ) {
                    int id = Utils.parseInt(value.substring(0, value.indexOf(":")));
                    varListDefault.setSelectedItem(varListItems.stream().filter(i -> i.getId() == id).findFirst().orElse(varListItems.get(0)));
                }
            });
        }

        /**
         * Keeps the default-value editor in step with the type and the parent checkbox; it runs on
         * type selection and on each checkbox change.
         */
        private void setValue() {
            String type = varType.getSelectedItem().getType();
            // The "list" type shows the list card; every other type uses the text card.
            cardLayout.show(varDefaultPanel, "list".equals(type) ? "list" : "text");
            if ( "list".equals(type) ) {
                if ( varDefaultParent.isSelected() ) {
                    // When inheriting from the parent, the list is emptied and disabled instead of
                    // loaded from the service.
                    varListDefault.removeAllItems();
                } else {
                    setVarListItems();
                }

                varListDefault.setEnabled(!varDefaultParent.isSelected());
            } else {
                // The text card shows the stored default, or an empty read-only field while the
                // parent checkbox is ticked.
                varDefault.setText(varDefaultParent.isSelected() ? "" : data.getDefaultValue());
                varDefault.setEditable(!varDefaultParent.isSelected());
            }
        }

        /**
         * Keeps each TariffVarType that has no module restriction, or whose module names include
         * the selected module's name. For "Любой" (id 0) no cached module matches, so the name is
         * null.
         */
        private void setVarTypeItems() {
            if ( module.getSelectedItem() == null ) {
                return;
            }
            int moduleId = module.getSelectedItem().getId();
              List<TariffVarType> tariffVarTypes = new ArrayList<>();
            Arrays.asList(TariffVarType.values()).forEach(tariffVarType -> {
                BGModule bgModule = modules.stream().filter(m -> m.getId() == moduleId).findFirst().orElse(null);
                String moduleName = bgModule != null ? bgModule.getName() : null;
                if ( tariffVarType.getModuleName() == null || Arrays.asList(tariffVarType.getModuleName()).contains(moduleName) ) {
                    tariffVarTypes.add(tariffVarType);
                }
            });
            varType.setData(tariffVarTypes);
            // When the data already has a type, it is reselected if still offered, otherwise the
            // first offered type is chosen.
            if ( data.getType() != null ) {
                varType.setSelectedItem(varType.getData().stream().filter(item -> item == data.getType()).findFirst().orElse(varType.getData().get(0)));
            }
        }

        @Override
        public boolean doApply() throws Exception {
            // Validates the default value before anything is copied into data; on error, false
            // keeps the data unchanged.
            switch (varType.getSelectedItem()) {
                case COST:
                    if ( !varDefaultParent.isSelected() ) {
                        try {
                            String text = varDefault.getText();
                            BigDecimal bigDecimal = new BigDecimal(text);
                            // COST text must equal its own rendering at scale 2 or scale 0.
                            // "10.50" and "10" pass. "10.5" gives "10.50" and "11", so it fails.
                            // Empty or non-numeric text throws inside the BigDecimal constructor.
                            if ( !bigDecimal.setScale(2, RoundingMode.HALF_UP).toString().equals(text) && !bigDecimal.setScale(0, RoundingMode.HALF_UP).toString().equals(text) ) {
                                // Thrown only so that the catch shows its single error message.
                                throw new BGException("");
                            }
                        } catch (Exception e) {
                            ClientUtils.showErrorMessageDialog("Ошибка при вводе значения по умолчанию");
                            return false;
                        }
                    }
                    break;
                default:
                    // For "long" types only digits are allowed; \d* also accepts empty text, which
                    // is what a ticked parent checkbox leaves.
                    if ( "long".equals(varType.getSelectedItem().getType()) ) {
                        String text = varDefault.getText();
                        if ( !text.matches("^\\d*$") ) {
                            ClientUtils.showErrorMessageDialog("Ошибка при вводе значения по умолчанию, должно быть число");
                            return false;
                        }
                    }
                    break;
            }

            data.setType(varType.getSelectedItem());
            data.setModuleId(module.getSelectedItem().getId());
            data.setTitle(varTitle.getText().trim());

            // A ticked parent checkbox stores null as the default.
            if ( varDefaultParent.isSelected() ) {
                data.setDefaultValue(null);
            } else {
                if ( "list".equals(varType.getSelectedItem().getType()) ) {
                    IdTitle selectedItem = varListDefault.getSelectedItem();
                    // A list default is stored as "id:title", the same form that setVarListItems
                    // parses.
                    data.setDefaultValue(selectedItem.getId() + ":" + selectedItem.getTitle());
                } else {
                    data.setDefaultValue(varDefault.getText().trim());
                }
            }

            // Read by callers through isDoApply; it is set only after validation passed and data
            // was updated.
            doApply = true;
            return true;
        }

        @Override
        protected BGOptionPane getBGOptionPane() {
            return new BGOptionPane(panel, title) {
                @Override
                protected void doCancel() {
                    // On cancel the data becomes null and doApply stays false, so callers skip
                    // saving.
                    VarEditor.this.data = null;
                }
            };
        }
    }

    /**
     * Shared by the toolbar and the table click handler. It fetches the full variable by the
     * selected row's id before editing, then saves and reloads inside one tryCall, so a failing
     * fetch or save stops the rest.
     */
    BGUAction editAction = new BGUAction("edit", "Редактировнаие тарифной переменной", ClientUtils.getIcon("edit")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            Id tariffVarId = varTableModel.getSelectRow(Id.class);
            if ( tariffVarId == null ) {
                ClientUtils.showErrorMessageDialog("Выберите строку для редактирования");
                return;
            }

            tryCall(() -> {
                TariffVar tariffVar = tariffServiceSupplier.get().tariffVarGet(tariffVarId.getId());
                VarEditor editor = new VarEditor("Редактирование тарифной переменной", tariffVar);

                editor.open();
                if ( editor.isDoApply() ) {
                    tariffServiceSupplier.get().tariffVarUpdate(editor.getData());
                    loadTariffVars();
                }
            });
        }
    };

    /**
     * Only stores the id; nothing reloads until setData or loadTariffVars is called.
     */
    public void setTariffPlanId(int tariffPlanId) {
        this.tariffPlanId = tariffPlanId;
    }

    /**
     * Reloads the variables table for the current plan id.
     */
    public void setData() {
        BGUTableParams tableParams = new BGUTableParams()
                .addParam("tariffPlanId", String.valueOf(tariffPlanId));
        varTableModel.loadData(getContext(), tableParams);
    }

    /**
     * Reloads the variables and, on the first call only, fills the module cache from
     * ModuleService.
     */
    public void loadTariffVars() {
        tryCall(() -> {
            setData();

            if ( modules.isEmpty() ) {
                modules.addAll(getContext().getPort(ModuleService.class, 0).moduleList());
            }
        });
    }

    /**
     * Loads the selected variable's values for the pager's current page, updating pager and count
     * label. With no selection it clears the label and the table.
     */
    public void loadTariffVarValues() {
        tryCall(() -> {
            Id varId = varTableModel.getSelectRow(Id.class);
            if ( varId != null ) {
                BGUTableParams tableParams = new BGUTableParams().addParam("tariffVarId", String.valueOf(varId.getId())).setPage(pagePanel.getPage());
                valTableModel.loadData(getContext(), tableParams, pagePanel, recordCountLabel);
            } else {
                recordCountLabel.setText("");
                valTableModel.deleteRows();
            }
        });
    }

    /**
     * Editor for one dated value of a variable: a period, a value text, and a "use parent value"
     * checkbox for variables with a parent.
     */
    class ValEditorDialog extends BGEditorDialog<TariffVarValue> {

        private TariffVar tariffVar;

        private BGTextField varValue = new BGTextField(40);

        private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();

        private JCheckBox varValueParent = new JCheckBox("использовать значение из родительского тарифа");

        public ValEditorDialog(String title, TariffVar tariffVar, TariffVarValue data) {
            super(title, data);
            this.tariffVar = tariffVar;
        }

        @Override
        public void doDialogPanel() {
            varValue.setHorizontalAlignment(SwingConstants.CENTER);

            addFieldV("Период:", periodPanel);
            addFieldV("Значение:", varValue);
            // The parent checkbox is added only when the variable has a parent; otherwise it stays
            // unticked and the value is always taken from the field.
            if ( tariffVar.getUpId() > 0 ) {
                panel.add(varValueParent, new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
            }

            // Ticking the checkbox clears the field and makes it read-only; unticking makes it
            // editable again without restoring text.
            varValueParent.addChangeListener(e -> {
                varValue.setEditable(!varValueParent.isSelected());
                if ( varValueParent.isSelected() ) {
                    varValue.setText("");
                }
            });
        }

        @Override
        public boolean doApply() throws Exception {
            // The period comes from the period panel; the value is null when inheriting from the
            // parent.
            data.setPeriod(periodPanel.getPeriod()).setValue(varValueParent.isSelected() ? null : varValue.getText());

            // Saves the value and then reloads the values table. The boolean returned is the one
            // tryCallBoolean gives for both steps together.
            return tryCallBoolean(() -> {
                tariffServiceSupplier.get().tariffVarValueSet(data);
                loadTariffVarValues();
            });
        }
    }
}
