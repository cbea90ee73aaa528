/*
 * Provides a Swing panel that lists the activation modes of a tariff option in a table and edits
 * them through a nested dialog. setData loads the list into the table model, and getData returns
 * the model's own row list, so every add, edit and delete is made to that one list. The dialog
 * builds its controls, reads the stored activation period string, or converts the older
 * periodMode/periodCol fields into one, and spreads its parts over combos, text fields and two
 * radio buttons. On apply it rebuilds the string in the same "start-end" format, clears the older
 * fields, writes every setting back into the row object and refreshes the table.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * The table and the toolbar share one GridBagLayout: the toolbar takes row 0 and does not grow,
 * while the scrolled table takes row 1 and absorbs all extra space.
 */
public class TariffOptionActivateModesEditor extends BGUPanel {

    /**
     * Holds the rows that are shown, returned by getData and edited in place by the dialog.
     */
    private TariffOptionActivateModeTableModel model;
    private BGUTable table;

    public TariffOptionActivateModesEditor() {
        super(new GridBagLayout());
        init();
    }

    @Override
    protected void jbInit() {
        model = new TariffOptionActivateModeTableModel();
        table = new BGUTable(model);
        // The "mode" prefix is the same one used by the action ids declared in initActions.
        BGSwingUtilites.handleEdit("mode", table, this);

        BGDialogToolBar toolBar = new BGDialogToolBar();
        add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 0), 0, 0));
        add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));

        // Builds the toolbar from the actions whose ids start with "mode", so it relies on
        // initActions having registered them.
        BGSwingUtilites.buildToolBar(toolBar, this, "mode");
        toolBar.setFloatable(false);
        toolBar.compact();
    }

    /**
     * Replaces the rows in the table model with the given list.
     */
    public void setData(List<TariffOptionActivateMode> modeList) {
        model.setData(modeList);
    }

    @Override
    protected void initActions() {

        // Creates a blank mode dated today with periodCol 1 and opens the dialog. Its apply step
        // appends the object to the table only when its id is 0. If its activate period string is
        // null, the dialog's conversion reads periodCol 1 as an "on" duration of one unit.
        new DefaultAction("mode.new", "Добавить режим",
            ICON_NEW)
        {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException
            {
                TariffOptionActivateMode tariffOptionActivateMode = new TariffOptionActivateMode();
                tariffOptionActivateMode.setDateFrom(new Date());
                tariffOptionActivateMode.setPeriodCol(1);
                new TariffOptionActivateModeEditor("Добавить режим", tariffOptionActivateMode).open();
            }

            // Ignores the requested state and keeps the action enabled, so it stays clickable even
            // when the table has no selection.
            @Override
            public void setEnabled(boolean newValue)
            {
                super.setEnabled(true);
            }
        };

        new DefaultAction("mode.edit", "Редактировать режим",
            ICON_EDIT)
        {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException
            {
                // The dialog edits this same object. Changes reach the table only through
                // fireTableDataChanged in doApply.
                TariffOptionActivateMode mode = model.getSelectedRow();
                if (mode == null) {
                    return;
                }
                // With no selected row the action does nothing, which is why the forced enabled
                // state is harmless here.
                new TariffOptionActivateModeEditor("Редактирование режима", mode).open();
            }

            @Override
            public void setEnabled(boolean newValue)
            {
                super.setEnabled(true);
            }
        };

        new DefaultAction("mode.delete", "Удалить режим",
            ICON_DELETE)
        {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException
            {
                // Removes the selected rows from the model, and so from the list getData returns.
                model.deleteSelectedRows();
            }

            @Override
            public void setEnabled(boolean newValue)
            {
                super.setEnabled(true);
            }
        };
    }

    /**
     * Returns the live row list, including new modes that the dialog appended with id -1.
     */
    public List<TariffOptionActivateMode> getData() {
        return model.getRows();
    }

    /**
     * Table model with six columns. The identifiers given to addColumn are the keys that getValue
     * switches on.
     */
    class TariffOptionActivateModeTableModel extends BGTableModel<TariffOptionActivateMode> {
        public TariffOptionActivateModeTableModel() {
            super(TariffOptionActivateModeTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumn("Период", 180, 180, 180, "period", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Название", -1, 150, -1, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Деактивация", -1, 150, 150, "deactivate", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Реактивация", -1, 150, 150, "reactivate", false, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Тип расхода", -1, 200, 300, "chargeTypeTitle", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Стоимость", 100, 100, 100, "chargeSumma", false, DecimalTableCellRenderer.DEFAULT());
        }

        /**
         * Resolves a cell by its column identifier. The period column builds a Period from the two
         * dates. The activation columns turn numeric codes into text, and the charge columns fall
         * through to the base class.
         */
        @Override
        public Object getValue(TariffOptionActivateMode val, int column) throws Exception {
            String identifier = getIdentifier(column);
            switch (identifier) {
                case "period":
                    return new Period(val.getDateFrom(), val.getDateTo());
                case "title":
                    return val.getTitle();
                case "deactivate":
                    // A row with a nonzero periodCol shows these two columns blank. doApply always
                    // sets periodCol to 0, so any row saved through the dialog shows them.
                    if (val.getPeriodCol() != 0) {
                        return "";
                    }
                    // Codes follow the ids in getDeactivatePanel, for example 4 shows as end of
                    // hour. A code outside 0..5 gives a null cell.
                    switch (val.getDeactivationMode()) {
                        case 0:
                            return "моментально";
                        case 1:
                            return "до конца дня";
                        case 2:
                            return "до конца недели";
                        case 3:
                            return "до конца месяца";
                        case 4:
                            return "до конца часа";
                        case 5:
                            return "до конца года";
                        default:
                            return null;
                    }
                case "reactivate":
                    if (val.getPeriodCol() != 0) {
                        return "";
                    }
                    // Reactivation code 0 means forbidden and 1 means allowed. Any other value
                    // gives a null cell.
                    switch (val.getReactivationMode()) {
                        case 0:
                            return "запрещена";
                        case 1:
                            return "разрешена";
                        default:
                            return null;
                    }
                default:
                    return super.getValue(val, column);
            }
         }

    }

    /**
     * Modal editor for one mode. doDialogPanel fills the controls from data, and doApply validates
     * the controls and writes them back into the same object.
     */
    class TariffOptionActivateModeEditor extends BGEditorDialog<TariffOptionActivateMode> {


        private BGTextField title = new BGTextField(40);

        private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();

        /**
         * The value, unit and alignment of the start offset, used only when the start is "now+".
         */
        private IntTextField periodFromValue = new IntTextField(5);
        private BGUComboBox<KeyValue> periodFromStart = new BGUComboBox<>();
        private BGUComboBox<KeyValue> periodFromUnit = new BGUComboBox<>();
        private BGUComboBox<KeyValue> periodFromMode = new BGUComboBox<>();

        /**
         * The length of the "on" duration, for example 40 and day.
         */
        private IntTextField periodDurationValue = new IntTextField(5);
        private BGUComboBox<KeyValue> periodDurationUnit = new BGUComboBox<>();

        /**
         * The end offset: a base ("unlim", "start+", "now+"), a value, a unit and an end
         * alignment.
         */
        private IntTextField periodToValue = new IntTextField(5);
        private BGUComboBox<KeyValue> periodToStart = new BGUComboBox<>();
        private BGUComboBox<KeyValue> periodToUnit = new BGUComboBox<>();
        private BGUComboBox<KeyValue> periodToMode = new BGUComboBox<>();

        private BGUComboBox<IdTitle> deactivationModeCB = new BGUComboBox<>();
        private BGUComboBox<IdTitle> reactivationModeCB = new BGUComboBox<>();

        /**
         * Filled from ChargeService in doDialogPanel. Each item carries the charge type id and
         * title.
         */
        private BGComboBox<ComboBoxItem> chargeTypeCB = new BGComboBox<>();
        private BGUComboBox<IdTitle> deleteModeCB = new BGUComboBox<>();
        private BGUComboBox<IdTitle> deleteChargeModeCB = new BGUComboBox<>();
        private FloatTextField chargeSummTF = new FloatTextField(8);

        /**
         * Groups the "on" and "end" radios. Their action commands are the first token of the end
         * part of the period string.
         */
        private ButtonGroup periodEndButtonGroup = new ButtonGroup();

        /**
         * Unit keys shared by the start, duration and end unit combos. The keys are written into
         * the period string, so they must not contain "-" or "_", the separators the parser splits
         * on.
         */
        List<KeyValue> periodUnitData = Arrays.asList(
            new KeyValue("min", "минута"),
            new KeyValue("hour", "час"),
            new KeyValue("day", "день"),
            new KeyValue("week", "неделя"),
            new KeyValue("month", "месяц"),
            new KeyValue("year", "год")
        );

        public TariffOptionActivateModeEditor(String title, TariffOptionActivateMode data) {
            super(title, data);
        }

        /**
         * The sub-panels are built first because they fill the combo data and register the radios.
         * The selection code below looks items up through getData() and the button group's
         * elements, so it needs them in place. The enabled states are synced last.
         */
        @Override
        public void doDialogPanel()
        {
            panel.add(new JLabel("Название:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Период:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
            panel.add(period, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 5, 0, 3), 0, 0));
            panel.add(new JLabel("Активация:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
            panel.add(getPeriodModePanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
            panel.add(getDeactivatePanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
            panel.add(getDeletePanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Стоимость активации тарифной опции (расход):"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
            panel.add(getChargePanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));

            // The arguments passed to chargeTypeList are fixed. If loading fails, an error dialog
            // is shown and the combo stays empty. doApply then refuses to save because no charge
            // type is selected.
            try {
                DefaultComboBoxModel<ComboBoxItem> comboBoxModel = new DefaultComboBoxModel<>();
                ChargeService chargeService = TariffOptionActivateModesEditor.this.getContext().getPort(ChargeService.class);
                for (ChargeType type : chargeService.chargeTypeList(1, 0, false)) {
                    comboBoxModel.addElement(new ComboBoxItem(type.getId(), type.getTitle()));
                }
                chargeTypeCB.setModel(comboBoxModel);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }

            title.setText(data.getTitle());
            period.setDateFrom(data.getDateFrom());
            period.setDateTo(data.getDateTo());

            // A null string means an older mode that has only periodMode and periodCol.
            String value = data.getActivatePeriod();
            if (value == null) {
                // конвертация
                Map<Integer, String> unitMap1 = Map.of(1, "min",2, "hour",3, "day",4, "week",5, "month",6, "year");
                Map<Integer, String> unitMap2 = Map.of(1, "minStart",2, "hourStart",3, "dayStart",4, "weekStart",5, "monthStart",6, "yearStart");
                // modeValue[0] is a unit code from 1 to 6, and modeValue[1] picks the start style.
                // Example: {5, 3} gives "now+_1_month_monthStart". Style 2 uses offset 0, and
                // style 4 forces the unit to hour. Unknown unit codes fall back to month.
                int[] modeValue = TariffOptionActivateMode.mode(data.getPeriodMode());
                if (modeValue[1] == 1) {
                    value = "now";
                } else {
                    value = "now+_" + (modeValue[1] == 2 ? "0":"1")
                        + "_" + (modeValue[1] == 4 ? "hour" : unitMap1.getOrDefault(modeValue[0],"month"))
                        + "_" + (unitMap2.getOrDefault(modeValue[0], "monthStart"));
                }

                // periodCol 0 gives an open end. Any other value becomes an "on" duration in the
                // same unit. Example: periodCol 3 with unit code 3 and style 1 gives
                // "now-on_3_day".
                int periodCol = data.getPeriodCol();
                if (periodCol == 0) {
                    value += "-end_unlim";
                } else {
                    value += "-on_" + periodCol + "_" + unitMap1.getOrDefault(modeValue[0],"month");
                }
            }
            // Example: "now+_1_month_monthStart-on_40_day" splits into start [now+, 1, month,
            // monthStart] and end [on, 40, day]. A plain "now" start gives the single token [now].
            String[] startEnd = value.split("-");
            String[] start = startEnd[0].split("_");
            String[] end = startEnd[1].split("_");

            // Unknown keys fall back to the first item of the combo, which is "now" for the start
            // base.
            periodFromStart.setSelectedItem(periodFromStart.getData().stream().filter(a -> a.getKey().equals(start[0])).findFirst().orElse(periodFromStart.getData().get(0)));
            if ("now+".equals(start[0])) { // now+_1_month_monthStart
                periodFromValue.setText(start[1]);
                periodFromUnit.setSelectedItem(periodUnitData.stream().filter(a -> a.getKey().equals(start[2])).findFirst().orElse(periodUnitData.get(0)));
                periodFromMode.setSelectedItem(periodFromMode.getData().stream().filter(a -> a.getKey().equals(start[3])).findFirst().orElse(periodFromMode.getData().get(0)));
            }

            // Selects the radio whose command equals end[0]. If none matches, the "на" radio,
            // created selected, stays selected.
            periodEndButtonGroup.getElements().asIterator().forEachRemaining(a -> {
                if (a.getActionCommand().equals(end[0])) {
                    a.setSelected(true);
                }
            });
            if ("on".equals(end[0])) { // on_40_day
                periodDurationValue.setText(end[1]);
                periodDurationUnit.setSelectedItem(periodUnitData.stream().filter(a -> a.getKey().equals(end[2])).findFirst().orElse(periodUnitData.get(0)));
            } else { // end_now+_5_day_weekEnd или end_unlim
                periodToStart.setSelectedItem(periodToStart.getData().stream().filter(a -> a.getKey().equals(end[1])).findFirst().orElse(periodToStart.getData().get(0)));
                if (!"unlim".equals(end[1])) {
                    periodToValue.setText(end[2]);
                    periodToUnit.setSelectedItem(periodUnitData.stream().filter(a -> a.getKey().equals(end[3])).findFirst().orElse(periodUnitData.get(0)));
                    periodToMode.setSelectedItem(periodToMode.getData().stream().filter(a -> a.getKey().equals(end[4])).findFirst().orElse(periodToMode.getData().get(0)));
                }
            }
            deactivationModeCB.setSelectedItem(data.getDeactivationMode());
            reactivationModeCB.setSelectedItem(data.getReactivationMode());
            deleteModeCB.setSelectedItem(data.getDeleteMode());
            deleteChargeModeCB.setSelectedItem(data.getDeleteChargeMode());
            // Puts the combo on its first charge type before the stored id is applied, so it
            // already has a selection at that point.
            if (chargeTypeCB.getItemCount() > 0) {
                chargeTypeCB.setSelectedIndex(0);
            }
            chargeTypeCB.setSelectedId(Integer.toString(data.getChargeTypeId()));
            // Shows the stored charge sum with two decimal places.
            chargeSummTF.setText(Utils.formatBigDecimal(data.getChargeSumma(),2));

            // These are called explicitly because setSelected on a radio does not fire its action
            // listeners, so loading the values never triggered them.
            setEnabledPeriod1();
            setEnabledPeriod2();
            setEnabledPeriod3();
            setEnableDeactivate();
        }


        /**
         * Builds the period string with the same grammar doDialogPanel parses. Example: start
         * "now", the "end" radio, base "start+", 2, week, weekEnd gives
         * "now-end_start+_2_week_weekEnd". Returns false after showing a message when a required
         * field is empty.
         */
        @Override
        public boolean doApply() throws Exception
        {
            ComboBoxItem chargeType = chargeTypeCB.getSelectedItem();
            // Checked first, before the object is touched at all.
            if(chargeType == null) {
                ClientUtils.showErrorMessageDialog("Выберите тип расхода!");
                return false;
            }

            // Id 0 marks a mode not yet in the table. It gets id -1 and is appended to the model
            // rows. Because this same object is edited later, later applies skip this branch.
            if (data.getId() == 0) {
                data.setId(-1);
                TariffOptionActivateModesEditor.this.model.getRows().add(data);
            }
            data.setTitle(title.getText());
            data.setDateFrom(period.getDateFrom());
            data.setDateTo(period.getDateTo());
            StringBuilder activatePeriod = new StringBuilder();
            String op1 = periodFromStart.getSelectedItem().getKey();
            activatePeriod.append(op1);

            // A "now" start adds nothing more. Only "now+" appends value, unit and alignment.
            if ("now+".equals(op1)) { // now+_1_month_monthStart
                if (Utils.isBlankString(periodFromValue.getText())) {
                    ClientUtils.showErrorMessageDialog("Не корректное значение начала Активации");
                    return false;
                }
                activatePeriod.append("_").append(periodFromValue.getText())
                    .append("_").append(periodFromUnit.getSelectedItem().getKey())
                    .append("_").append(periodFromMode.getSelectedItem().getKey());
            }
            activatePeriod.append("-");

            // One radio is always selected, because "на" starts selected and a ButtonGroup never
            // clears by clicking.
            String op2 = periodEndButtonGroup.getSelection().getActionCommand();
            activatePeriod.append(op2);
            if ("on".equals(op2)) { // on_40_day
                if (Utils.isBlankString(periodDurationValue.getText())) {
                    ClientUtils.showErrorMessageDialog("Не корректное значение продолжительности Активации");
                    return false;
                }
                activatePeriod.append("_").append(periodDurationValue.getText())
                    .append("_").append(periodDurationUnit.getSelectedItem().getKey());
            } else if ("end".equals(op2)) { // end_now+_1_month_monthStart
                String op3 = periodToStart.getSelectedItem().getKey();
                activatePeriod.append("_").append(op3);
                if (!"unlim".equals(op3)) {
                    if (Utils.isBlankString(periodToValue.getText())) {
                        ClientUtils.showErrorMessageDialog("Не корректное значение окончания Активации");
                        return false;
                    }
                    activatePeriod.append("_").append(periodToValue.getText())
                        .append("_").append(periodToUnit.getSelectedItem().getKey())
                        .append("_").append(periodToMode.getSelectedItem().getKey());
                }
            }

            // Zeroing the older fields makes the string the only description of the period. The
            // next time the dialog opens it skips the conversion, and the table shows the
            // deactivate and reactivate columns.
            data.setPeriodCol(0);
            data.setPeriodMode(0);
            data.setActivatePeriod(activatePeriod.toString());
            // The deactivation and reactivation values are stored even when their combos are
            // disabled.
            data.setDeactivationMode(deactivationModeCB.getSelectedItem().getId());
            data.setReactivationMode(reactivationModeCB.getSelectedItem().getId());
            data.setDeleteMode(deleteModeCB.getSelectedItem().getId());
            data.setDeleteChargeMode(deleteChargeModeCB.getSelectedItem().getId());
            // The item's object is the charge type id set when the combo was filled, turned back
            // into an int.
            data.setChargeTypeId(Utils.parseInt(String.valueOf(chargeType.getObject())));
            data.setChargeTypeTitle(chargeType.toString());
            // Passes zero as the fallback for the charge sum text.
            data.setChargeSumma(Utils.parseBigDecimal(chargeSummTF.getText(), BigDecimal.ZERO));

            // The row objects were changed in place, so the whole table is repainted.
            TariffOptionActivateModesEditor.this.model.fireTableDataChanged();
            return true;
        }

        /**
         * One row: the sum field at its natural width, then the charge type combo stretching to
         * fill the remaining width.
         */
        private JPanel getChargePanel()
        {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(chargeSummTF, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            panel.add(chargeTypeCB, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
            return panel;
        }

        /**
         * Ids here are the codes getValue renders. The list order puts hour (4) before day (1), so
         * list position does not equal the code.
         */
        private JPanel getDeactivatePanel()
        {
            List<IdTitle> deactivationModeData = Arrays.asList(
                new IdTitle(0,"моментально"),
                new IdTitle(4,"до конца часа"),
                new IdTitle(1,"до конца дня"),
                new IdTitle(2,"до конца недели"),
                new IdTitle(3,"до конца месяца"),
                new IdTitle(5,"до конца года")
            );
            deactivationModeCB.setData(deactivationModeData);

            List<IdTitle> reactivationModeData = Arrays.asList(
                new IdTitle(0,"запрещена"),
                new IdTitle(1,"разрешена")
            );
            reactivationModeCB.setData(reactivationModeData);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Деактивация:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(new JLabel("Реактивация (отмена деактивации):"), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));
            panel.add(deactivationModeCB,  new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
            panel.add(reactivationModeCB,  new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 0, 3), 0, 0));
            return panel;
        }

        /**
         * Deactivation and reactivation can be changed only for an open-ended period, that is
         * "end" with base "unlim".
         */
        private void setEnableDeactivate() {
            boolean enabled = "end".equals(periodEndButtonGroup.getSelection().getActionCommand());
            enabled &= "unlim".equals(periodToStart.getSelectedItem().getKey());
            deactivationModeCB.setEnabled(enabled);
            reactivationModeCB.setEnabled(enabled);
        }

        /**
         * The listener is added before setData, so the selection set while filling the combo
         * already enables or disables the charge-delete combo. Charge deletion can be picked only
         * when deleting the option is not forbidden (id 0).
         */
        private JPanel getDeletePanel()
        {
            deleteModeCB.addActionListener(e ->{
                deleteChargeModeCB.setEnabled(deleteModeCB.getSelectedItem().getId() != 0);
            });

            List<IdTitle> deleteModeData = Arrays.asList(
                new IdTitle(0,"запрещено"),
                new IdTitle(1,"разрешено для оператора"),
                new IdTitle(2,"разрешено")
            );
            deleteModeCB.setData(deleteModeData);

            List<IdTitle> deleteChargeModeData = Arrays.asList(
                new IdTitle(0,"не удалять"),
                new IdTitle(1,"удалять если время действия не наступило"),
                new IdTitle(2,"удалять")
            );
            deleteChargeModeCB.setData(deleteChargeModeData);
            // New modes default to deleting the charge only when its time has not yet come.
            deleteChargeModeCB.setSelectedIndex(1);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Удаление тарифной опции:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
            panel.add(new JLabel("Удаление расхода:"), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 15, 0, 0), 0, 0));

            panel.add(deleteModeCB,  new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));
            panel.add(deleteChargeModeCB,  new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 10, 0, 3), 0, 0));
            return panel;
        }

        /**
         * Stacks the start row, the "on" row and the "end" row. getPeriod2Panel runs first, so the
         * selected "на" radio joins the group before "до".
         */
        private JPanel getPeriodModePanel()
        {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(getPeriod1Panel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
            panel.add(getPeriod2Panel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
            panel.add(getPeriod3Panel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
            return panel;
        }


        /**
         * The listener reacts only to SELECTED, so each change of the start base updates the
         * dependent fields once.
         */
        private JPanel getPeriod1Panel() {
            List<KeyValue> data = Arrays.asList(
                new KeyValue("now", "с текущего момента"),
                new KeyValue("now+", "с текущего момента +")
            );
            periodFromStart.setData(data);
            periodFromStart.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setEnabledPeriod1();
                }
            });

            periodFromUnit.setData(periodUnitData);

            // Start alignment keys. "no" has an empty label and means no alignment.
            data = Arrays.asList(
                new KeyValue("no", ""),
                new KeyValue("minStart", "с начала минуты"),
                new KeyValue("hourStart", "с начала часа"),
                new KeyValue("dayStart", "с начала дня"),
                new KeyValue("weekStart", "с начала недели"),
                new KeyValue("monthStart", "с начала месяца"),
                new KeyValue("yearStart", "с начала года")
            );
            periodFromMode.setData(data);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Начало "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(periodFromStart, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
            panel.add(periodFromValue, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
            panel.add(periodFromUnit, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
            panel.add(periodFromMode, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
            return panel;
        }

        /**
         * The offset value, unit and alignment apply only to a "now+" start.
         */
        private void setEnabledPeriod1() {
            boolean enabled = "now+".equals(periodFromStart.getSelectedItem().getKey());
            periodFromValue.setEnabled(enabled);
            periodFromUnit.setEnabled(enabled);
            periodFromMode.setEnabled(enabled);
        }

        /**
         * The radio starts selected, which gives the group its initial selection. Either radio
         * re-runs all three enable checks, because switching between them toggles both the
         * duration row and the end row.
         */
        private JPanel getPeriod2Panel() {
            JRadioButton radio = new JRadioButton("на", true);
            radio.setActionCommand("on");
            radio.addActionListener(e -> {
                setEnabledPeriod2();
                setEnabledPeriod3();
                setEnableDeactivate();
            });
            periodEndButtonGroup.add(radio);

            periodDurationUnit.setData(periodUnitData);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(radio, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(periodDurationValue, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
            panel.add(periodDurationUnit, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
            return panel;
        }

        /**
         * The duration fields are live only while "на" is selected.
         */
        private void setEnabledPeriod2() {
            boolean enabled = "on".equals(periodEndButtonGroup.getSelection().getActionCommand());
            periodDurationValue.setEnabled(enabled);
            periodDurationUnit.setEnabled(enabled);
        }



        /**
         * The "до" radio. Its command "end" selects the end-offset branch in both parsing and
         * building.
         */
        private JPanel getPeriod3Panel() {
            JRadioButton radio = new JRadioButton("до");
            radio.setActionCommand("end");
            radio.addActionListener(e -> {
                setEnabledPeriod2();
                setEnabledPeriod3();
                setEnableDeactivate();
            });
            periodEndButtonGroup.add(radio);

            List<KeyValue> data = Arrays.asList(
                new KeyValue("unlim", "бессрочно"),
                new KeyValue("start+", "начало +"),
                new KeyValue("now+", "с текущего момента +")
            );
            periodToStart.setData(data);
            // Item events fire for both the deselected and the newly selected item, so this runs
            // twice per change. Both calls only recompute enabled states.
            periodToStart.addItemListener(e -> {
                setEnableDeactivate();
                setEnabledPeriod3();
            });

            periodToUnit.setData(periodUnitData);

            // End alignment keys, the counterparts of the start alignments.
            data = Arrays.asList(
                new KeyValue("no", ""),
                new KeyValue("minEnd", "до конца минуты"),
                new KeyValue("hourEnd", "до конца часа"),
                new KeyValue("dayEnd", "до конца дня"),
                new KeyValue("weekEnd", "до конца недели"),
                new KeyValue("monthEnd", "до конца месяца"),
                new KeyValue("yearEnd", "до конца года")
            );
            periodToMode.setData(data);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(radio, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(periodToStart, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
            panel.add(periodToValue, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
            panel.add(periodToUnit, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
            panel.add(periodToMode, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 0), 0, 0));
            return panel;
        }

        /**
         * The base combo follows the "end" radio. Value, unit and alignment are enabled only when
         * the base is an offset ("start+" or "now+"), never for "unlim".
         */
        private void setEnabledPeriod3() {
            boolean enabled = "end".equals(periodEndButtonGroup.getSelection().getActionCommand());
            periodToStart.setEnabled(enabled);
            enabled &= "start+".equals(periodToStart.getSelectedItem().getKey()) || "now+".equals(periodToStart.getSelectedItem().getKey());
            periodToValue.setEnabled(enabled);
            periodToUnit.setEnabled(enabled);
            periodToMode.setEnabled(enabled);
        }

    }

}
