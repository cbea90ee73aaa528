/*
 * A tree table bound to ClientContext that adds a header-button popup menu for column layout,
 * reloads the stored layout whenever it is added to a container, and supports node moves by drag
 * and drop. The menu items call BGUTable's static save, reset and default-layout methods, or open
 * BGUTableColumnVisibility over this table. Drag support is enabled only by initDnDMove and uses
 * the inner TransferHandler: the selected row object is exported when it is Transferable.
 * canImport rejects some drags and drops, and importData resolves the drop row to an Id and passes
 * both ids to reorderNode. expandAfterUpdate fully expands small trees and otherwise follows
 * preferences.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.action.BGUAction;
import ru.seltevo.common.client.treetable.AbstractBGUTreeTable;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.TreeNode;

public class BGUTreeTable
    extends AbstractBGUTreeTable<ClientContext>
{
    public <N extends TreeNode<N>> BGUTreeTable( BGTreeTableModel<N> model)
    {
    	super(model);
    }

    /**
     * Drag and drop stays off until this is called; with INSERT_ROWS, drop locations fall between
     * rows and not on them.
     */
    public void initDnDMove()
    {
    	setDragEnabled(true);
    	setDropMode(DropMode.INSERT_ROWS);
        setTransferHandler(new TreeTableTransferHandler());
    }

    @Override
    protected void initHeaderMenu() {
        // Without a header button there is nowhere to attach the menu, so nothing is built.
        if( tableHeaderButton == null)
        {
            return;
        }

        // An existing popup menu is reused, so these items are added after any entries already in
        // it.
        JPopupMenu popupMenu = tableHeaderButton.getComponentPopupMenu();

        if( popupMenu == null)
        {
            popupMenu = new JPopupMenu();
            tableHeaderButton.setComponentPopupMenu( popupMenu);
        }

        final JCheckBoxMenuItem resizeMenu = new JCheckBoxMenuItem( new BGUAction( "table.columns.resize", "Растягивать")
        {
            public void actionPerformed( ActionEvent actionEvent)
            {
                // Any mode other than AUTO_RESIZE_OFF counts as on, so a click from any such mode
                // switches to OFF, and a click from OFF switches to AUTO_RESIZE_LAST_COLUMN.
                if( getAutoResizeMode() == JTable.AUTO_RESIZE_OFF)
                {
                    setAutoResizeMode( JTable.AUTO_RESIZE_LAST_COLUMN);
                }
                else
                {
                    setAutoResizeMode( JTable.AUTO_RESIZE_OFF);
                }
            }
        });
        resizeMenu.setSelected( getAutoResizeMode() != JTable.AUTO_RESIZE_OFF);

        // The checkbox is resynchronised on every click before the menu opens, because the resize
        // mode may have changed elsewhere; the menu opens just below the button.
        tableHeaderButton.addActionListener( e -> {
            resizeMenu.setSelected( getAutoResizeMode() != JTable.AUTO_RESIZE_OFF);

            tableHeaderButton.getComponentPopupMenu().show(tableHeaderButton, 0, tableHeaderButton.getHeight());
        });

        popupMenu.add( resizeMenu);

        popupMenu.add( new JMenuItem( new BGUAction( "table.columns.save", "Запомнить расположение")
        {
            public void actionPerformed( ActionEvent actionEvent)
            {
                // The same call with true backs the default-layout item below; false saves the
                // current layout.
                BGUTable.saveColumnProperties( BGUTreeTable.this, false);
            }
        }));

        popupMenu.add( new JMenuItem( new BGUAction( "table.columns.visibility", "Видимость столбцов...")
        {
            public void actionPerformed( ActionEvent actionEvent)
            {
                // The cast takes the component root as the owner window; the dialog positions and
                // shows itself.
                new BGUTableColumnVisibility(BGUTreeTable.this, (Window) SwingUtilities.getRoot(BGUTreeTable.this));
            }
        }));

        popupMenu.add( new JMenuItem( new BGUAction( "table.columns.reset", "Сбросить расположение")
        {
            public void actionPerformed( ActionEvent actionEvent)
            {
                BGUTable.resetColumnProperties( BGUTreeTable.this);
            }
        }));

        popupMenu.add( new JMenuItem( new BGUAction( "table.columns.default", "Установить расположение по умолчанию")
        {
            public void actionPerformed( ActionEvent actionEvent)
            {
                BGUTable.saveColumnProperties( BGUTreeTable.this, true);
            }
        }));
    }

    @Override
    protected final ClientContext innerGetContext(Container con)
    {
        // The context comes from the given container only when it is a BGPanel; any other
        // container yields null.
        if(con instanceof BGPanel)
        {
            return ((BGPanel) con).getContext();
        }
        return null;
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // The stored column layout is applied each time the table joins a component hierarchy,
        // after the superclass has finished its own setup.
        BGUTable.loadColumnProperties(this);
    }

    class TreeTableTransferHandler
        extends TransferHandler
    {

        @Override
        public int getSourceActions(JComponent c)
        {

            // Only move is offered as a source action, so copy drags are not possible.
            return DnDConstants.ACTION_MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c)
        {
            // When the selected row is not Transferable, null is returned and the drag does not
            // start.
            Transferable transferable = null;

            Object treeTableModel = ((BGUTreeTable) c).getModel();

            if(treeTableModel instanceof BGTreeTableModel)
            {
                // The selected row object itself is the payload, so row types that support
                // dragging must implement Transferable.
                Object rowObject = ((BGTreeTableModel) treeTableModel).getSelectedRow();

                if(rowObject instanceof Transferable)
                {
                    transferable = (Transferable) rowObject;
                }
            }
            return transferable;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean importData( TransferSupport support)
        {
            try
            {
                Transferable transferable = support.getTransferable();

                // Only the first offered data flavor is read.
                Object object = transferable.getTransferData( support.getDataFlavors()[0]);

                // Проверки на нужный тип и принадлежность к таблице
                if (object instanceof Id)
                {
                    if(support.getComponent() instanceof BGUTreeTable)
                    {
                        BGUTreeTable t = (BGUTreeTable)support.getComponent();

                        if(t.getModel() instanceof BGTreeTableModel)
                        {
                            BGTreeTableModel m = (BGTreeTableModel)t.getModel();
                            Object dropTarget =  support.getDropLocation();
                            if(dropTarget instanceof JTable.DropLocation)
                            {
                                JTable.DropLocation d = (JTable.DropLocation) dropTarget;
                                // The drop row must resolve to an Id node; otherwise the import is
                                // refused.
                                if (m.nodeForRow(d.getRow()) instanceof Id)
                                {
                                    Id inObj = (Id)object;
                                    Id dropObj = (Id)m.nodeForRow(d.getRow());
                                    // Both branches pass way 0, so the result does not depend on
                                    // whether the drop was between rows or on a row.
                                    if(d.isInsertRow())
                                    {
                                        return reorderNode(inObj.getId(), dropObj.getId(), (byte) 0);
                                    }
                                    else
                                    {
                                        return reorderNode(inObj.getId(), dropObj.getId(), (byte) 0);
                                    }
                                }
                                return false;
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure while reading or moving is shown to the user in a dialog, and the
                // import then returns false.
                ClientUtils.showErrorMessageDialog(ex);
            }

           return false;
        }

        @Override
        public boolean canImport( TransferSupport support)
        {
            Transferable transferable = support.getTransferable();

            // Нельзя группу перемещать , только "тыкнули"
            try
            {
                Object object = transferable.getTransferData(support.getDataFlavors()[0]);
                // A dragged Id with id 0 is refused, whatever the drop location.
                if(object instanceof Id && ((Id)object).getId() == 0)
                    return false;
                
                // Нельзя перемещать группы, только узлы
                if(object instanceof TreeNode)
                {
                    // A node that has children is refused, so only leaf nodes can be moved.
                    final List<TreeNode> childrens = ((TreeNode) object).getChildren();

                    if(childrens != null && !childrens.isEmpty())
                        return false;
                }
            }
            catch (Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);

                return false;
            }

            // Dropping as an insert at row 0, above the first row, is refused, so a node can only
            // be placed inside the tree.
            final JTable.DropLocation dropLocation = (JTable.DropLocation) support.getDropLocation();

            // Нельзя перемещать во "вне" , строго во внутрь группы
            if (dropLocation.getRow() == 0 && dropLocation.isInsertRow())
                return false;

            return true;
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action)
        {
            super.exportDone(source, data, action);
        }
    }

    protected boolean reorderNode( int srcId, int dstId, byte way)
    {
        // This implementation performs no move: it shows the source id, target id and way in an
        // error message and returns false, which makes importData report failure.
        ClientUtils.showErrorMessageDialog( "Перемещение не поддерживается [" + srcId + ", " + dstId + ", " + way + "]");
        return false;
    }

    /**
     * Counts the descendants of root recursively, but returns early once a node's direct children
     * alone reach max. For example, a root with 30 children returns 30 without descending, while 3
     * children with 10 children each give 3+10+10+10=33. The result is exact whenever the true
     * total is at most max, and at least max otherwise.
     */
    private <D extends TreeNode<D>> int count(D root, int max)
    {
        int count = 0;
        final List<D> children = root.getChildren();
        if(children != null)
        {
            final int size = children.size();
            count += size;
            if(count >= max)
                return count;
            for(int i = 0; i < size; i++)
            {
                count += count(children.get(i), max);
            }
        }
        return count;
    }

    public void expandAfterUpdate()
    {
        final BGTreeTableModel<?> model = (BGTreeTableModel<?>) getModel();
        // The root is cast to TreeNode, so the model root must be one.
        final int count = count((TreeNode) model.getRoot(), 25);
        // A tree of at most 25 descendants is counted exactly, so the whole tree is expanded.
        if(count <= 25)
        {
            // если не слишком много то раскрываем все
            expand();
        }
        else
        {
            // A positive module id selects that module's preferences; otherwise the global client
            // setup is read. Expansion is off by default, and when it is on the depth defaults to
            // 2.
            final int moduleId = getContext().getModuleId();
            final ClientSetup clientSetup = ClientSetup.getInstance();

            final boolean isNeedExpand = (moduleId > 0 ? clientSetup.getModuleParameterPreferences(moduleId) : clientSetup).getBoolean("client.gui.expand.device.tree", false);
            if(isNeedExpand)
            {
                final int depth = (moduleId > 0 ? clientSetup.getModuleParameterPreferences(moduleId) : clientSetup).getInt("client.gui.expand.device.tree.depth", 2);
                expand(depth);
            }
        }
    }
}
