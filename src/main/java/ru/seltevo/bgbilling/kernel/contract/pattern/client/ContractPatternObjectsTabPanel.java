/*
 * Swing tab that edits which object types, and how many of each, a contract pattern creates. Items
 * are read from the pattern XML into contractPatternObjectItems, shown through
 * ContractObjectPatternTable, and changed through ContractPatternObjectEditor. setRequestData then
 * writes them back to the request as comma-separated "type:amount" pairs. The object type list is
 * fetched from ContractObjectService and cached until resetData. The table's type column and the
 * editor's combo box both read that cache, so the refresh action has to run before either of them
 * is used.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class ContractPatternObjectsTabPanel
    extends PatternBaseTabPanel
{

    private static final String OBJECTS_NODE = "objects";

    private ContractObjectPatternTable objectTableModel = new ContractObjectPatternTable();

    /**
     * Cache of object types; null means not yet loaded, cleared by resetData, or the last load
     * failed.
     */
    private List<ObjectType> objectTypes = null;

    /**
     * Working list of pattern items and the only place edits are kept; the table model is refilled
     * from it after every change.
     */
    private List<ContractPatternObjectItem> contractPatternObjectItems = new ArrayList<ContractPatternObjectItem>();

    /**
     * The module document argument is not used.
     */
    public ContractPatternObjectsTabPanel( Document moduleDoc )
    {
    }

    @Override
    protected void jbInit()
        throws Exception
    {
        BGToolBar toolBar = new BGToolBar(true, true);
        toolBar.add(getActionMap().get("item.add"));
        toolBar.add(getActionMap().get("item.edit"));
        toolBar.add(getActionMap().get("item.delete"));

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.add(toolBar, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 5), 0, 0));
        // The glue takes all horizontal weight, so the toolbar stays at its preferred width on the
        // left.
        topPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 5), 0, 0));

        BGUTable table = new BGUTable(objectTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setLayout(new GridBagLayout());

        add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH
                , new Insets(0, 0, 0, 0), 0, 0));

        // Routes edit gestures on the table to the same "item.edit" action as the toolbar button.
        BGSwingUtilites.handleEdit(table, this, "item.edit");
    }

    /**
     * Loads the types at most once while the load succeeds; on failure it shows the error and
     * returns null, and the next call tries again.
     */
    private List<ObjectType> getObjectTypes()
    {
        if( objectTypes == null ) {
            try {
                objectTypes = getContext().getWebService(ContractObjectService.class, 0).objectTypeList(false);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }

        return objectTypes;
    }

    @Override
    public void setPatternData( Element pattern )
        throws Exception
    {
        List<ContractPatternObjectItem> items = new ArrayList<ContractPatternObjectItem>();

        // The "//" path matches an objects element anywhere in the pattern document, not only a
        // direct child of pattern.
        Element objects = XMLUtils.selectElement(pattern, "//" + OBJECTS_NODE);

        if (objects != null) {
            NodeList objectNodes = objects.getElementsByTagName("object");

            for( int i = 0; i < objectNodes.getLength(); i++ ) {
                Element child = (Element) objectNodes.item(i);

                // For example, an object element with type="3" and amount="5" becomes an item with
                // typeId 3 and amount 5.
                items.add(new ContractPatternObjectItem(Utils.parseInt(child.getAttribute("type")), Utils.parseInt(child.getAttribute("amount"))));
            }
        }

        // Replaces the whole list, so a pattern without an objects element leaves the tab with no
        // items.
        contractPatternObjectItems = items;
    }

    @Override
    public void resetData()
    {
        // Clears the table and the type cache but not the item list, which the next setPatternData
        // replaces.
        objectTableModel.deleteRows();
        objectTypes = null;
    }

    @Override
    public boolean setRequestData( Request request )
    {
        // For example, items (3,5) and (7,1) give "3:5,7:1", and an empty list gives an empty
        // string.
        request.setAttribute("objects", contractPatternObjectItems.stream().map(a -> a.getTypeId() + ":" + a.getAmount()).collect(Collectors.joining(",")));

        return true;
    }

    @Override
    public void initUI()
    {
        performAction("refresh");
    }

    @Override
    protected void initActions()
    {
        new BGActionRefresh(e -> {
            // Types are loaded before the rows are set because the type column builds its text
            // from objectTypes.
            objectTypes = getObjectTypes();

            objectTableModel.setData(contractPatternObjectItems);
        });

        // The new item (0,0) is not put into the list here; doApply adds or merges it only when
        // the dialog is confirmed.
        new BGActionItemAdd(e -> new ContractPatternObjectEditor("Редактор шаблона объектов", new ContractPatternObjectItem(0, 0)).open());

        new BGActionItemEdit(e -> objectTableModel.optSelectedRow()
                .ifPresentOrElse(item -> new ContractPatternObjectEditor("Редактор шаблона объектов", item).open(), () -> ClientUtils.showErrorMessageDialog( "Выберите запись в таблице")));

        new BGActionItemDelete(e -> objectTableModel.optSelectedRow()
                .ifPresentOrElse(item ->
                {
                    if ( ClientUtils.confirmDelete("выбранный элемент таблицы") ) {

                        // ContractPatternObjectItem does not override equals, so remove matches by
                        // identity and drops exactly the selected row object.
                        contractPatternObjectItems.remove(item);

                        objectTableModel.setData(contractPatternObjectItems);
                    }
                }, () -> ClientUtils.showErrorMessageDialog( "Выберите строку!")));
    }

    /**
     * Dialog that edits one item, or creates one for the add action, and applies the result
     * straight to contractPatternObjectItems.
     */
    public class ContractPatternObjectEditor
        extends BGEditorDialog<ContractPatternObjectItem>
    {
        private BGUComboBox<IdTitle> objectsCB = new BGUComboBox<IdTitle>();
        private IntTextField amountTF = new IntTextField(30);

        public ContractPatternObjectEditor(String title, ContractPatternObjectItem data)
        {
            super(title, data);
        }

        @Override
        public void doDialogPanel()
        {
            panel.add(new JLabel("Тип объекта:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

            panel.add(objectsCB, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Количество:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

            panel.add(amountTF, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(2, 0, 0, 0), 0, 0));


            List<IdTitle> list = new ArrayList<IdTitle>();
            list.addAll(getObjectTypes().stream().toList());

            // Puts a placeholder with id 0 at the top, so a new item, whose typeId is 0, opens
            // with nothing chosen.
            list.add(0, new IdTitle(0,"===== не выбран ====="));
            objectsCB.setData(list);

            // Selects the entry whose id matches the item's type, and falls back to the
            // placeholder when that type is not in the loaded list.
            objectsCB.setSelectedItem(objectsCB.getData().stream().filter(a -> a.getId() == data.getTypeId()).findFirst().orElse(objectsCB.getData().get(0)));
            amountTF.setText(String.valueOf(data.getAmount()));
        }

        @Override
        public boolean doApply()
            throws Exception
        {
            IdTitle idTitle = objectsCB.getSelectedItem();

            // Id 0 is the placeholder, so confirming without choosing a real type is refused and
            // the dialog stays open.
            if( idTitle != null && idTitle.getId() != 0 ) {

                int amount = Utils.parseInt(amountTF.getText());
                if( amount <= 0 ) {
                    ClientUtils.showErrorMessageDialog("Введите значение количества больше нуля!");
                    return false;
                }


                IdTitle type = objectsCB.getSelectedItem();
                // The item is edited in place only when it is already in the list and no other
                // item has the chosen type. Otherwise it is removed, and the chosen type is merged
                // into the list: an existing item of that type gets the new amount, which replaces
                // the old one rather than adding to it, or else a new item is appended. For
                // example, with (3,5) and (7,1), changing (7,1) to type 3 with amount 2 leaves
                // only (3,2).
                if( contractPatternObjectItems.contains(data) && contractPatternObjectItems.stream().noneMatch(a -> a != data && a.getTypeId() == type.getId()) ) {
                    // The field is set directly because the item has no setter for it; the
                    // enclosing class can reach the private field.
                    data.typeId = type.getId();
                    data.setAmount(amount);
                } else {
                    contractPatternObjectItems.remove(data);
                    contractPatternObjectItems.stream().filter(a -> a.getTypeId() == type.getId()).findFirst().
                        ifPresentOrElse(a -> a.setAmount(amount), () -> contractPatternObjectItems.add(new ContractPatternObjectItem(type.getId(), amount)));
                }

                // Remembers the selected row and restores it after the refill; after a merge that
                // row object may no longer be in the list.
                ContractPatternObjectItem item = objectTableModel.getSelectedRow();
                objectTableModel.setData(contractPatternObjectItems);
                objectTableModel.fireTableDataChanged();
                objectTableModel.setSelectedRow(item);
            } else {
                ClientUtils.showErrorMessageDialog("Выберите тип объекта");
                return false;
            }
            return true;
        }
    }

    /**
     * Table model with a type column and an amount column; it reads the enclosing panel's
     * objectTypes cache.
     */
    class ContractObjectPatternTable
        extends BGTableModel<ContractPatternObjectItem>
    {
        public ContractObjectPatternTable()
        {
            super(ContractObjectPatternTable.class.getName());
        }

        @Override
        protected void initColumns()
        {
            addColumn("Тип объекта", 200, 500, -1, "typeId", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Количество", 200, 200, 200, "amount", false, DecimalTableCellRenderer.INTEGER());
        }

        @Override
        public Object getValue( ContractPatternObjectItem object, int column )
            throws Exception
        {
            String identifier = getIdentifier(column);
            if ("typeId".equals(identifier)) {
                // Shows the cached type title followed by the id, such as "Router [ID#3]", or "???
                // [ID#9]" when id 9 is not among the loaded types.
                return objectTypes.stream().filter(a -> a.getId() == object.getTypeId()).findFirst().map(a -> a.getGuiTitle()).orElse("???") + " [ID#" + object.getTypeId() + "]";
            }

            // The amount column, and any other column, is resolved by the base model through its
            // column identifier.
            return super.getValue( object, column );
        }
    }

    /**
     * One pattern row: an object type id and an amount. The enclosing class is the only code shown
     * that changes typeId, and with no equals override all list lookups compare items by identity.
     */
    public class ContractPatternObjectItem
    {
        private int typeId = 0;
        private int amount = 0;

        public ContractPatternObjectItem( int typeId, int amount )
        {
            this.typeId = typeId;
            this.amount = amount;
        }

        public int getTypeId()
        {
            return typeId;
        }

        public int getAmount()
        {
            return amount;
        }

        public void setAmount(int amount)
        {
            this.amount = amount;
        }
    }
}
