/*
 * Edits the tariff part of a contract pattern: a top table picks one default tariff group by radio
 * button, and a bottom table lists tariff plans, each with a position, a group and a start/end
 * period rule. Tariff rows come in through setPatternData as colon-joined strings, are edited in
 * place by the TariffEditor dialog, and go out again as strings in setRequestData. setData fills
 * the group table and setPatternData only marks a row that is already there, so group rows must be
 * loaded before the pattern is applied. TariffModel turns a row's group id and period rule into
 * display values.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioButtonTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.table.PatternTable;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.table.PatternTableModelItem;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.bean.RowData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

public class PatternTariffTabPanel
    extends PatternBaseTabPanel
{
    /**
     * Request attribute name under which the encoded tariff rows are sent.
     */
    private static final String TARIFF = "tariff";

    /**
     * Filled on first use by getTariffService rather than at construction.
     */
    private TariffService tariffService = null;
    private TariffModel tariffTableModel = new TariffModel(TariffModel.class.getName());
    private BGUTable tariffTable = new BGUTable(tariffTableModel);

    private TariffGroupModel tariffGroupTableModel = new TariffGroupModel(TariffGroupModel.class.getName());
    private PatternTable tariffGroupTable = new PatternTable(tariffGroupTableModel);

    /**
     * Start-of-period modes; the key goes into RowData.periodModeFrom and later into
     * TimeUtils.getPeriodFrom. The first entry, "currentDate", is also the editor's fallback when
     * a row holds an unknown key.
     */
    private List<KeyValue> tariffPeriodModeFrom = Arrays.asList(
            new KeyValue("currentDate", "С текущей даты"),
            new KeyValue("nextDate", "Со следующего дня"),
            new KeyValue("nextWeek", "С следующего понедельника"),
            new KeyValue("nextMonth", "С 1 числа следующего месяца"),
            new KeyValue("nextYear", "С 1 числа следующего года"),
            new KeyValue("plusDay", "Текущая дата плюс дней:"),
            new KeyValue("plusMonth", "Текущая дата плюс месяцев:"),
            new KeyValue("plusMonth1", "Текущая дата плюс месяцев (с начала):"),
            new KeyValue("plusYear", "Текущая дата плюс год:"),
            new KeyValue("plusYear1", "Текущая дата плюс год (с начала):"));

    /**
     * End-of-period modes, resolved against the computed start date. The first entry, "unlim", is
     * the editor's fallback and matches the default that setPatternData pads in.
     */
    private List<KeyValue> tariffPeriodModeTo =
            Arrays.asList(
                    new KeyValue("unlim", "бессрочно"),
                    new KeyValue("currentDate", "До начала"),
                    new KeyValue("nextDate", "До следующего дня"),
                    new KeyValue("endWeek", "До воскресенья"),
                    new KeyValue("endMonth", "До конца месяца"),
                    new KeyValue("endYear", "До конца года"),
                    new KeyValue("plusDay", "Начало плюс дней:"),
                    new KeyValue("plusMonth", "Начало плюс месяцев:"),
                    new KeyValue("plusMonth31", "Начало плюс месяцев (до конца):"),
                    new KeyValue("plusYear", "Начало плюс год:"),
                    new KeyValue("plusYear31", "Начало плюс год (до конца):"));

    public PatternTariffTabPanel(Document moduleDoc)
    {
        // The group panel has weighty 0 and the tariff panel 1, so only the tariff table grows
        // when the tab is resized.
        int gridy = 0;
        setLayout(new GridBagLayout());
        add(getTariffGroupPanel(), new GridBagConstraints(0, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(getTariffPanel(), new GridBagConstraints(0, gridy++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private TariffService getTariffService()
    {
        // Looks the port up once from the context and reuses it for every later editor dialog.
        if (tariffService == null)
        {
            tariffService = getContext().getPort(TariffService.class);
        }
        return tariffService;
    }

    private JPanel getTariffGroupPanel()
    {
        setMouseListener(tariffGroupTable, 0);
        // A fixed minimum and preferred size keeps the group table from collapsing inside the
        // GridBagLayout.
        Dimension dimension = new Dimension(500,200);
        JScrollPane scrollPane = new JScrollPane(tariffGroupTable);
        scrollPane.setMinimumSize(dimension);
        scrollPane.setPreferredSize(dimension);
        int gridy = 0;

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Группа тарифов по умолчанию:"), new GridBagConstraints(0, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(scrollPane, new GridBagConstraints(0, gridy++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
        return panel;
    }

    private JPanel getTariffPanel()
    {
        tariffTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        Action newAction = new AbstractAction("new", ClientUtils.getIcon("item_add"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // The new row is not put in the table here; doApply adds it only if the dialog is
                // confirmed. Group -1 makes the editor preselect "По умолчанию", and position "0"
                // fills the position field.
                RowData rowData = new RowData();
                rowData.setPosition("0");
                rowData.setGroupId(-1);
                new TariffEditor("Добавление тарифа", rowData).open();
            }
        };

        Action editAction = new AbstractAction("edit", ClientUtils.getIcon("item_edit"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // Opens the editor on the selected RowData itself, so a confirmed edit changes the
                // row already in the table; with no selection an error message is shown instead.
                tariffTableModel.optSelectedRow()
                        .ifPresentOrElse(rowData -> new TariffEditor("Редактирование тарифа", rowData).open(), () -> ClientUtils.showErrorMessageDialog("Выберите тариф для редактироваия"));
            }
        };

        Action deleteAction = new AbstractAction("delete", ClientUtils.getIcon("item_delete"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // With no selection the action does nothing and shows no message.
                RowData rowData = tariffTableModel.getSelectedRow();
                if (rowData != null)
                {
                    // showConfirmDialog offers Yes/No/Cancel; OK_OPTION has the same value as
                    // YES_OPTION, so "Yes" confirms the deletion.
                    if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить выбранные записи?") == JOptionPane.OK_OPTION)
                    {
                        tariffTableModel.deleteRow(rowData);
                    }

                }
            }
        };

        BGDialogToolBar tariffToolBar = new BGDialogToolBar();
        tariffToolBar.add(newAction);
        tariffToolBar.add(editAction);
        tariffToolBar.add(deleteAction);
        tariffToolBar.compact();

        setMouseListener(tariffTable, 0);

        JPanel topPanle = new JPanel(new GridBagLayout());
        topPanle.add(new JLabel("Тарифы:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        topPanle.add(tariffToolBar, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(topPanle, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        panel.add(new JScrollPane(tariffTable), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, -114, 0, 0), 0, 0));

        return panel;
    }

    @Override
    public void setData(PatternData patternData)
    {
        // Replaces all group rows with the pattern data's group list, each with no selection;
        // setPatternData marks the chosen one later.
        tariffGroupTableModel.setData(patternData.getTariffGroupList().stream()
                .map(a -> new PatternTableModelItem(a))
                .toList());
    }

    @Override
    public void setPatternData(ContractPattern contractPattern)
    {
        // Any exception stops parsing at that entry and shows an error, but the rows parsed before
        // it are still loaded below.
        List<RowData> currentRariffRowData = new ArrayList<>();
        try
        {
            Directory<TariffPlan> tariffPalnDirectory = getContext().getDirectory(TariffPlan.class);
            // format: id:position:groupId:modeFrom:valueFrom:modeTo:valueTo, short entries get defaults
            for (String tariff : contractPattern.getTariffPlanList())
            {
                // Entries with fewer fields are padded to seven. "15" becomes
                // "15:0:-1:currentDate:0:unlim:0" and "15:3" becomes
                // "15:3:-1:currentDate:0:unlim:0". Entries with three or more fields are not
                // padded; getInt and getString supply defaults for any fields that are still
                // missing.
                String[] aa = tariff.split(":");
                int tariffId = Utils.parseInt(aa[0]);

                TariffPlan tariffPlan = tariffPalnDirectory.get(tariffId);
                // A tariff id that is not in the directory is skipped, so it is not shown and is
                // left out when setRequestData rebuilds the list.
                if (tariffPlan == null)
                {
                    continue;
                }
                if (aa.length < 2)
                {
                    tariff += ":0:-1:currentDate:0:unlim:0";
                }
                else if (aa.length < 3)
                {
                    tariff += ":-1:currentDate:0:unlim:0";
                }
                // Splits again so the padded fields are read. String.split drops trailing empty
                // strings, so "15:3:" yields two fields, not three.
                aa = tariff.split(":");
                RowData rowData = new RowData();
                rowData.setId(tariffId);
                rowData.setGroupId(getInt(aa, 2, -1));
                rowData.setPosition(String.valueOf(getInt(aa, 1, 0)));
                rowData.setTitle(tariffPlan.getTitle());
                rowData.setPeriodModeFrom(getString(aa, 3, "currentDate"));
                rowData.setPeriodValueFrom(getInt(aa, 4, 0));
                rowData.setPeriodModeTo(getString(aa, 5, "unlim"));
                rowData.setPeriodValueTo(getInt(aa, 6, 0));
                currentRariffRowData.add(rowData);
            }
        }
        catch (Exception e)
        {
            ClientUtils.showErrorMessageDialog(e);
        }
        tariffTableModel.setData(currentRariffRowData);

        // Only the first group id is used. An empty list means 0, and every group row is
        // deselected except the one with that id; if no row has it, none stays selected.
        List<Integer> tariffGroupList = contractPattern.getTariffGroupList();
        int tarifGroupId = tariffGroupList.size() > 0 ? tariffGroupList.get(0) : 0;

        tariffGroupTableModel.getRows().stream()
                .forEach(e -> e.setSelected(e.getId() == tarifGroupId));
    }

    /**
     * The default applies only when the field is past the end of the array. A present field is
     * always passed to Utils.parseInt, whatever its text.
     */
    private int getInt(String[] data, int index, int defValue)
    {
        if (data != null && data.length > index)
        {
            return Utils.parseInt(data[index]);
        }
        return defValue;
    }

    private String getString(String[] data, int index, String defValue)
    {
        if (data != null && data.length > index)
        {
            return data[index];
        }
        return defValue;
    }

    @Override
    public void resetData()
    {
        // Clears every tariff row and puts the group selection back on id 0, the same value
        // setPatternData uses for an empty group list.
        tariffTableModel.deleteRows();

        tariffGroupTableModel.getRows().stream()
                .forEach(e -> e.setSelected(e.getId() == 0));
    }

    @Override
    public boolean setRequestData(Request request)
    {
        // Builds the same seven-field form setPatternData reads. A row with id 15, position "3",
        // group -1, currentDate/0 and unlim/0 gives "15:3:-1:currentDate:0:unlim:0". The position
        // text is normalised through parseInt.
        List<String> tariffPlans = new ArrayList<>();
        tariffTableModel.getRows().stream()
                .forEach(rowData -> {
                    String tpid = String.valueOf(rowData.getId());
                    tpid += ":" + Utils.parseInt(rowData.getPosition());
                    tpid += ":" + String.valueOf(rowData.getGroupId());
                    tpid += ":" + rowData.getPeriodModeFrom();
                    tpid += ":" + rowData.getPeriodValueFrom();
                    tpid += ":" + rowData.getPeriodModeTo();
                    tpid += ":" + rowData.getPeriodValueTo();
                    tariffPlans.add(tpid);
                });
        request.setAttribute(TARIFF, Utils.toString(tariffPlans));
        // Sends every row marked as selected, not only the first; with the radio renderer this is
        // normally a single id.
        request.setAttribute("tgid", Utils.toString(
                tariffGroupTableModel.getRows().stream()
                        .filter(e -> e.isSelected())
                        .map(t -> t.getId())
                        .collect(Collectors.toList())));
        // Always reports success; no field here is checked before sending.
        return true;
    }

    /**
     * Dialog that writes its inputs straight into the RowData it was opened with; the same object
     * is the one shown, or later added, in the tariff table.
     */
    class TariffEditor extends BGEditorDialog<RowData>
    {
        private BGUList<IdTitle> tariffs = new BGUList<>();
        private BGUComboBox<IdTitle> tariffGroup = new BGUComboBox<>();
        private BGUComboBox<KeyValue> periodModeFrom = new BGUComboBox<>();
        private BGUComboBox<KeyValue> periodModeTo = new BGUComboBox<>();
        private JTextField periodValueFrom = new JTextField(5);
        private JTextField periodValueTo = new JTextField(5);
        private JTextField position = new JTextField(5);

        public TariffEditor(String title, RowData data)
        {
            super(title, data);
        }

        @Override
        public void doDialogPanel()
        {
            tariffs.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            JScrollPane scrollPane = new JScrollPane(tariffs);
            scrollPane.setMinimumSize(new Dimension(500, 250));
            scrollPane.setPreferredSize(new Dimension(500, 250));

            panel.add(new JLabel("Тариф:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(scrollPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Период:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
            panel.add(getPeriodPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
            panel.add(getGroupAndPositionPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));
            List<IdTitle> tariffData = new ArrayList<>();
            List<IdTitle> tariffGroupItems = new ArrayList<>();
            try
            {
                // Fills the tariff list from the service on every opening of the dialog, so it
                // always shows the current plans.
                getTariffService().tariffPlanList(new ArrayList<>(), null, null).stream()
                        .forEach(g -> tariffData.add(new IdTitle(g.getId(), g.getTitle())));
                tariffs.setData(tariffData);

                // The two synthetic entries -1 and 0 come first, and TariffModel shows the same
                // labels for these ids in the group column.
                tariffGroupItems.add(new IdTitle(-1, "По умолчанию"));
                tariffGroupItems.add(new IdTitle(0, "<не установлена>"));
                getTariffService().tariffGroupList()
                        .forEach(g -> tariffGroupItems.add(new IdTitle(g.getId(), g.getTitle())));
                tariffGroup.setData(tariffGroupItems);
            }
            catch (Exception ex)
            {
                // After a failure the lists hold whatever was added before it, and the dialog
                // still opens.
                ClientUtils.showErrorMessageDialog(ex);
            }

            if (tariffData.isEmpty())
            {
                tariffs.setSelectedIndex(-1);
            }
            else
            {
                // Tries to select the row's current tariff id, with -1 passed for the case where
                // it cannot be found.
                ClientUtils.setListSelection(tariffs, data.getId(), -1);
            }

            // A group id that matches no entry falls back to the first item, -1 "По умолчанию".
            tariffGroup.setSelectedItem(tariffGroupItems.stream()
                    .filter(a -> a.getId() == data.getGroupId())
                    .findFirst()
                    .orElse(tariffGroupItems.get(0)));

            position.setText(String.valueOf(data.getPosition()));
            // Mode keys not found in the lists fall back to the first entry: "currentDate" for the
            // start and "unlim" for the end.
            periodModeFrom.setSelectedItem(tariffPeriodModeFrom.stream()
                    .filter(a -> a.getKey().equals(data.getPeriodModeFrom()))
                    .findFirst()
                    .orElse(tariffPeriodModeFrom.get(0)));
            periodValueFrom.setText(String.valueOf(data.getPeriodValueFrom()));
            periodModeTo.setSelectedItem(tariffPeriodModeTo.stream()
                    .filter(a -> a.getKey().equals(data.getPeriodModeTo()))
                    .findFirst()
                    .orElse(tariffPeriodModeTo.get(0)));
            periodValueTo.setText(String.valueOf(data.getPeriodValueTo()));
        }

        private JPanel getGroupAndPositionPanel()
        {
            position.setHorizontalAlignment(JTextField.CENTER);
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Группа тарифов:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(tariffGroup, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

            panel.add(new JLabel("Позиция:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));
            panel.add(position, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

            return panel;
        }

        private JPanel getPeriodPanel()
        {
            periodValueFrom.setHorizontalAlignment(JTextField.CENTER);
            periodValueTo.setHorizontalAlignment(JTextField.CENTER);
            // Both combos draw on the panel's shared mode lists, whose keys doApply copies back
            // into the row.
            periodModeFrom.setData(tariffPeriodModeFrom);
            periodModeTo.setData(tariffPeriodModeTo);
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Начало:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            // Each mode combo stretches in column 1, and its number field sits in column 2 beside
            // it.
            panel.add(periodModeFrom, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(periodValueFrom, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

            panel.add(new JLabel("Окончание:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(periodModeTo, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(periodValueTo, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

            return panel;
        }

        @Override
        public boolean doApply() throws Exception
        {
            // A tariff plan must be picked; returning false keeps the row as it was.
            IdTitle idTitle = tariffs.getSelectedValue();
            if (idTitle == null)
            {
                ClientUtils.showErrorMessageDialog("Выберите \"Тариф\"!");
                return false;
            }

            // Id 0 marks a row not yet in the table. It is appended before its fields are filled,
            // which works because the table holds this same object and is refreshed below. An
            // edited row already in the table has a non-zero id and is only changed.
            if (data.getId() == 0)
            {
                tariffTableModel.addRow(data);
            }

            data.setId(idTitle.getId());
            data.setTitle(idTitle.getTitle());
            data.setValue(true);
            data.setGroupId(tariffGroup.getSelectedItem().getId());
            // Stores the position as the parseInt result turned back into text, so the position
            // field and the saved string agree.
            data.setPosition(String.valueOf(Utils.parseInt(position.getText())));
            data.setPeriodModeFrom(periodModeFrom.getSelectedItem().getKey());
            data.setPeriodValueFrom(Utils.parseInt(periodValueFrom.getText()));
            data.setPeriodModeTo(periodModeTo.getSelectedItem().getKey());
            data.setPeriodValueTo(Utils.parseInt(periodValueTo.getText()));
            // The row was changed outside the model's setters, so the table is told to redraw
            // every row.
            tariffTableModel.fireTableDataChanged();
            return true;
        }
    }

    /**
     * Group table with an id column, an editable-looking radio column bound to the item's
     * "selected" property, and a title column.
     */
    class TariffGroupModel
            extends BGTableModel<PatternTableModelItem>
    {

        public TariffGroupModel(String name)
        {
            super(name);
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn("V", 50, 50, 50, "selected", false, new RadioButtonTableCellRenderer());
            addColumn("Название", -1, -1, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    /**
     * Tariff table; "groupId" and "period" are computed for display in getValueAt, while the other
     * columns read RowData properties through the base model.
     */
    class TariffModel
        extends BGTableModel<RowData>
    {
        /**
         * Loaded once in the constructor. If loading fails an error is shown and the field stays
         * null.
         */
        private Directory<TariffGroup> tariffGroupDirectory = null;

        public TariffModel(String name)
        {
            super(name);

            try
            {
                tariffGroupDirectory = getContext().getDirectory(TariffGroup.class);
            }
            catch (BGException e)
            {
                ClientUtils.showErrorMessageDialog(e);
            }
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn("Позиция", 90, 90, 90, "position", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Наименование тарифа", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            // Bound to groupId, but getValueAt replaces the number with a title.
            addColumn("Тарифная группа", -1, -1, -1, "groupId", true, HorizontalAlignmentTableCellRenderer.LEFT());
            // The value for this column is the computed Period built in getValueAt, not a stored
            // field.
            addColumn("Период", Period.class, 200, 200, 200, "period", true);
        }

        @Override
        public Object getValueAt(RowData rowData, int column) throws Exception
        {
            String identifier = getIdentifier(column);
            if ("groupId".equals(identifier))
            {
                int groupId = rowData.getGroupId();
                // -1 and 0 are the two synthetic entries the editor offers ahead of the real
                // groups.
                if (groupId == -1)
                {
                    return "По умолчанию";
                }


                if (groupId == 0)
                {
                    return "<не установлена>";
                }

                TariffGroup tariffGroup = tariffGroupDirectory.get(groupId);

                // A group id that is missing from the directory is shown with its number so the
                // row can still be identified.
                return (tariffGroup != null ? tariffGroup.getTitle() : "<группа не найдена #" + groupId + ">");
            }
            else if ("period".equals(identifier))
            {
                // The start is computed from today's date each time the cell is drawn, so the
                // dates shown change with the current day. The end is computed from that start,
                // not from today.
                LocalDate periodFrom = TimeUtils.getPeriodFrom(LocalDate.now(),
                        rowData.getPeriodModeFrom(),
                        rowData.getPeriodValueFrom());
                LocalDate periodTo = TimeUtils.getPeriodTo(periodFrom,
                        rowData.getPeriodModeTo(),
                        rowData.getPeriodValueTo());
                return new Period(periodFrom, periodTo);
            }

            // Every other column, including position and title, is read by the base model using
            // the column's property name.
            return super.getValueAt(rowData, column);
        }
    }
}
