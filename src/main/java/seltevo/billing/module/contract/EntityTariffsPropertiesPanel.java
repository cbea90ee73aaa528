/*
 * Shows the tariff-plan bindings of one contract entity in a table, lets the user add, edit and
 * remove them locally, and writes the changes back through ContractTariffService. The caller sets
 * the entity id and then calls setData, which fills the table model from the service. The toolbar,
 * a double click and the registered actions open TariffEditorDialog, which changes model rows in
 * place, or they queue deletions in a shared id set. Selecting a row shows that tariff's variables
 * and counters in the lower tabs. updateData sends the queued deletes first, then every remaining
 * row, and then publishes a contract-tree refresh event.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffCounterPanel;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffVariablePanel;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Edits are held in the table model and the deletion set until updateData runs; nothing reaches
 * the server earlier.
 */
public class EntityTariffsPropertiesPanel extends BGUPanel {
    // Идентификатор сущности
    private int entityId = 0;
    // Идентификаторы удаляемых объектов
    private Set<Integer> deleted = new HashSet<>();

    // Модель таблицы
    private EntityTariffTableModel entityTariffTableModel = null;

    /**
     * These two tab panels are shared across selections and are refreshed with the selected
     * tariff's id, or 0 when no row is selected.
     */
    private TariffCounterPanel tariffCounterPanel = new TariffCounterPanel();
    private TariffVariablePanel tariffVariablePanel = new TariffVariablePanel();

    public EntityTariffsPropertiesPanel() {
        super(new GridBagLayout());
    }

    /**
     * getContext() supplies the contract id, the module id, the web services and the directories
     * used throughout the panel.
     */
    public EntityTariffsPropertiesPanel(ClientContext context) {
        super(new GridBagLayout(), context);
    }

    /**
     * Builds the toolbar, the table and the lower tabs; the table model is created here, so reset,
     * setData and updateData depend on this having run first.
     */
    @Override
    protected void jbInit() {
        BGDialogToolBar toolBar = new BGDialogToolBar();
        // The toolbar commands are mapped onto the action names "new", "edit" and "delete", which
        // match the actions registered in initActions.
        toolBar.setDefaultButtons(e -> {
            if ("newItem".equals(e.getActionCommand())) {
                performAction("new");
            } else if ("editItem".equals(e.getActionCommand())) {
                performAction("edit");
            } else if ("deleteItem".equals(e.getActionCommand())) {
                performAction("delete");
            }
        });
        toolBar.setToolBar(new String[]{"newItem", "editItem", "deleteItem"});

        entityTariffTableModel = new EntityTariffTableModel();
        BGUTable table = new BGUTable(entityTariffTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The table sits in the upper half and the variable and counter tabs in the lower half of
        // a vertical split.
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), getTariffExtraPanel(), 500L);

        add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
        add(splitPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // обработчик выбора строки
        BGSwingUtilites.handleMouseClicked(table, e -> tableMouseClicked(e));
    }

    /**
     * Only left clicks count, and both lower tabs are refreshed on every one of them. In a double
     * click, the first click already refreshes the tabs, and the second one also opens the editor
     * for the selected row.
     */
    private void tableMouseClicked(MouseEvent event) {
        if (SwingUtilities.isLeftMouseButton(event)) {
            ContractTariff contractTariff = entityTariffTableModel.getSelectedRow();

            tariffVariablePanel.showTariffVariables(contractTariff != null ? contractTariff.getId() : 0);
            tariffCounterPanel.showTariffCounters(contractTariff != null ? contractTariff.getId() : 0);
            if (event.getClickCount() == 2) {
                performAction("edit");
            }
        }
    }

    /**
     * Wraps the variables and counters tabs in a panel so they fill the lower part of the split
     * pane.
     */
    private JPanel getTariffExtraPanel() {
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.add(tariffVariablePanel, "Тарифные переменные");
        tabbedPane.add(tariffCounterPanel, "Тарифные счетчики");

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(tabbedPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 3, 3, 3), 0, 0));

        return panel;
    }

    /**
     * Must be called before setData and updateData, because both use entityId as the key for
     * loading and saving; it defaults to 0.
     */
    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    /**
     * Empties the table rows and resets the variables tab.
     */
    public void reset() {
        entityTariffTableModel.setData(new ArrayList<>());
        tariffVariablePanel.reset();
    }

    /**
     * Replaces all table rows with the service list for the current contract, module and entity;
     * the second argument is passed as null, and tryCall handles any failure.
     */
    public void setData() {
        tryCall(() ->
                // Получение списка объектов для сущности
                entityTariffTableModel.setData(getContext().getWebService(ContractTariffService.class, 0).
                        contractTariffList(getContext().getContractId(), null, getContext().getModuleId(), entityId))
        );
    }

    @Override
    protected void initActions() {
        // The id of -1 marks a record that does not exist yet: position 0, and a period that
        // starts today with no end. The record is added to the table only if the dialog's doApply
        // succeeds.
        new BGActionNew(e -> {
            // Создание и открытие диалогового окна для создания
            new TariffEditorDialog("Добавить тарифный план", ContractTariff.builder()
                    .setId(-1)
                    .setPosition(0)
                    .setContractId(getContext().getContractId())
                    .setPeriod(new Period(LocalDate.now(), null))
                    .build()).open();
        });
        new BGActionEdit(e -> {
            // The selected row object itself is handed to the dialog, so doApply edits it in place
            // instead of a copy.
            entityTariffTableModel.optSelectedRow().ifPresentOrElse(record -> new TariffEditorDialog("Редактор тарифного плана", record).open(), () -> {
                ClientUtils.showErrorMessageDialog("Выберите строку");
            });
        });
        // Deletion is local only: the row leaves the model, and its id is queued for updateData. A
        // row added in this session but not yet saved carries id 0, and that 0 is queued in the
        // same way.
        new BGActionDelete(e -> {
            ContractTariff contractTariff = entityTariffTableModel.getSelectedRow();
            if (contractTariff == null) {
                ClientUtils.showErrorMessageDialog("Выберите строку");
                return;
            }

            if (ClientUtils.confirmDelete("тариф")) {
                deleted.add(contractTariff.getId());
                entityTariffTableModel.deleteRow(contractTariff);
                // Clears the variables tied to the removed tariff and then filters the variables
                // view again.
                tariffVariablePanel.clearContractTariffVars();
                tariffVariablePanel.doFilterTariffVariables();
            }
        });
    }

    public void newItem() {
    }

    // Сохранение изменений через веб-сервис
    public boolean updateData() {
        // Удаление помеченных объектов
        for (Integer id : deleted) {
            // Each delete is tried on its own; a failure shows an error dialog and the loop goes
            // on with the next id.
            try {
                getContext().getWebService(ContractTariffService.class, 0).contractTariffDelete(id);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }

        // The queue is emptied after the loop whatever the outcome of each delete.
        deleted.clear();

        // Сохранение всех записей таблицы
        for (ContractTariff contractTariff : entityTariffTableModel.getRows()) {
            // Every row is sent, changed or not. The entity id and module id are stamped on each
            // row first, so that new rows (id 0) get the binding before they are saved.
            try {
                contractTariff.setEntityId(entityId);
                contractTariff.setEntityMid(getContext().getModuleId());
                getContext().getWebService(ContractTariffService.class, 0).contractTariffUpdate(contractTariff);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }

        // The event fires after both loops, so the contract tree refreshes once per save.
        EventBus.publish(new UpdateContractTreeEvent(getContext().getModuleId(), getContext().getContractId()));

        // Returns true in every case, including when some service calls failed and showed an
        // error.
        return true;
    }

    // Диалоговое окно редактора объекта сущности
    class TariffEditorDialog extends BGEditorDialog<ContractTariff> {
        /**
         * Filled by getPlans with id/title pairs parsed from the server response; it is cleared
         * and refilled on each reload.
         */
        private List<IdTitle> tariffData = new ArrayList<IdTitle>();
        private IntTextField tariffPos = new IntTextField();
        private BGTextArea comment = new BGTextArea(7, 20);
        private BGUList<IdTitle> tariffs = new BGUList<IdTitle>();

        /**
         * Both flags start selected in doDialogPanel, and toggling either one reloads the plan
         * list through getPlans.
         */
        private JCheckBox useFilterFlag = new JCheckBox("Фильтр по договору");
        private JCheckBox showUsedOnlyFlag = new JCheckBox("Только используемые");

        private BGControlPanelPeriodNoB tariffPeriod = new BGControlPanelPeriodNoB(false);

        public TariffEditorDialog(String title, ContractTariff data) {
            super(title, data);
        }

        /**
         * Builds the dialog layout, loads the plan list and then copies the record's position,
         * period and comment into the fields. Position input is limited to the range 0 to 1000.
         */
        @Override
        public void doDialogPanel() {
            tariffPos.setMinValue(0L);
            tariffPos.setMaxValue(1000L);

            showUsedOnlyFlag.setSelected(true);
            useFilterFlag.setSelected(true);

            ActionListener al = e -> getPlans();

            showUsedOnlyFlag.addActionListener(al);
            useFilterFlag.addActionListener(al);

            // Инициализация фрагментов окна
            panel.add(getTariffPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(getTariffParamPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));

            getPlans();

            tariffPos.setText(String.valueOf(data.getPosition()));
            tariffPeriod.setPeriod(data.getPeriod());
            comment.setText(data.getComment());

            // The plan list is enabled only when the id is below 1, that is, for a new record (-1)
            // or one added but not yet saved (0). A saved record keeps its plan.
            tariffs.setEnabled(data.getId() < 1);

            ClientUtils.setListSelection(tariffs, data.getTariffPlanId(), -1);
        }

        /**
         * Validates the input and writes it into the record; returning false keeps the dialog
         * open.
         */
        @Override
        public boolean doApply() throws Exception {
            // выборка тарифного плана из списка
            IdTitle tariffItem = tariffs.getSelectedValue();
            // An item with id 0 counts as no choice, just like an empty selection.
            if (tariffItem == null || tariffItem.getId() == 0) {
                ClientUtils.showErrorMessageDialog("Выберите тариф");
                return false;
            }

            // формирование из визульной оболочки объекта сущности
            String pos = tariffPos.getText();

            // A blank position becomes 0; for example, an empty field stores position 0, while
            // "15" stores 15.
            if (Utils.isBlankString(pos)) {
                pos = "0";
            }

            data.setPosition(Utils.parseInt(pos));
            data.setPeriod(tariffPeriod.getPeriod());
            data.setTariffPlanId(tariffItem.getId());
            data.setComment(comment.getText());

            // Если объект новый, то добавляем его к модели
            if (data.getId() < 0) {
                data.setId(0);
                entityTariffTableModel.getRows().add(data);
            }

            // Repaints the table for both edited and newly added rows.
            entityTariffTableModel.fireTableDataChanged();
            return true;
        }

        private JPanel getTariffPanel() {
            JPanel checkBoxPanel = new JPanel(new GridBagLayout());
            checkBoxPanel.add(showUsedOnlyFlag, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
            checkBoxPanel.add(useFilterFlag, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Тариф:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(new JScrollPane(tariffs), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 0, 0), 0, 0));
            panel.add(checkBoxPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));

            return panel;
        }

        private JPanel getTariffParamPanel() {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Позиция:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(tariffPos, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 0, 0), 0, 0));

            panel.add(new JLabel("Период:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(tariffPeriod, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 0, 0), 0, 0));

            panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(new JScrollPane(comment), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 5, 0, 0), 0, 0));

            return panel;
        }

        // Запрос тарифных планов
        private void getPlans() {
            // The request carries the record id, showUsed and useFilter as 1 or 0 from the two
            // checkboxes, and the contract and module ids of the enclosing panel.
            Request request = new Request().setModule("contract").setAction("ContractTariffPlan").setAttribute("id", data.getId()).setAttribute("showUsed", (showUsedOnlyFlag.isSelected() ? 1 : 0)).setAttribute("useFilter", useFilterFlag.isSelected() ? 1 : 0).setContractId(EntityTariffsPropertiesPanel.this.getContext().getContractId()).setAttribute("mid", EntityTariffsPropertiesPanel.this.getContext().getModuleId());
            Document doc = TransferManager.getDocument(request);
            // The list is left untouched when the status check of the response fails.
            if (ClientUtils.checkStatus(doc)) {
                tryCall(() -> {
                    tariffData.clear();

    		        // Each tariffPlans/item element becomes one entry, with its id attribute
    		        // parsed to an int and its title attribute used as the label.
    		        XMLUtils.selectElements(doc, "//tariffPlans/item").forEach(item -> tariffData.add(new IdTitle(Utils.parseInt(item.getAttribute("id")), item.getAttribute("title"))));

                    tariffs.setData(tariffData);
                    // The selection is set again because setData replaced the list contents, so
                    // the record's current plan stays highlighted after a reload.
                    ClientUtils.setListSelection(tariffs, data.getTariffPlanId(), -1);
                });
            }
        }
    }

    // Модель таблицы
    class EntityTariffTableModel extends BGTableModel<ContractTariff> {
        /**
         * Resolves plan ids to titles for the "title" column; it stays null if the lookup in the
         * constructor failed.
         */
        private Directory<TariffPlan> tariffPlanDirectory = null;

        public EntityTariffTableModel() {
            super(EntityTariffTableModel.class.getName());
            try {
                tariffPlanDirectory = EntityTariffsPropertiesPanel.this.getContext().getDirectory(TariffPlan.class, 0);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }

        @Override
        protected void initColumns() {
            addColumnId();
            // Each column is tied to a ContractTariff property name; "title" has no such property
            // and is computed in getValue.
            addColumn("ТП#ID", 50, 50, 50, "tariffPlanId", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Позиция", 50, 75, 100, "position", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Наименование", 100, 300, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Период", 180, 180, 180, "period", true);
            addColumn("Комментарий", 100, 300, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        /**
         * The "title" column is looked up in the plan directory by tariffPlanId, and a placeholder
         * is shown when no plan matches. Every other column falls through to the base model's
         * property lookup.
         */
        @Override
        public Object getValue(ContractTariff contractTariff, int column) throws Exception {
            String identifier = getIdentifier(column);

            if ("title".equals(identifier)) {
                TariffPlan tariffPlan = tariffPlanDirectory.get(contractTariff.getTariffPlanId());
                return tariffPlan != null ? tariffPlan.getTitle() : "<ТАРИФ НЕ НАЙДЕН>";
            }

            return super.getValue(contractTariff, column);
        }
    }
}
