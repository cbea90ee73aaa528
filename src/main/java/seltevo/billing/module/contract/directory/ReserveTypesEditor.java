/*
 * Lists reserve types with their id, used flag and title, and lets the user create, edit and
 * delete them. Loading and saving go through the context's ReserveType directory, except that the
 * reload after a delete asks the ReserveService port for reserveTypeList(false). The Editor dialog
 * writes the title and used flag back into the bean, saves it through the directory and then
 * reloads the table.
 */
package seltevo.billing.module.contract.directory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Справочник типов резервов.
 *
 */
public class ReserveTypesEditor extends BGPanel {

    /**
     * Shared by the table, the edit and delete actions and both reload paths.
     */
    protected ReserveTypeTableModel model = new ReserveTypeTableModel();

    public ReserveTypesEditor() {
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void jbInit() throws Exception {
        BGUTable table = new BGUTable(model);
        // Single selection keeps getSelectedRow pointing at one row, which edit and delete act on.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setLayout(new GridBagLayout());
        add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        // Clicks detected by handleLDMouseClicked open the editor for the selected row.
        BGSwingUtilites.handleLDMouseClicked(table, e -> editItem());
    }

    /**
     * Reload used after a delete. It passes false to reserveTypeList and lets exceptions reach the
     * caller, where deleteItem shows them.
     */
    protected void refresh() throws Exception {
        model.setData(getContext().getPort(ReserveService.class).reserveTypeList(false));
    }

    @Override
    public void setData() {
        try {
            // Errors are shown in a dialog, and the table keeps its previous rows.
            model.setData(getContext().getDirectory(ReserveType.class).list());
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    @Override
    public void newItem() {
        new Editor("Создание типов резервов", new ReserveType()).open();
    }

    @Override
    public void editItem() {
        model.optSelectedRow().ifPresentOrElse(
                reserveType -> new Editor("Редактирование типов резервов", reserveType).open(),
                () -> ClientUtils.showErrorMessageDialog("Выберите тип для редактирования")
        );
    }

    @Override
    public void deleteItem() {
        // Requires a selected row and a Yes answer; the row is read again for its id after the
        // dialog closes.
        if (model.getSelectedRow() != null && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы уверены, что хотите удалить выбранный тип резерва ?", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            try {
                getContext().getDirectory(ReserveType.class).delete(model.getSelectedRow().getId());
                refresh();
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

    class ReserveTypeTableModel extends BGTableModel<ReserveType> {
        public ReserveTypeTableModel() {
            super(ReserveTypeTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Используется", 100, 100, 100, "used", true);
            addColumn("Название", -1, 150, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    class Editor extends BGEditorDialog<ReserveType> {

        protected BGTextField textFieldName = new BGTextField(30);
        protected JCheckBox checkBoxUsed = new JCheckBox("Используется");

        public Editor(String title, ReserveType data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            // A gridy of -1 is GridBagConstraints.RELATIVE, so each added component goes below the
            // previous one in column 0: the label, then the name field, then the checkbox.
            panel.add(new JLabel("Название:"),
                    new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
            panel.add(textFieldName,
                    new GridBagConstraints(0, -1, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

            panel.add(checkBoxUsed,
                    new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

            // Fields are filled from the bean after layout; for a new ReserveType they take
            // whatever defaults the bean has.
            textFieldName.setText(data.getTitle());
            checkBoxUsed.setSelected(data.isUsed());
        }

        @Override
        public boolean doApply() throws Exception {
            // A name of only spaces is rejected; the saved title keeps any leading or trailing
            // spaces.
            if (textFieldName.getText().trim().length() == 0) {
                ClientUtils.showErrorMessageDialog("Введите наименование");
                return false;
            }
            data.setTitle(textFieldName.getText());
            data.setUsed(checkBoxUsed.isSelected());
            // update serves both new and existing types; if it throws, the table is not reloaded.
            ReserveTypesEditor.this.getContext().getDirectory(ReserveType.class).update(data);
            ReserveTypesEditor.this.setData();
            return true;
        }
    }
}
