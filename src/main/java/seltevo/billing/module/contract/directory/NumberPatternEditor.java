/*
 * Lists the named sequence numbers of contract patterns in a table and lets the user create, edit
 * and delete them through an editor dialog. All server calls go through one ContractPatternService
 * port, which is fetched lazily from the context and then cached. Each change, whether a delete or
 * a successful apply in the editor, is followed by setData, which reloads the whole table from the
 * service. Index and digit count can be set only while a record has no server id; after that only
 * the title and comment are editable.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Редактор именнованых порядковых номеров шаблонов договоров
 *
 */
public class NumberPatternEditor extends BGPanel {
    /**
     * Null until the first getContractPatternService call, which is the only place it is read.
     */
    private ContractPatternService contractPatternService = null;
    private ContractPatternNamedNumberTableModel model = new ContractPatternNamedNumberTableModel();

    public NumberPatternEditor() {
        // Errors while building the layout are shown in a dialog instead of leaving the
        // constructor.
        try {
            jbInit();
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    private void jbInit() throws Exception {
        BGUTable table = new BGUTable(model);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                // Double-click edits the selected row; with nothing selected, editItem shows an
                // error message.
                if (e.getClickCount() == 2) {
                    editItem();
                }
            }
        });

        setLayout(new GridBagLayout());
        add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
    }

    @Override
    public void setData() {
        try {
            // If the service call fails, the error is shown and the previous rows stay in place.
            model.setData(getContractPatternService().numedNumberPatternList());
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    @Override
    public void newItem() {
        // A new bean is passed in; Editor enables the index and digit-count fields only when its
        // id is below 1.
        new Editor("Создание именнованных номеров шаблонов", new ContractPatternNamedNumber()).open();
    }

    @Override
    public void editItem() {
        model.optSelectedRow().ifPresentOrElse(
                namedNumber -> new Editor("Редактирование именнованных номеров шаблонов", namedNumber).open(),
                () -> ClientUtils.showErrorMessageDialog("Выберите шаблон для редактирования")
        );
    }

    @Override
    public void deleteItem() {
        ContractPatternNamedNumber namedNumber = model.getSelectedRow();
        // Nothing happens unless a row is selected and the user answers Yes.
        if (namedNumber != null && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы уверены," +
                " что хотите удалить выбранный именованный порядковый параметр шаблона договоров?", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            try {
                // The table is reloaded only after a successful delete; on error the exception is
                // shown and the rows stay.
                getContractPatternService().deleteNamedNumber(namedNumber.getId());
                setData();
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

    /**
     * Resolves the port once; later calls return the cached instance.
     */
    private ContractPatternService getContractPatternService() {
        if (contractPatternService == null) {
            contractPatternService = getContext().getPort(ContractPatternService.class);
        }

        return contractPatternService;
    }

    class ContractPatternNamedNumberTableModel extends BGTableModel<ContractPatternNamedNumber> {
        public ContractPatternNamedNumberTableModel() {
            super(ContractPatternNamedNumberTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumn("Название", -1, 150, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", -1, 150, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Индекс", -1, 150, -1, "index", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Кол-во цифр", -1, 150, -1, "countNumber", true, DecimalTableCellRenderer.INTEGER());
        }
    }


    class Editor extends BGEditorDialog<ContractPatternNamedNumber> {
        private BGTextField fieldName = new BGTextField(50);
        private BGTextField fieldComment = new BGTextField();
        /**
         * Both number fields start at 0 until doDialogPanel loads the bean's values.
         */
        private IntTextField fieldIndex = new IntTextField(0);
        private IntTextField fieldCount = new IntTextField(0);

        public Editor(String title, ContractPatternNamedNumber data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            addFieldV("Название:", fieldName);
            addFieldV("Комментарий:", fieldComment);
            addFieldV("Индекс:", fieldIndex);
            addFieldV("Кол-во цифр:", fieldCount);
            fieldName.setText(data.getTitle());
            fieldComment.setText(data.getComment());
            fieldIndex.setMaxValue(Integer.MAX_VALUE);
            fieldIndex.setValue(data.getIndex());
            // For a record whose id is 1 or more, for example 5, both number fields are disabled,
            // so doApply sends back the values that were loaded into them.
            fieldIndex.setEnabled(data.getId() < 1);
            // The digit count may be at most 10, while the index may go up to Integer.MAX_VALUE.
            fieldCount.setMaxValue(10L);
            fieldCount.setValue(data.getCountNumber());
            fieldCount.setEnabled(data.getId() < 1);
        }

        @Override
        public boolean doApply() throws Exception {
            // A name of only spaces counts as empty because the check trims, but the title is
            // saved untrimmed, so " Main " is stored with its spaces.
            if (fieldName.getText().trim().length() == 0) {
                ClientUtils.showErrorMessageDialog("Введите наименование");
                return false;
            }
            data.setTitle(fieldName.getText());
            data.setComment(fieldComment.getText());
            data.setIndex(Utils.parseInt(fieldIndex.getText()));
            data.setCountNumber(Utils.parseInt(fieldCount.getText()));
            // The same update call serves new and existing records; if it throws, the exception
            // leaves doApply before the table is reloaded.
            NumberPatternEditor.this.getContractPatternService().updateNamedNumber(data);
            NumberPatternEditor.this.setData();
            return true;
        }
    }
}
