/*
 * Provides a tab for browsing, filtering, creating, editing and deleting tariff-plan groups, with
 * each group's own list of tariff plans and their validity periods. The left table shows the
 * cached group list; picking or creating a group runs editTariffGroup, which fills the right-hand
 * form and disables the group table until OK or Cancel. While the table is disabled, newItem,
 * editItem and deleteItem do nothing, so only one group is edited at a time. Plan rows are changed
 * only in the local table model through TariffGroupTariffEditor and the toolbar. They reach the
 * server in a single tariffGroupUpdate call when the user presses OK.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGLabeledControl;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

/**
 * Редактор групп тарифных планов.
 */
public class TariffPlanGroupEditor extends BGTabPanel
{
    public static final String TAB_ID = "tariffPlanGroupEditor";

    /**
     * Id of the group open in the form; -1 (or any value below 1) tells editTariffGroup and the
     * server call in exitGroupEditor that the group is new.
     */
    private int tariffGroupId = -1;
    private TariffService tariffService = null;

    private JTextField titleSearch = new JTextField(40);
    private BGTextField tariffGroupTitle = new BGTextField();
    private CardLayout rightPanelLayout = new CardLayout();
    private TariffGroupTableModel tariffGroupTableModel = new TariffGroupTableModel();
    private TariffGroupTariffTableModel tariffPlansTableModel = new TariffGroupTariffTableModel();
    private BGUTable tariffPlansTable;
    private BGUTable tariffGroupTable;
    /**
     * Each item's object holds a numeric transfer-mode code as a string; exitGroupEditor parses it
     * and editTariffGroup selects by it.
     */
    private JComboBox<ComboBoxItem> transferMode;
    private BGUComboBox<ComboBoxItem> domain = new BGUComboBox<>();
    private IntTextField tariffGroupPosition = new IntTextField();
    private IntTextField tariffGroupDaysForward = new IntTextField();

    private JPanel rightPanel = new JPanel();

    /**
     * Full group list from the last setData call; doFilterTariffGroup filters this cached copy
     * locally without asking the server again.
     */
    private List<TariffGroup> tariffGroups = new ArrayList<>();

    public TariffPlanGroupEditor()
    {
        super(TAB_ID, "Редактор групп тарифов");
        module = "tariff";

        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }

        trySetData();
        // The right side starts on the "info" card with the select-a-group prompt, because nothing
        // is being edited yet.
        rightPanelLayout.show(rightPanel, "info");
    }

    private void jbInit()
        throws Exception
    {

        // The codes do not follow list order: index 0 is code "1" and index 1 is code "4". New
        // groups therefore default to code 1 through setSelectedIndex(0).
        ComboBoxItem[] items = {
                new ComboBoxItem("1", "любого дня, начиная с сегодняшнего"),
                new ComboBoxItem("4", "любого дня, начиная с завтрашнего"),
                new ComboBoxItem("2", "начала недели"),
                new ComboBoxItem("3", "начала месяца")};

        transferMode = new JComboBox<>(items);

        tariffPlansTable = new BGUTable(tariffPlansTableModel);
        tariffPlansTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A mouse click on a plan row follows the same path as the toolbar's edit button, so both
        // open the selected row in TariffGroupTariffEditor.
        BGSwingUtilites.handleLDMouseClicked(tariffPlansTable, e -> toolbarPositionAction(BGDialogToolBar.ButtonData.EDIT_ITEM.getName()));

        tariffGroupTable = new BGUTable(tariffGroupTableModel);
        tariffGroupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BGSwingUtilites.handleLDMouseClicked(tariffGroupTable, e -> editItem());

        BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
        // Only the "ok" command saves; any other command from the panel discards the form.
        okCancelPanel.addActionListener(e -> exitGroupEditor(e.getActionCommand().equals("ok")));

        tariffGroupPosition.setMinimumSize(new Dimension(50, 24));
        tariffGroupDaysForward.setMinimumSize(new Dimension(100, 24));
        // This placeholder text is overwritten when an existing group loads. A new group resets
        // it to zero.
        tariffGroupDaysForward.setText("intTextField1");

        // groups panel
        JPanel leftPanel = new JPanel(new GridBagLayout());
        leftPanel.setBorder(new BGTitleBorder(" Группы тарифных планов "));
        leftPanel.add(getFilterPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0d, 0.0d, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        leftPanel.add(new JScrollPane(tariffGroupTable), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        // initial panel
        JPanel labelPanel = new JPanel(new GridBagLayout());
        JLabel selectGroupLabel = new JLabel("Выберите группу", SwingConstants.CENTER);
        labelPanel.add(selectGroupLabel, new GridBagConstraints(0, 1, 1, 1, 1.0d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 50, 0, 50), 0, 0));

        // tariff commands panel
        BGDialogToolBar tariffToolBar = new BGDialogToolBar();
        tariffToolBar.setDefaultButtons(
                e -> toolbarPositionAction(e.getActionCommand()),
                BGDialogToolBar.ButtonData.NEW_ITEM,
                BGDialogToolBar.ButtonData.EDIT_ITEM,
                BGDialogToolBar.ButtonData.DELETE_ITEM,
                BGDialogToolBar.ButtonData.SEPARATOR,
                BGDialogToolBar.ButtonData.REFRESH);
        tariffToolBar.setFloatable(false);
        tariffToolBar.setOrientation(SwingConstants.HORIZONTAL);

        JPanel transferDomainPanel = new JPanel(new GridBagLayout());
        transferDomainPanel.add(new BGLabeledControl(transferMode, "Разрешить переход с:"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        transferDomainPanel.add(new BGLabeledControl(domain, "Домен:"),
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0), 0, 0));

        // groups editor panel
        JPanel editorPanel = new JPanel(new GridBagLayout());
        editorPanel.add(new BGLabeledControl(tariffGroupTitle, "Наименование: "),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        editorPanel.add(new BGLabeledControl(tariffGroupPosition, "Позиция тарифного плана: "),
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        editorPanel.add(transferDomainPanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
        editorPanel.add(new BGLabeledControl(tariffGroupDaysForward, "Задания за (дней вперёд): "),
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        editorPanel.add(tariffToolBar, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
        editorPanel.add(new JScrollPane(tariffPlansTable),
                new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        editorPanel.add(okCancelPanel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

        // The card names "editor" and "info" must match the strings passed to
        // rightPanelLayout.show elsewhere, or the switch silently does nothing.
        rightPanel.setLayout(rightPanelLayout);
        rightPanel.add(editorPanel, "editor");
        rightPanel.add(labelPanel, "info");

        // The group table keeps its enabled state in a separate field; newItem, editItem and
        // deleteItem read it as an "editing in progress" flag.
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(SwingConstants.VERTICAL, leftPanel, rightPanel, 800L);
        this.setLayout(new GridBagLayout());
        this.add(splitPane,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Создание панели поиска для списка групп тарифов.
     *
     * @return {@link JPanel}
     */
    private JPanel getFilterPanel()
    {
        var clearButton = new BGButton("X");
        // Clearing the text and refiltering restores the full cached list, since blank text skips
        // filtering.
        clearButton.addActionListener(e -> {
            titleSearch.setText("");
            doFilterTariffGroup();
        });

        titleSearch.setHorizontalAlignment(SwingConstants.CENTER);
        // JTextField fires its action listener on Enter, so filtering runs when Enter is pressed,
        // not on each keystroke.
        titleSearch.addActionListener(e -> doFilterTariffGroup());

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Фильтр по названию:"),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0d, 0.0d,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 5), 0, 0));
        panel.add(titleSearch,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0d, 0.0d,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 5), 0, 0));
        panel.add(clearButton,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0d, 0.0d,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Фильтрация таблицы групп тарифных планов.
     */
    private void doFilterTariffGroup()
    {
        // Both sides are lower-cased, so the match is a case-insensitive substring test: "bas"
        // matches "Basic Plan" and "BASE".
        var txt = titleSearch.getText().toLowerCase();
        tariffGroupTableModel.setData(
                Utils.notBlankString(txt) ? tariffGroups.stream().filter(a -> a.getTitle().toLowerCase().contains(txt)).toList() : tariffGroups);
    }

    private void toolbarPositionAction(String command)
    {
        // Edits here touch only tariffPlansTableModel; nothing is sent to the server until OK in
        // exitGroupEditor.
        switch (BGDialogToolBar.ButtonData.of(command))
        {
            case NEW_ITEM:
            {
                // doApply appends the row to the table only while its id is below 1, which is how
                // a new entry differs from an edited one.
                new TariffGroupTariffEditor("Добавить тариф в группу", new TariffGroupTariff())
                    .open();

                break;
            }
            case EDIT_ITEM:
            {
                tariffPlansTableModel.optSelectedRow().ifPresentOrElse(
                    tariffGroupTariff -> new TariffGroupTariffEditor("Редактирование тарифа в группе", tariffGroupTariff)
                        .open(),
                    () -> ClientUtils.showErrorMessageDialog("Выберите строку для редактирования")
                );

                break;
            }
            case DELETE_ITEM:
            {
                // Rows are removed only from the local model. The deletion reaches the server with
                // the rest of the plan list when OK is pressed.
                tariffPlansTableModel.deleteSelectedRows();
                break;
            }
            case REFRESH:
            {
                if (JOptionPane.showConfirmDialog(
                    JOptionPane.getRootFrame(),
                    "Восстановить данные с сервера?",
                    "Восстановление",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    // Reloading runs editTariffGroup again for the same tariffGroupId, so unsaved
                    // form and plan-table changes are discarded.
                    editTariffGroup();
                }

                break;
            }
        }
    }

    @Override
    public void setData()
        throws Exception
    {
        // The cache is replaced and the table is shown unfiltered, even if the filter field still
        // holds text.
        tariffGroups = getTariffService().tariffGroupList();
        tariffGroupTableModel.setData(tariffGroups);
    }

    private void editTariffGroup()
    {
        // The domain list is built off the Swing thread, and get() below supplies the result or
        // throws. On failure an error is shown and the domain combo keeps its previous items.
        Async<List<Domain>> domainList = Async.of(() ->
        {
            List<Domain> list = getContext().getDirectory(Domain.class, 0).list();

            // Any domain that appears as another domain's parent is excluded below. Example: ids 1
            // (parent 0), 2 (parent 1) and 3 (parent 1) give parentIds {0, 1}, so the offered list
            // is "---", 2, 3.
            Set<Integer> parentIds = list.stream()
                .map(Domain::getParentId)
                .collect(Collectors.toSet());

            List<Domain> offeredDomains = new ArrayList<>(list.size() + 1);

            // This "---" entry is always at index 0; new groups select it, and its id is what gets
            // saved when no domain is picked.
            Domain domain = new Domain();
            domain.setTitle("---");
            offeredDomains.add(domain);

            // only leaf domains are offered
            list.stream()
                .filter(domain2 -> !parentIds.contains(domain2.getId()))
                .collect(Collectors.toCollection(() -> offeredDomains));

            return offeredDomains;
        });

        try
        {
            List<ComboBoxItem> items = new ArrayList<>();
            domainList.get().forEach(d -> items.add(new ComboBoxItem(String.valueOf(d.getId()), d.getTitle())));
            domain.setData(items);
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }

        // Disabling the table locks the group list until exitGroupEditor re-enables it.
        tariffGroupTable.setEnabled(false);
        // An id below 1 means a new group (newItem sets -1), so the fields are reset instead of
        // loaded from the server.
        if (tariffGroupId < 1)
        {
            tariffGroupTitle.setText("");
            tariffGroupPosition.setText("0");
            tariffGroupDaysForward.setText("0");
            transferMode.setSelectedIndex(0);
            tariffPlansTableModel.setData(new ArrayList<>());
            domain.setSelectedIndex(0);
        }
        else
        {
            try
            {
                TariffGroup tariffGroup = getTariffService().tariffGroupGet(tariffGroupId);
                // If the server returns null, the form fields keep whatever they showed before,
                // yet the editor card is still shown.
                if (tariffGroup != null)
                {
                    tariffGroupTitle.setText(tariffGroup.getTitle());
                    ClientUtils.setComboBoxSelection(transferMode, String.valueOf(tariffGroup.getTransferMode()));
                    tariffGroupPosition.setText(String.valueOf(tariffGroup.getPos()));
                    tariffGroupDaysForward.setText(String.valueOf(tariffGroup.getDaysForward()));
                    // Selection is matched by the id string. If the group's domain is not a leaf
                    // in the offered list, the combo keeps its current selection, whatever
                    // ClientUtils does on no match.
                    ClientUtils.setComboBoxSelection(domain, String.valueOf(tariffGroup.getDomainId()));
                    tariffPlansTableModel.setData(tariffGroup.getPlanList());
                }
            }
            catch (Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }

        rightPanelLayout.show(rightPanel, "editor");
    }

    @Override
    public void newItem()
    {
        // Ignored while another group is being edited, so that group's unsaved form is not
        // overwritten.
        if (tariffGroupTable.isEnabled())
        {
            tariffGroupId = -1;
            editTariffGroup();
        }
    }

    @Override
    public void editItem()
    {
        TariffGroup tariffGroup = tariffGroupTableModel.getSelectedRow();
        // Clicking a group row also calls this method, and it is likewise ignored during an edit.
        if (tariffGroup != null && tariffGroupTable.isEnabled())
        {
            tariffGroupId = tariffGroup.getId();
            editTariffGroup();
        }
    }

    @Override
    public void deleteItem()
    {
        TariffGroup tariffGroup = tariffGroupTableModel.getSelectedRow();
        if (tariffGroup != null && tariffGroupTable.isEnabled())
        {
            if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                    "Удалить группу тарифов '" + tariffGroup.getTitle() + "'?",
                    "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                try
                {
                    getTariffService().tariffGroupDelete(tariffGroup.getId());
                    // The list is reloaded from the server so the deleted group disappears from
                    // both the table and the filter cache.
                    setData();
                }
                catch (Exception ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }
    }

    private TariffService getTariffService()
    {
        // The service port is fetched once and reused for every later call.
        if (tariffService == null)
        {
            tariffService = getContext().getPort(TariffService.class);
        }
        return tariffService;
    }

    private void exitGroupEditor(boolean save)
    {
        if (save)
        {
            try
            {
                TariffGroup tariffGroup = new TariffGroup();
                // For a new group the id stays -1, as set by newItem.
                tariffGroup.setId(tariffGroupId);
                tariffGroup.setTitle(tariffGroupTitle.getText());
                tariffGroup.setPos((int)tariffGroupPosition.getValue());
                // The selected item's code is parsed back to an int; for example, "начала недели"
                // carries "2" and is saved as 2.
                tariffGroup.setTransferMode(Utils.parseInt(String.valueOf(((ComboBoxItem)transferMode.getSelectedItem()).getObject())));
                tariffGroup.setDaysForward(Utils.parseInt(tariffGroupDaysForward.getText()));
                tariffGroup.setDomainId(Utils.parseInt(String.valueOf(domain.getSelectedItem().getObject())));
                // The plan rows are passed straight from the table model, including rows added,
                // edited or deleted locally since loading.
                tariffGroup.setPlanList(tariffPlansTableModel.getRows());

                getTariffService().tariffGroupUpdate(tariffGroup);

                // The form is closed and the group table re-enabled only after a successful
                // update. If the update throws, the editor stays open with its data so the user
                // can retry or cancel.
                rightPanelLayout.show(rightPanel, "info");
                tariffGroupTable.setEnabled(true);
            }
            catch (Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
        else
        {
            rightPanelLayout.show(rightPanel, "info");
            tariffGroupTable.setEnabled(true);
        }

        // Runs after both save and cancel, and even after a failed save, so the group list is
        // refreshed in every case.
        trySetData();
    }

    @Override
    public int getModuleId()
    {
        return 0;
    }

    /**
     * Модель данных для таблицы редактирования тарифов в группе.
     */
    class TariffGroupTariffTableModel extends BGTableModel<TariffGroupTariff>
    {
        public TariffGroupTariffTableModel()
        {
            // The class name serves as this model's identifying key for the BGTableModel
            // superclass.
            super(TariffGroupTariffTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            // Columns are bound to TariffGroupTariff properties by the names "title", "comment",
            // "date1" and "date2".
            addColumnId();
            addColumn("Название", -1, 300, -1, "title",
                    true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", -1, 400, -1, "comment",
                    false);
            addColumn("Начало периода", -1, 100, -1, "date1",
                    true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY());
            addColumn("Конец периода", -1, 100, -1, "date2",
                    true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY());
        }
    }

    /**
     * Модель данных для таблицы со списком групп тарифов.
     */
    class TariffGroupTableModel extends BGTableModel<TariffGroup>
    {
        /**
         * Domain directory used only to turn each group's domainId into a title for display.
         */
        private Directory<Domain> directory = null;

        public TariffGroupTableModel()
        {
            super(TariffGroupTableModel.class.getName());
            try
            {
                // Runs while the outer editor's fields are being initialised, before its
                // constructor body and jbInit. On error the failure is only reported and directory
                // stays null.
                directory = TariffPlanGroupEditor.this.getContext().getDirectory(Domain.class);
            }
            catch (BGException e)
            {
                ClientUtils.showErrorMessageDialog(e);
            }
        }

        @Override
        protected void initColumns()
        {
            addColumn("Название", 100, 150, -1, "title",
                    true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Домен", 50, 100, -1, "domainId",
                    true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumnId();
        }

        @Override
        public Object getValue(TariffGroup tariffGroup, int column)
            throws Exception
        {
            String identifier = getIdentifier(column);

            // Only the domain column is converted; every other column falls through to the default
            // property lookup.
            if ("domainId".equals(identifier))
            {
                Domain domain = directory.get(tariffGroup.getDomainId());
                // A domainId with no directory entry, such as the "---" placeholder's, is shown as
                // "<Не установлен>".
                return domain == null ? "<Не установлен>" : domain.getTitle();
            }

            return super.getValue(tariffGroup, column);
        }
    }

    /**
     * Диалог редактирования тарифного плана в группе.
     */
    class TariffGroupTariffEditor extends BGEditorDialog<TariffGroupTariff>
    {

        private BGUComboBox<ComboBoxItem> tariffComboBox = new BGUComboBox<>();
        private BGControlPanelPeriodNoB tariffPanelPeriod = new BGControlPanelPeriodNoB();
        private JTextArea tariffComment = new JTextArea();

        public TariffGroupTariffEditor(String title, TariffGroupTariff data)
        {
            super(title, data);
        }

        @Override
        public void doDialogPanel()
        {
            // The plan list is loaded asynchronously and awaited by get(); on failure the combo
            // stays empty and the dialog is still built.
            Async<List<TariffPlan>> tariffPlanList = Async.of(() -> TariffPlanGroupEditor.this.getContext().getDirectory(TariffPlan.class).list());

            try
            {
                List<ComboBoxItem> tariffItemList = new ArrayList<>();
                tariffPlanList.get().forEach(tp -> tariffItemList.add(new ComboBoxItem(String.valueOf(tp.getId()), tp.getTitle())));
                tariffComboBox.setData(tariffItemList);
            }
            catch (Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }

            // gridy is incremented after each control, so each label and control pair occupies its
            // own row: 0, 1 and 2.
            var gridy = 0;
            panel.add(new JLabel("Тариф:"),
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0
                            , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
            panel.add(tariffComboBox,
                    new GridBagConstraints(1, gridy++, 1, 1, 1.0, 1.0
                            , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
            panel.add(new JLabel("Период:"),
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0
                            , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
            panel.add(tariffPanelPeriod,
                    new GridBagConstraints(1, gridy++, 1, 1, 1.0, 1.0
                            , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
            panel.add(new JLabel("Комментарий:"),
                    new GridBagConstraints(0, gridy, 1, 1, 0.0, 0.0
                            , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
            panel.add(getTariffCommentField(),
                    new GridBagConstraints(1, gridy++, 1, 1, 1.0, 1.0
                            , GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

            // A row's id holds the tariff plan's id (doApply copies it from the combo), so the
            // matching plan is preselected when editing.
            ClientUtils.setComboBoxSelection(tariffComboBox, String.valueOf(data.getId()));
            tariffPanelPeriod.setDateString1(TimeUtils.formatDate(data.getDate1()));
            tariffPanelPeriod.setDateString2(TimeUtils.formatDate(data.getDate2()));
            tariffComment.setText(data.getComment());
        }

        @Override
        public boolean doApply()
            throws Exception
        {
            // An id below 1 means the row is not in the table yet. The same object is appended
            // first and then filled, so the values set below appear in the table.
            if (data.getId() < 1)
            {
                tariffPlansTableModel.getRows().add(data);
            }
            ComboBoxItem cbItem = tariffComboBox.getSelectedItem();
            // Combo items are built with String.valueOf of the plan id, so this cast and parse
            // give back that id.
            data.setId(Utils.parseInt((String)cbItem.getObject()));
            data.setTitle(cbItem.toString());
            data.setDate1(tariffPanelPeriod.getDateFrom());
            data.setDate2(tariffPanelPeriod.getDateTo());
            data.setComment(tariffComment.getText());

            // The model holds this same object, so a UI refresh is enough to show the edited
            // values.
            tariffPlansTable.updateUI();

            return true;
        }

        private JScrollPane getTariffCommentField()
        {
            JScrollPane commentScrollPane = new JScrollPane(tariffComment);
            // Line wrapping together with the disabled horizontal scrollbar keeps long comments
            // inside the fixed 100 by 100 box.
            tariffComment.setLineWrap(true);
            Dimension dimension = new Dimension(100, 100);
            commentScrollPane.setMinimumSize(dimension);
            commentScrollPane.setPreferredSize(dimension);
            commentScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            return commentScrollPane;
        }
    }
}
