/*
 * Swing tab that lists contract-pattern sequences in a single-selection table and lets the user
 * create, edit and delete them through ContractPatternService. The refresh action fills the shared
 * table model from patternSequenceList. The new and edit actions open PatternSequenceEditor, whose
 * doApply sends the record with patternSequenceUpdate and then fires "refresh" so the table
 * reloads. Delete removes the selected row by id and reloads the same way.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceMode;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;

public class PatternSequenceTab
        extends BGUPanel {
    /**
     * Shared by the table built in jbInit and by every action: the actions read the current
     * selection from it, and the refresh action replaces its rows.
     */
    private PatternSequenceTableModel tableModel = new PatternSequenceTableModel();

    @Override
    protected void jbInit()
            throws Exception {
        BGUTable table = new BGUTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        BGSwingUtilites.handleEdit(table, this);
        setLayout(new GridBagLayout());
        add(new JScrollPane(table),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 3, 3, 3), 0, 0));
    }

    @Override
    protected void initActions() {
        // Загрузка списка последовательностей в модель таблицы
        new BGActionRefresh(e -> {
            // A "refreshTab" command loads the list only while the table is still empty, so coming
            // back to the tab keeps the current rows. Any other command, such as the "refresh"
            // fired after saving or deleting, always reloads from the service.
            if ("refreshTab".equals(e.getActionCommand()) && !tableModel.getRows().isEmpty()) {
                return;
            }
            tableModel.setData(getContext()
                    .getWebService(ContractPatternService.class, 0)
                    .patternSequenceList());
        });

        new BGActionNew(e -> new PatternSequenceEditor("Новая последовательность", new BGSequence()).open());

        // Открывает редактор для выбранной в таблице записи
        new BGActionEdit(e -> tableModel.optSelectedRow()
                .ifPresentOrElse(
                        s -> new PatternSequenceEditor("Редактор последовательности", s).open(),
                        () -> ClientUtils.showMessageDialog("Выберите последовательность для редактирования")
                )
        );

        // Удаляет выбранную запись через веб-сервис patternSequenceDelete
        new BGActionDelete(e -> {
            // After a confirmed delete the table is reloaded through the "refresh" command.
            BGSequence sequence = tableModel.getSelectedRow();
            // getSelectedRow gives null when no row is selected; the user is told and nothing is
            // sent to the service.
            if (sequence == null) {
                ClientUtils.showMessageDialog("Выберите последовательность для удаления");
                return;
            }
            if (ClientUtils.confirmDelete(sequence.getTitle())) {
                getContext().getWebService(ContractPatternService.class, 0)
                        .patternSequenceDelete(sequence.getId());
                PatternSequenceTab.this.performAction("refresh");
            }
        });
    }

    //BGEditorDialog для создания и изменения объекта BGSequence
    class PatternSequenceEditor extends BGEditorDialog<BGSequence> {
        private BGTextField title = new BGTextField(40);
        private BGTextField counter = new BGTextField(40);
        private BGUComboBox<KeyValue> mode = new BGUComboBox<>();
        private BGTextField resetDate = new BGTextField(40);

        public PatternSequenceEditor(String title, BGSequence data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            addFieldV("Название:", title);
            addFieldV("Счетчик:", counter);
            addFieldV("Режим сброса:", mode);
            addFieldV("Время сброса:", resetDate);

            // Существующую запись считывают повторно через веб-сервис patternSequenceGet
            if (data.getId() > 0) {
                // If the reload fails, the error is shown and the form is filled from the object
                // passed to the constructor.
                try {
                    data = PatternSequenceTab.this.getContext()
                            .getWebService(ContractPatternService.class, 0)
                            .patternSequenceGet(data.getId());
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }

            // Варианты режима сброса из значений BGSequenceMode
            List<KeyValue> modeItems = Arrays.asList(BGSequenceMode.values())
                    .stream()
                    .map(sequenceMode -> new KeyValue(sequenceMode.name(), sequenceMode.name()))
                    .toList();
            // Key and shown text are both the constant's name, so doApply can turn the selected
            // key back into the enum with valueOf.
            mode.setData(modeItems);

            counter.setHorizontalAlignment(SwingConstants.CENTER);
            // The counter can be typed only for a record whose id is below 1. For a saved record
            // it stays read-only, but doApply still parses its text and sends it.
            counter.setEditable(data.getId() < 1);
            resetDate.setHorizontalAlignment(SwingConstants.CENTER);
            // The reset time is only displayed; doApply never copies it back from the field.
            resetDate.setEditable(false);

            title.setText(data.getTitle());
            counter.setText(String.valueOf(data.getCounter()));
            // Picks the list entry whose key equals the record's mode name; if none matches, null
            // is passed to setSelectedItem.
            mode.setSelectedItem(modeItems
                    .stream()
                    .filter(item -> item.getKey().equals(data.getSequenceMode().name()))
                    .findFirst()
                    .orElse(null));
            resetDate.setText(TimeUtils.format(data.getResetDate(), "dd.MM.yyyy HH:mm:ss"));
        }

        @Override
        public boolean doApply()
                throws Exception {
            // The whole text must be one or more digits, so empty text, a sign, spaces or a
            // decimal point fail the check. For example, "42" passes, while "-1" and "4 2" show
            // the error and return false without saving.
            if (!counter.getText().matches("^\\d+$")) {
                ClientUtils.showErrorMessageDialog("Значение счетчика должно быть числом");
                return false;
            }

            data.setTitle(title.getText());
            data.setCounter(Utils.parseLong(counter.getText()));
            data.setSequenceMode(BGSequenceMode.valueOf(mode.getSelectedItem().getKey()));

            // If the service call throws, the exception leaves doApply and the refresh below is
            // skipped.
            PatternSequenceTab.this.getContext()
                    .getWebService(ContractPatternService.class, 0)
                    .patternSequenceUpdate(data);
            PatternSequenceTab.this.performAction("refresh");

            return true;
        }
    }

    //BGTableModel<BGSequence> для представления списка объектов
    class PatternSequenceTableModel extends BGTableModel<BGSequence> {
        public PatternSequenceTableModel() {
            super(PatternSequenceTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();
            // Each column is bound to a BGSequence property by the name given. The title column
            // passes -1 for its three width values, while the others fix them at 150.
            addColumn("Название", -1, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Счетчик", 150, 150, 150, "counter", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Режим сброса", 150, 150, 150, "sequenceMode", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Время сброса", 150, 150, 150, "resetDate", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
        }
    }
}
