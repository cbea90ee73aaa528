/*
 * Directory panel for contract object types: a single-selection table filled from
 * ContractObjectService, with new, edit and delete actions. A mouse handler on the table and
 * editItem both open ObjectTypeEditor on the selected row, while newItem opens it on an empty
 * ObjectType. The editor copies its fields into that object, sends it with objectTypeUpdate, and
 * calls the directory's setData to reload the table. deleteItem likewise reloads after a
 * successful delete. The service proxy is fetched lazily and shared by the directory and its
 * editors.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class ObjectTypeDirectory extends BGPanel
{
    /**
     * Holds the rows shown in the table; its selected row is what edit and delete act on.
     */
    private ObjectTypeTableModel objectTypeTableModel = new ObjectTypeTableModel();
    /**
     * Null until getContractObjectService first runs.
     */
    private ContractObjectService contractObjectService;

    public ObjectTypeDirectory()
    {
        jbInit();
    }

    private void jbInit()
    {
        BGUTable table = new BGUTable(objectTypeTableModel);
        // Single selection binds edit and delete to exactly one type.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Mouse clicks on the table, as filtered by handleLDMouseClicked, open the editor for the
        // selected row.
        BGSwingUtilites.handleLDMouseClicked(table, e -> editItem());

        setLayout(new GridBagLayout());

        add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    @Override
    public void setData() throws Exception
    {
        // Replaces the whole table content with a fresh list each time, so it also serves as the
        // reload after saves and deletes.
        objectTypeTableModel.setData(getContractObjectService().objectTypeList(false));
    }


    @Override
    public void deleteItem()
    {
        ObjectType objectType = objectTypeTableModel.getSelectedRow();
        // With no row selected the call does nothing, unlike editItem, which shows an error.
        if(objectType != null) {
            if(JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить тип?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                try {
                    // The delete goes to the server by id first, and the table is reloaded only if
                    // it succeeds; an exception from either call is shown in a dialog.
                    getContractObjectService().objectTypeDelete(objectType.getId());
                    objectType = null;
                    setData();
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }
    }


    @Override
    public void editItem()
    {
        // The editor receives the object held by the selected row itself; no copy is made here.
        objectTypeTableModel.optSelectedRow().ifPresentOrElse(
                objectType -> { new ObjectTypeEditor("Редактор типа объекта", objectType).open(); },
                () -> ClientUtils.showErrorMessageDialog("Выберите тип для редактирования")
        );
    }


    @Override
    public void newItem()
    {
        // A new type goes through the same editor and the same objectTypeUpdate call as an
        // existing one, starting from an empty ObjectType.
        new ObjectTypeEditor("Новый тип объекта", new ObjectType()).open();
    }


    private ContractObjectService getContractObjectService()
    {
        if(contractObjectService == null)
        {
            // Cached after the first lookup; the editor dialogs reach it through the outer
            // instance.
            contractObjectService = getContext().getWebService(ContractObjectService.class, 0);
        }
        return contractObjectService;
    }


    /**
     * Columns read ObjectType properties by identifier: title, nameMakros, comment and hidden,
     * plus the id column.
     */
    class ObjectTypeTableModel extends BGTableModel<ObjectType>
    {
        public ObjectTypeTableModel()
        {
            super(ObjectTypeTableModel.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn("Название", 100, 300, 500, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Макрос", 100, 500, 800, "nameMakros", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", -1, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Скрытый", 80, 80, 80, "hidden", true);
        }
    }


    /**
     * Dialog that edits one ObjectType in place: doDialogPanel copies its fields into the
     * controls, and doApply copies them back and saves.
     */
    class ObjectTypeEditor extends BGEditorDialog<ObjectType>
    {
        private BGTextField titleField = new BGTextField(40);
        private BGTextField macrosField = new BGTextField(40);
        private BGTextArea commentTextArea = new BGTextArea(4, 40);
        private JCheckBox hiddenCheckBox = new JCheckBox("Скрыт");
        /**
         * List of modules whose selected ids become the type's module list on apply.
         */
        private BGControlPanelListSelect modules = new BGControlPanelListSelect();

        public ObjectTypeEditor(String title, ObjectType data)
        {
            super(title, data);
        }


        @Override
        public void doDialogPanel()
        {
            // One row with two equal columns 10 px apart: text fields on the left, the module list
            // on the right.
            panel.setLayout(new GridLayout(1, 2, 10, 0));
            panel.add(getLeftPanel());
            panel.add(getRightPanel());
            try {
                // The module list is filled before the stored selection is applied below; if
                // loading fails, an error is shown and the other fields are still filled.
                List<BGModule> moduleList = ObjectTypeDirectory.this.getContext().getPort(ModuleService.class, 0).moduleList();
                ClientUtils.buildList(modules.getList(), moduleList);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }

            titleField.setText(data.getTitle());
            macrosField.setText(data.getNameMakros());
            commentTextArea.setText(data.getComment());
            hiddenCheckBox.setSelected(data.isHidden());

            // The stored module ids are turned into a string for setListValues, which marks those
            // entries in the list.
            modules.setListValues(Utils.toString(data.getModuleList()));
        }


        private JPanel getLeftPanel()
        {
            JPanel panel = new JPanel( new GridBagLayout());

            panel.add(new JLabel("Название: "), new GridBagConstraints(0,GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(titleField, new GridBagConstraints(0,GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Макрос: "), new GridBagConstraints(0,GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            panel.add(macrosField, new GridBagConstraints(0,GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Комментарий: "), new GridBagConstraints(0,GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            // Only the comment area gets vertical weight, so it takes up any extra height.
            panel.add(BGSwingUtilites.wrapScrollPane(commentTextArea, 400, 80), new GridBagConstraints(0,GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            panel.add(hiddenCheckBox, new GridBagConstraints(0,GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

            return panel;
        }


        private JPanel getRightPanel()
        {
            JPanel panel = new JPanel( new GridBagLayout());

            panel.add(new JLabel("Модули: "), new GridBagConstraints(0,GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            // The module list fills the right column in both directions.
            panel.add(modules, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));

            return panel;
        }


        @Override
        public boolean doApply() throws Exception
        {
            String title = titleField.getText();
            // A blank title is rejected with an error and false before any field of data is
            // changed.
            if(Utils.isBlankString(title)) {
                ClientUtils.showErrorMessageDialog("Введите название!");
                return false;
            }
            // Fields are written into data before the server call, so if saving fails the object
            // already carries the edited values.
            data.setTitle(title);
            data.setNameMakros(macrosField.getText());
            data.setComment(commentTextArea.getText());
            data.setHidden(hiddenCheckBox.isSelected());
            data.setModuleList(modules.getListIds());

            try {
                // After a successful save the directory reloads from the server, so the table
                // shows the stored result.
                ObjectTypeDirectory.this.getContractObjectService().objectTypeUpdate(data);
                ObjectTypeDirectory.this.setData();
                return true;
            } catch (BGException ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
            return false;
        }
    }
}
