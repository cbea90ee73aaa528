/*
 * Swing panel that shows either the payment-type tree or the charge-type tree, fetched from the
 * server, in a one-selection tree table. Call setMode before setData, because setData reads mode
 * to pick the service and the tree. After a load, getSelectedId reads the selected row back and
 * setSelected moves the selection to a given type id. The inner model labels the root and blanks
 * the id cell of type-1 nodes.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.common.client.treetable.BGTreeTableModel;

public class PaymentAndChargeTreeTablePanel
    extends BGUPanel
{
    /**
     * 0 loads payment types; 2 loads charge payback types; any other value loads ordinary charge
     * types.
     */
    private int mode = 0;

    private BGUTreeTable treeTable;
    private PaymentTypeItemTreeTableModel model = new PaymentTypeItemTreeTableModel();

    public PaymentAndChargeTreeTablePanel()
    {
        build();
    }

    @Override
    protected void jbInit()
    {
        this.treeTable = new BGUTreeTable( model );
        // With no row sorter, rows keep the order of the tree the model holds, including the title
        // sort applied to charge trees.
        this.treeTable.setRowSorter( null );
        this.treeTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        this.setLayout( new GridBagLayout() );
        this.add( new JScrollPane( this.treeTable ),
            new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
                0, 0, 0, 0 ), 0, 0 ) );
    }

    public void setData()
    {
        try
        {
            if( mode == 0 )
            {
                // The editable argument is 0 and the empty root is not requested; the payment tree
                // is shown unsorted.
                model.setData( getContext().getPort( PaymentService.class ).paymentTypeTree( 0, false ) );
            }
            else
            {
                // The payback flag is true only for mode 2, so mode 1 (or 3) asks for ordinary
                // charge types.
                PaymentTypeItem chargeTree = getContext().getPort( ChargeService.class ).chargeTypeTree( 0, mode == 2, false );
                // Only the charge tree is sorted by title on the client before it reaches the
                // model.
                chargeTree.sortByTitle();
                model.setData( chargeTree );
            }
            // Expanding runs after setData so the newly loaded tree opens fully.
            treeTable.expand();
        }
        catch( Exception ex )
        {
            // Any error from the service call, the sort or the model ends up in an error dialog
            // rather than reaching the caller.
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    public Integer getSelectedId()
    {
        PaymentType payment = model.getSelectedRow();

        // записи с типом 1 не выбираются
        if( payment != null && payment.getType() != 1 )
            return payment.getId();

        // Returns null both when nothing is selected and when the selected node has type 1, so
        // callers cannot tell the two cases apart.
        return null;
    }

    /**
     * Установка курсора и раскрытие дерева до указаной ноды.
     *
     * @param paimentTypeId идентификатор типа
     */
    public void setSelected( int paimentTypeId )
    {
        // One path, from the root down to the node with this id, is expanded, then selected, then
        // scrolled into view.
        TreePath path = new TreePath( model.getRoot().findCodePath( paimentTypeId ) );
        treeTable.expandPath( path );
        treeTable.setSelectionPath( path );
        treeTable.scrollPathToVisible( path );
    }

    /**
     * Установка режима работы таблицы (0 - типы платежей, иначе типы начислений;
     * 2 - типы откатов начислений).
     *
     * @param tableMode режим
     */
    public void setMode( int tableMode )
    {
        // Takes effect only on the next setData call; the current contents stay as they are.
        this.mode = tableMode;
    }

    public int getMode()
    {
        return mode;
    }

    public BGUTreeTable getTreeTable()
    {
        return treeTable;
    }

    class PaymentTypeItemTreeTableModel
        extends BGTreeTableModel<PaymentTypeItem>
    {
        public PaymentTypeItemTreeTableModel()
        {
            super( PaymentTypeItemTreeTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            // Column 0 shows the title and column 1, added next, shows the id.
            addColumn( "Название", PaymentTypeItem.class, -1, 1000, -1, "title", true );
            addColumnId();
        }

        @Override
        public Object getValue( PaymentTypeItem val, int column )
            throws Exception
        {
            switch( column )
            {
                case 0:
                    // Only the root gets the fixed label; other nodes break out of the switch and
                    // fall through to super.getValue after it.
                    if( val == root )
                        return "Типы";
                    break;
                case 1:
                    // With no break, a node that is neither the root nor type 1 falls into
                    // default. For example, a type-0 node with id 5 gets its id cell from
                    // super.getValue.
                    if( val == root || val.getType() == 1 )
                        return "";
                default:
                    return super.getValue( val, column );
            }
            return super.getValue( val, column );
        }
    }
}
