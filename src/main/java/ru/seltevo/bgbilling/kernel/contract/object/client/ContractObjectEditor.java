/*
 * Shows a contract's objects as a filtered, paged table and switches, through a card layout,
 * between that table and an embedded ObjectEditor for one object. Filter, page and toolbar actions
 * call remote services and then reload the table through setData. The object id that the toolbar
 * actions and openObject work on is kept in the inherited id field, which getObjectId refills from
 * the table selection. build must run before init or setContractId, because those pass settings on
 * to the ObjectEditor that build creates. The nested type dialog sends the chosen type back to
 * selectedTypeForNewObject, which creates the object and opens it.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import seltevo.billing.module.common.BGComboBox;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.ListItem;
import ru.seltevo.common.model.SearchResult;

public class ContractObjectEditor
    extends BGPanel
    implements ActionListener
{
    /**
     * Fixed module name; init passes this value up instead of the module argument it receives.
     */
    private static final String module = "contract.object";

    private CardLayout cardLayout = new CardLayout();
    private BGTextField filterTitle;
    private BGComboBox<ListItem> filterType;

    private BGControlPanelPages pages;
    private JLabel records;

    /**
     * Created in build; until then init, setContractId and every card switch would fail on a null
     * reference.
     */
    private ObjectEditor objectEditor;
    private final ContractObjectTableModel objectTableModel = new ContractObjectTableModel();
    /**
     * Object types shared by the type filter and the type column; filled by the first setData and
     * refetched by the table model if empty.
     */
    private List<ObjectType> types;
    /**
     * Loaded once by the first setData; stays an empty list if loading fails, so later calls do
     * not retry.
     */
    private List<Status> statusList = null;

    private ContractObjectService contractObjectService;
    private ContractStatusService contractStatusService = null;

    private BGUTable table;

    /**
     * Right-click menu for the table rows, bound to the table in jbInit.
     */
    final JPopupMenu popupMenu = new JPopupMenu();

    /**
     * Creates the embedded editor, listens for the property events it sends back, and then builds
     * the two cards.
     */
    public void build()
    {
        objectEditor = new ObjectEditor();
        // "statusUpdate" refreshes only the selected row from the server; "toList" returns to the
        // table card.
        objectEditor.addPropertyChangeListener(e -> {
            if ("statusUpdate".equals(e.getPropertyName()))
            {
                ContractObject contractObject = objectTableModel.getSelectedRow();
                if(contractObject != null)
                {
                    try
                    {
                        ContractObject contractObjectUpdate = getContractObjectService().contractObjectGet(contractObject.getContractId(), contractObject.getId());
                        if(contractObjectUpdate != null)
                        {
                            // Only the status is copied into the existing row, so the other cached
                            // fields of the row stay as they are.
                            contractObject.setStatus(contractObjectUpdate.getStatus());
                            objectTableModel.fireTableDataChanged();
                            // Firing a data change can drop the table selection, so the same row
                            // object is selected again afterwards.
                            objectTableModel.setSelectedRow(contractObject);
                        }
                    }
                    catch(Exception ex)
                    {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            }
            else if ("toList".equals(e.getPropertyName()))
            {
                cardLayout.show(this, "table");
            }
        });

        jbInit();
    }

    private void jbInit()
    {
        // The popup is bound after getTablePanel has created the table.
        // Card names "table" and "editor" must match the names passed to cardLayout.show
        // elsewhere.
        setLayout(cardLayout);
        add(getTablePanel(), "table");
        initTransferContractPopup(popupMenu, table, "MoveObject", "id", "oid");
        add(objectEditor, "editor");
    }

    /**
     * Builds the table card: a vertical toolbar on the left spanning both rows, with the filter
     * bar above the scrolled table.
     */
    private JPanel getTablePanel()
    {
        table = new BGUTable(objectTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        filterTitle = new BGTextField(20);
        filterType = new BGComboBox<ListItem>();

        pages = new BGControlPanelPages();
        pages.init();
        records = new JLabel();

        // Listeners need filterTitle, filterType, pages and table, so this runs only after all
        // four are created.
        addListenersToComponets();

        BGDialogToolBar toolBar = new BGDialogToolBar();
        toolBar.setDefaultButtons(this);
        // Each name here must match an action this panel handles: upItem and downItem in
        // actionPerformed, the rest through the superclass.
        toolBar.setToolBar(new String[]{"newItem", "copyItem", "deleteItem", "separator", "upItem", "downItem"});
        toolBar.setFloatable(false);
        toolBar.setOrientation(BGDialogToolBar.VERTICAL);
        toolBar.compact();

        //фильтр
        JPanel filterPanel = new JPanel(new GridBagLayout());
        filterPanel.add(new JLabel("Название: "), new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
        filterPanel.add(filterTitle, new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
        filterPanel.add(new JLabel("Тип: "), new GridBagConstraints(2,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,20,0,0),0,0));
        filterPanel.add(filterType, new GridBagConstraints(3,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
        // The glue column takes all extra width (weightx 1), pushing the record count and page
        // controls to the right edge.
        filterPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(4,0,1,1,1,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0));
        filterPanel.add(records, new GridBagConstraints(5,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,20),0,0));
        filterPanel.add(pages, new GridBagConstraints(6,0,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));

        //основная панель
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Объекты договора "));

        panel.add(toolBar, new GridBagConstraints(0, 0, 1, 2, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(30, 0, 0, 5), 0, 0));
        panel.add(filterPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,5,5), 0, 0));
        panel.add(new JScrollPane(table), new GridBagConstraints(1, 1, 1, 1,1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,5,5),0,0));

        return panel;
    }

    /**
     * Every filter change goes back to page 1 before reloading, so a narrower result is not shown
     * from a page past its end.
     */
    private void addListenersToComponets()
    {
        filterTitle.getDocument().addDocumentListener(
            new DocumentListener()
            {
                public void insertUpdate(DocumentEvent e)
                {
                    String title = filterTitle.getText();
                    // Typing reloads only from three characters on; for "ab" nothing happens until
                    // a third character is typed or Enter is pressed.
                    if(title != null && title.length() >= 3)
                    {
                        pages.setPageIndex(1);
                        setData();
                    }
                }
                public void removeUpdate(DocumentEvent e)
                {
                    String title = filterTitle.getText();
                    // Deleting reloads only when the field becomes empty, which restores the
                    // unfiltered list; shortening "abcd" to "abc" does not reload.
                    if(title == null || title.length() == 0)
                    {
                        pages.setPageIndex(1);
                        setData();
                    }
                }
                public void changedUpdate(DocumentEvent e){}
            }
        );

        filterTitle.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if(e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    pages.setPageIndex(1);
                    setData();
                }
            }
        });

        filterType.addItemListener(e -> {
            // Only the SELECTED event reloads, so each change of choice fires one reload and not a
            // second one for the deselected item.
            if(e.getStateChange() == ItemEvent.SELECTED)
            {
                pages.setPageIndex(1);
                setData();
            }
        });

        pages.addPropertyChangeListener(e -> {
            // Only page-control events whose property name starts with "to" trigger a reload; the
            // page index is left as the control set it.
            if(e.getPropertyName().startsWith("to"))
            {
                setData();
            }
        });

        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Acts only when the clicked row is the selected row, so the popup and the editor
                // always refer to the selected object.
                if (table.getSelectedRow() != -1 && table.getSelectedRow() == table.rowAtPoint(e.getPoint()))
                {
                    if (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1)
                    {
                        popupMenu.show(table, e.getX(), e.getY());
                    }
                    else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
                    {
                        id = objectTableModel.getSelectedRow().getId();
                        openObject();
                    }
                }
            }
        });
    }

    /**
     * Handles the two ordering commands here and passes every other toolbar command to the BGPanel
     * handling.
     */
    public void actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();

        if ("upItem".equals(actionCommand))
        {
            orderItem(true);
        }
        else
        {
            if ("downItem".equals(actionCommand))
            {
                orderItem(false);
            }
            else
            {
                super.actionPerformed(e);
            }
        }
    }

    @Override
    public void setData()
    {
        try
        {
            // The status list is needed by both the status column and the editor, so it is handed
            // to the editor when it is first loaded.
            if(statusList == null)
            {
                try
                {
                    statusList = getContractStatusService().getStatusList(false);                   
                }
                catch(Exception e)
                {
                    ClientUtils.showErrorMessageDialog(e);
                    statusList = new ArrayList<Status>();
                }
                objectEditor.setStatusList(statusList);
            }
            
            // -1 matches the "Любой" entry and means no type filter; the first call always uses it
            // because the combo is still empty.
            int typeId = -1;

            // An empty combo means this is the first load: the combo is filled with "Любой" plus
            // every type, and the filter is not applied yet.
            if(filterType.getItemCount() == 0)
            {
                DefaultComboBoxModel<ListItem> model = new DefaultComboBoxModel<>();
                model.addElement(new IdTitle(-1, "Любой"));
                types = getContractObjectService().objectTypeList(false);
                for(ObjectType objectType : types)
                {
                    model.addElement(new IdTitle(objectType.getId(), objectType.getTitle()));
                }
                filterType.setModel(model);
            }
            else
            {
                typeId = filterType.getSelectedItem().getId();
            }

            // The query uses the current title text and page, so a reload keeps the page unless a
            // listener reset it to 1 first.
            SearchResult<ContractObject> searchResult = getContractObjectService().contractObjectTable(getContractId(), filterTitle.getText(), typeId, pages.getPage());
            
            objectTableModel.setData(searchResult.getList(), true);
            pages.setPage(searchResult.getPage());
            records.setText("Всего записей: " + (searchResult != null ? searchResult.getPage().getRecordCount() : 0));
        }
        catch(Exception e)
        {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    /**
     * Asks for confirmation, deletes the selected object and tells the contract tree to refresh.
     */
    public void deleteItem()
    {
        getObjectId();

        if (id == 0)
        {
            return;
        }

        if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить объект?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            try
            {
                getContractObjectService().contractObjectDelete(getContext().getContractId(), id);
                // The contract tree is refreshed only after a successful delete; an exception
                // skips this event.
                EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));
            }
            catch (Exception e)
            {
                ClientUtils.showErrorMessageDialog(e);
            }

            // These steps run after a failed delete too: the table reloads and the editor is reset
            // to id 0.
            setData();
            id = 0;
            objectEditor.setId(0);
            objectEditor.setData();
        }
    }

    /**
     * Clones the selected object; any answer other than Yes, including closing the question,
     * clones it without the validity period.
     */
    public void copyItem()
    {
        getObjectId();

        if (id == 0)
        {
            return;
        }

        int dialogResult = JOptionPane.showConfirmDialog (JOptionPane.getRootFrame(),"Скопировать период действия на новый объект?","Копирование объекта", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        boolean clonePeriod = dialogResult == JOptionPane.YES_OPTION;

        try
        {
            getContractObjectService().contractObjectClone(getContext().getContractId(), id, clonePeriod);
        }
        catch (Exception e)
        {
            ClientUtils.showErrorMessageDialog(e);
        }

        // Reloads even after a failed clone, so the table shows the server's current state.
        setData();
    }

    public void editItem()
    {
        getObjectId();

        if (id != 0)
            openObject();
    }

    /**
     * The dialog returns the chosen type through its doApply, which calls
     * selectedTypeForNewObject.
     */
    public void newItem()
    {
        new ObjectTypeSelectDialog("Выбор типа нового объекта", new IdTitle()).open();
    }

    /**
     * Moves the selected object one position up when up is true, otherwise down, and then reloads
     * the table.
     */
    public void orderItem(boolean up)
    {
        try
        {
            getObjectId();
            if (id != 0)
            {
                getContractObjectService().contractObjectOrder(getContext().getContractId(), id, up);
            }
            // Also runs when nothing is selected, so the table is reloaded even though nothing is
            // moved.
            setData();
        }
        catch (Exception e)
        {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    /**
     * Puts the selected object's id into the id field, or 0 when no row is selected. In that case
     * it shows an error and the caller is expected to stop on 0.
     */
    private void getObjectId()
    {
        ContractObject selected = objectTableModel.getSelectedRow();
        id = selected != null ? selected.getId() : 0;

        if (id == 0)
        {
            ClientUtils.showErrorMessageDialog("Выберите объект!");
        }
    }

    /**
     * The module argument is ignored; both this panel and the editor get the fixed module
     * constant.
     */
    public void init(String module, int mid)
    {
        super.init(ContractObjectEditor.module, mid);

        objectEditor.init(ContractObjectEditor.module, mid);
        objectEditor.setContractObjectEditor(this);
    }

    public void setContractId(int id)
    {
        super.setContractId(id);
        objectEditor.setContractId(id);
    }

    /**
     * Loads the object in the id field into the editor and shows the editor card; id 0 leaves the
     * table card visible.
     */
    private void openObject()
    {
        if(id != 0)
        {
            objectEditor.setId(id);
            objectEditor.setData();
            cardLayout.show(ContractObjectEditor.this, "editor");
        }
    }

    /**
     * Looked up once on first use and then reused.
     */
    private ContractStatusService getContractStatusService()
    {
        if(contractStatusService == null)
        {
            contractStatusService = getContext().getWebService(ContractStatusService.class, 0);
        }

        return contractStatusService;
    }

    /**
     * Saves a new object of the given type for this contract and treats the returned id as the new
     * object's id. It reloads the table, selects the new row, refreshes the contract tree and
     * opens the object in the editor.
     */
    public void selectedTypeForNewObject(int typeId)
    {
        try
        {
            ContractObject contractObject = new ContractObject();
            contractObject.setTypeId(typeId);
            contractObject.setContractId(getContractId());

            int newId = contractObjectService.contractObjectUpdate(getContext().getContractId(), contractObject);
            contractObject.setId(newId);
            id = newId;
            setData();
            // Selection is cleared (null) if the new object is not on the current page or does not
            // pass the current filter.
            objectTableModel.setSelectedRow(objectTableModel.getRows().stream().filter(a -> a.getId() == newId).findFirst().orElse(null));
            EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));

            openObject();
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    public ContractObjectTableModel getObjectTableModel()
    {
        return objectTableModel;
    }

    private ContractObjectService getContractObjectService()
    {
        if(contractObjectService == null)
        {
            contractObjectService = getContext().getWebService(ContractObjectService.class, 0);
        }

        return contractObjectService;
    }

    class ContractObjectTableModel
        extends BGTableModel<ContractObject>
    {
        /**
         * Placeholder status with id -1 and the title "Статус договора"; the status column uses
         * the same id and title for objects that follow the contract status.
         */
        private Status contractStatus = new Status();

        public ContractObjectTableModel()
        {
            super(ContractObjectTableModel.class.getName());

            contractStatus.setId(-1);
            contractStatus.setTitle("Статус договора");
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn("Период", 180, 180, 180, "period", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Тип", 150, 180, 200, "typeId", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Статус", 150, 180, 200, "status", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Название", 100, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValueAt(ContractObject contractObject, int column)
            throws Exception
        {
            String identifier = getIdentifier(column);

            switch (identifier)
            {
                case "period":
                    // Builds "<from> - <to>", where a missing end is shown as "...", so an object
                    // without an end date reads "<from> - ...".
                    return new StringBuilder()
                        .append(contractObject.getDateFrom() != null ? TimeUtils.formatDate(contractObject.getDateFrom()) : "...")
                        .append(" - ")
                        .append(contractObject.getDateTo() != null ? TimeUtils.formatDate(contractObject.getDateTo()) : "...")
                        .toString();
                case "typeId":
                    // Refetches the types if setData has not filled them yet, so this column can
                    // render before the type combo is filled.
                    if(Utils.isEmptyCollection(types))
                    {
                        types = getContractObjectService().objectTypeList(false);
                    }

                    return types.stream()
                        .filter(t -> t.getId() == contractObject.getTypeId())
                        .findAny()
                        .map(IdTitle::getTitle)
                        .orElse("<Не найден>");
                case "status":
                    // Looks the status up in statusList. If it is not found, -1 shows as the
                    // contract status and any other id as "??? [#id]"; status 5 not in the list
                    // gives "??? [#5]".
                    return statusList.stream().filter(a -> a.getId() == contractObject.getStatus()).findFirst().map(a -> a.getGuiTitle()).orElseGet(() -> contractObject.getStatus() == -1 ? "Статус договора" : "??? [#"+ contractObject.getStatus() + "]");
            }

            return super.getValueAt(contractObject, column);
        }

        /**
         * Selects the table rows whose ids are in the given list and clears the selection first; a
         * null or empty list only clears it.
         */
        @Override
        public void setSelectedRows(List<ContractObject> selected)
        {
            ListSelectionModel selectionModel = table.getSelectionModel();
            selectionModel.clearSelection();
            if (Utils.notEmptyCollection(selected))
            {
                selectionModel.setValueIsAdjusting(true);
                // Matching is by id, not by object identity, so a freshly loaded copy of an object
                // still selects its row.
                Set<Integer> set = selected.stream().filter(Objects::nonNull).mapToInt(Id::getId).boxed().collect(Collectors.toSet());
                int size = getRowCount();
                for (int i = 0; i < size; i++)
                {
                    if (set.contains(getRows().get(i).getId()))
                    {
                        // Model indices are converted to view indices when the table is sorted. A
                        // match in model row 3 that the sorter shows first selects view row 0.
                        if (table.getRowSorter() != null)
                        {
                            int row = table.getRowSorter().convertRowIndexToView(i);
                            selectionModel.addSelectionInterval(row, row);
                        }
                        else
                            selectionModel.addSelectionInterval(i, i);
                    }
                }
                // Selection changes made between the two adjusting flags are reported to listeners
                // as one final change.
                selectionModel.setValueIsAdjusting(false);
            }
        }
    }

    /**
     * Modal chooser for the type of a new object; confirming it calls selectedTypeForNewObject on
     * the enclosing panel.
     */
    class ObjectTypeSelectDialog
        extends BGEditorDialog<IdTitle>
    {
        private JCheckBox showHiddenCB = new JCheckBox("Показывать скрытые");
        private BGUList<IdTitle> typeList = new BGUList<>();

        public ObjectTypeSelectDialog(String title, IdTitle data)
        {
            super(title, data);
        }

        @Override
        public void doDialogPanel()
        {
            // A gridy of -1 (RELATIVE) puts each component below the one added before it, so the
            // list is above the checkbox.
            panel.add(BGSwingUtilites.wrapScrollPane(typeList, 500, 300), new GridBagConstraints(0, -1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            panel.add(showHiddenCB, new GridBagConstraints(0, -1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

            showHiddenCB.setSelected(false);

            // The handler registered for the list presses the dialog's first option button, which
            // confirms the highlighted type as OK would.
            BGSwingUtilites.handleLDMouseClicked(typeList, (e) -> {((JButton) optionPane.getOptions()[0]).doClick();});

            showHiddenCB.addActionListener(e -> loadTypeList());

            loadTypeList();
        }

        private void loadTypeList()
        {
            try
            {
                // The argument is the inverse of the checkbox: true while hidden types are not
                // requested.
                typeList.setData(getContractObjectService().objectTypeTitles(!showHiddenCB.isSelected()));
            }
            catch (Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }

        /**
         * Returning false with no type selected leaves the new object uncreated and shows an error
         * instead.
         */
        @Override
        public boolean doApply() throws Exception
        {
            IdTitle idTitle = typeList.getSelectedValue();
            if(idTitle == null)
            {
                ClientUtils.showErrorMessageDialog("Выберите тип!");
                return false;
            }

            selectedTypeForNewObject(idTitle.getId());

            return true;
        }
    }
}
