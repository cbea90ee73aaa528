/*
 * A Swing panel for managing contract groups. It shows the server's group list as XML row elements
 * in a table, edits one group in a dialog, removes a group from contracts, and starts two
 * label-and-group sync calls. Selecting rows turns the chosen group IDs into a bit mask shown
 * under the table, with a button that copies it to the clipboard. The refresh action loads the
 * list and fills the model, and a successful save in the dialog reruns refresh. Each row element
 * carries attributes f0 to f5, which the table columns and the dialog both read.
 */
package seltevo.billing.module.contract.directory;

import seltevo.billing.module.admin.TransferManager;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGToolTip;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;

public class ContractGroupEditor
        extends BGUPanel
{
    /**Кнопка для синхронизации справочников меток и групп */
    private BGButton syncDirectoryContractLabelAngGroup = new BGButton("Синхронизировать справочники меток и групп");
    /**Кнопка для синхронизации групп и меток у договоров */
    private BGButton syncContractLabelAngGroup = new BGButton("Синхронизировать метки и группы договоров");

    /**
     * When ticked, refresh asks the server to count contracts per group. Changing it reruns
     * refresh if the table is enabled.
     */
    private JCheckBox contractsBox = new JCheckBox("рассчитывать количество договоров");

    private BGUTable table;
    private ContractGroupTableModel tableModel;

    private JLabel groupMaskLabel = new JLabel();
    private JButton copyToClipboardButton = new JButton("Скопировать в буфер обмена");

    /**
     * Decimal form of the mask from the latest selection. It stays 0 until the first selection
     * event, and the copy button copies it as is.
     */
    private long groupMask = 0;

    public ContractGroupEditor()
    {
        super();
        // The model is named after this editor's fully qualified class name.
        tableModel = new ContractGroupTableModel(ContractGroupEditor.class.getName());
    }

    @Override
    protected void jbInit()
            throws Exception
    {
        JPanel groupMaskPanel = new JPanel(new FlowLayout());
        groupMaskPanel.add(groupMaskLabel);
        groupMaskPanel.add(copyToClipboardButton);
        // Hidden until the first selection change, which makes it visible. Nothing hides it again,
        // even if the selection is later cleared.
        groupMaskPanel.setVisible(false);

        table = new BGUTable(tableModel);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Runs on every selection change. It reads the f0 attribute of each selected element as an
        // integer, joins the IDs with Utils.toString and passes them to Utils.enumToMask. The
        // result replaces groupMask and the label text. A non-numeric f0 makes Integer.valueOf
        // throw NumberFormatException.
        table.getSelectionModel().addListSelectionListener(e -> {
            List<Element> selected = tableModel.getSelectedRows();
            List<Integer> selectedGroupIds = selected.stream()
                    .map(elem -> Integer.valueOf(elem.getAttribute("f0")))
                    .collect(Collectors.toList());
            this.groupMask = Utils.enumToMask(Utils.toString(selectedGroupIds));
            groupMaskLabel.setText("Битовая маска выбранных групп договоров равна " + groupMask);
            groupMaskPanel.setVisible(true);
        });
        table.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent event)
            {
                if (SwingUtilities.isLeftMouseButton(event)) {
                    // A left double-click runs the same "editItem" action as the default action
                    // below.
                    if (event.getClickCount() == 2) {
                        performAction("editItem");
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent event)
            {
                // JTable.getSelectedRow returns the lowest selected index, so with several rows
                // selected the menu opens only on that topmost row. With no selection, both sides
                // are -1 for a press below the last row, so the menu is shown there too.
                if (SwingUtilities.isRightMouseButton(event) && table.getSelectedRow() == table.rowAtPoint(event.getPoint()))
                    getPopupMenu().show(table, event.getX(), event.getY());
            }
        });
        table.enableSearchField();


        copyToClipboardButton.addActionListener(e -> {
            // Copies the mask as decimal text. Passing null as the clipboard owner means no
            // ownership-lost callback.
            StringSelection selection = new StringSelection(String.valueOf(this.groupMask));
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(selection, null);
            BGToolTip.showMessage(copyToClipboardButton, "Битовая маска групп скопирована в буфер обмена!");
        });

        // A ChangeListener on a button hears every button-model change, such as press and
        // rollover, not only the tick. Refresh can therefore run more than once per click.
        contractsBox.addChangeListener(e -> {
            if(table.isEnabled())
                performAction("refresh");
        });

        syncContractLabelAngGroup.addActionListener(e -> {
            try {
                // Asks the label service to sync labels and groups on contracts, passing 0. Any
                // failure is shown in an error dialog, and the table is not refreshed afterwards.
                getContext().getPort(ContractLabelService.class).syncLabelAndGroupContract(0);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        });

        syncDirectoryContractLabelAngGroup.addActionListener(e -> {
            try {
                // Syncs the label and group directories themselves. Errors go to the same dialog.
                getContext().getPort(ContractLabelService.class).syncLabelAndGroupDirectory();
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        });

        JPanel controlPanel = new JPanel(new GridBagLayout());
        controlPanel.add(syncContractLabelAngGroup, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        controlPanel.add(syncDirectoryContractLabelAngGroup, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        controlPanel.add(contractsBox, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));


        // Three rows are stacked here: the control buttons anchored east, the table in a scroll
        // pane that takes all spare space (weights 1, 1), and the mask panel.
        JPanel groupListPanel = new JPanel(new GridBagLayout());
        groupListPanel.setBorder(new BGTitleBorder(" Группы договоров "));
        groupListPanel.add(controlPanel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        groupListPanel.add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, 
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0 , 0));
        groupListPanel.add(groupMaskPanel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
                new Insets(0, 5, 5, 5), 0 , 0));

        setLayout(new GridBagLayout());
        add(groupListPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    protected void initActions()
    {
        // Sends GetContractGroupList with the checkbox state, then replaces the model's data with
        // every //table/data/row element. If checkStatus fails, the table keeps its old rows.
        new AbstractBGUPanel.BGActionRefresh(e -> {
            Request request = new Request().setModule(getContext().getModule())
                    .setAction("GetContractGroupList")
                    .setAttribute("contracts", contractsBox.isSelected());
            Document doc = TransferManager.getDocument(request);
            if(ClientUtils.checkStatus(doc)){
                // Only the row index is saved before reloading. After a reload that changes the
                // order or count, the same index may select a different group.
                int row = table.getSelectedRow();
                List<Element> list = new ArrayList<>();
                for(Element element : XMLUtils.selectElements(doc, "//table/data/row")){
                    list.add(element);
                }
                tableModel.setData(list, true);
                // -1 means nothing was selected, so no selection is restored.
                if(row > -1){
                    table.setRowSelectionInterval(row, row);
                }
            }
        });

        // Opens the editor for the model's selected row. With none selected, it shows an error
        // instead.
        new AbstractBGUPanel.BGDefaultAction("editItem", "Редактировать", e -> {
            tableModel.optSelectedRow().ifPresentOrElse(rowElement -> {
                ContractGroupEditorDialog dialog = new ContractGroupEditorDialog("Редактор группы", rowElement);
                dialog.open();
            }, () -> {
                ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
            });
        });
    }

    @Override
    protected JPopupMenu getPopupMenu() {
        // The menu is built once and reused, and its single item removes the group from contracts.
        // The popupMenu field is inherited, not declared here.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            JMenuItem addItem = new JMenuItem("Удалить у договоров");
            addItem.addActionListener(e -> { deleteItem(); });
            popupMenu.add(addItem);
        }
        return popupMenu;
    }

    /**
     * Asks for confirmation, then sends DeleteContractGroup. The groups attribute holds the f0 of
     * the model's single selected row. Only the status of the reply is checked, and the table is
     * not reloaded here.
     */
    public void deleteItem()
    {
        if (tableModel.getSelectedRow() == null) {
            ClientUtils.showErrorMessageDialog("Выберите строку!");
            return;
        }

        if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Группа будет удалена из всех договоров. Удалить?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            Request request = new Request();
            request.setModule(getContext().getModule());
            request.setAction("DeleteContractGroup");
            request.setAttribute("groups", tableModel.getSelectedRow().getAttribute("f0"));
            ClientUtils.checkStatus(TransferManager.getDocument(request));
        }
    }

    /**
     * Edits one group row element and saves it to the server with UpdateContractGroup.
     */
    class ContractGroupEditorDialog
            extends BGEditorDialog<Element>
    {
        /**
         * Set from the row's f0 when the panel is built, so "0" stays only if that never happens.
         */
        private String id = "0";
        private JTextField groupTitle = new JTextField(30);
        private JTextField groupComment = new JTextField(30);
        private JCheckBox editableBox = new JCheckBox("правка");
        private JCheckBox usedBox = new JCheckBox("активна");

        public ContractGroupEditorDialog(String title, Element data)
        {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {
            int index = 0;
            int top = 5;
            panel.add(new JLabel("Наименование:"), new GridBagConstraints(0, index, 1, 1, 0, 0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(top, 0, 0, 0), 0, 0));
            panel.add(groupTitle, new GridBagConstraints(1, index++, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(top, 5, 0, 0), 0, 0));
            panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, index, 1, 1, 0, 0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(top, 0, 0, 0), 0, 0));
            panel.add(groupComment, new GridBagConstraints(1, index++, 1, 1, 1, 0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(top, 5, 0, 0), 0, 0));
            panel.add(getUseEditPanel(), new GridBagConstraints(1, index++, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(top, 5, 20, 0), 0, 0));
            // Fields are filled from the row: f0 is the ID, f2 the title, f4 the comment, f3 the
            // editable flag and f1 the active flag. Boolean.valueOf gives true only for "true" in
            // any case, so a value like "1" leaves the box unticked.
            id = data.getAttribute("f0");
            groupTitle.setText(data.getAttribute("f2"));
            groupComment.setText(data.getAttribute("f4"));
            editableBox.setSelected(Boolean.valueOf(data.getAttribute("f3")));
            usedBox.setSelected(Boolean.valueOf(data.getAttribute("f1")));

        }

        /**
         * Places the active and editable boxes side by side. GridBagConstraints.RELATIVE puts each
         * one after the previous, with a 20-pixel gap before the second.
         */
        private JPanel getUseEditPanel()
        {
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(usedBox, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(editableBox, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));

            return panel;
        }

        @Override
        public boolean doApply()
                throws Exception
        {
            // A title that is empty after trimming is rejected before any request is made, and a
            // tooltip is shown on the title field.
            if (this.groupTitle.getText().trim().length() == 0) {
                BGToolTip.showErrorMessage(this.groupTitle, "Введите наименование");
                return false;
            }

            Request request = new Request();
            request.setModule(ContractGroupEditor.this.getContext().getModule());
            request.setAction("UpdateContractGroup");
            request.setAttribute("id", this.id);
            request.setAttribute("title", this.groupTitle.getText().trim());
            // Checkbox states go to the server as 1 or 0, while the list returns them as boolean
            // text in f1 and f3.
            request.setAttribute("enable", usedBox.isSelected() ? 1 : 0);
            request.setAttribute("editable", editableBox.isSelected() ? 1 : 0);
            request.setAttribute("comment", this.groupComment.getText().trim());
            // Only on success does it rerun the outer editor's refresh and publish
            // UpdateContractTreeEvent. The event carries the context's module ID and contract ID.
            if (ClientUtils.checkStatus(TransferManager.getDocument(request))) {
                ContractGroupEditor.this.performAction("refresh");
                EventBus.publish(new UpdateContractTreeEvent(ContractGroupEditor.this.getContext().getModuleId(),
                        ContractGroupEditor.this.getContext().getContractId()));
                return true;
            }
            return false;
        }
    }

    /**
     * Maps table columns to row-element attributes by identifier. The display order is ID, active,
     * editable, title, comment and count, so f3 comes before f2.
     */
    class ContractGroupTableModel extends BGTableModel<Element> {
        public ContractGroupTableModel(String name)
        {
            super(name);
        }

        @Override
        protected void initColumns()
        {
            addColumn("ID", 50, 50, 50, "f0", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Активна", Boolean.class, 80, 80, 80, "f1", true);
            addColumn("Правка", Boolean.class, 80, 80, 80, "f3", true);
            addColumn("Наименование", 200, 250, 500, "f2", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", -1, -1, -1, "f4", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Договоров", 100, 100, 100, "f5", true, DecimalTableCellRenderer.INTEGER());
        }

        /**
         * Returns typed values for the columns that need them: Integer for f0 and f5, Boolean for
         * f1 and f3. Other columns go to the superclass. An empty or non-numeric f5 makes
         * Integer.valueOf throw NumberFormatException.
         */
        @Override
        public Object getValue(Element value, int column)
                throws Exception
        {
            String identifier = getIdentifier(column);
            if ("f0".equals(identifier))
                return Integer.valueOf(value.getAttribute("f0"));
            if ("f1".equals(identifier))
                return Boolean.valueOf(value.getAttribute("f1"));
            if ("f3".equals(identifier))
                return Boolean.valueOf(value.getAttribute("f3"));
            if ("f5".equals(identifier))
                return Integer.valueOf(value.getAttribute("f5"));
            return super.getValue(value, column);
        }
    }
}
