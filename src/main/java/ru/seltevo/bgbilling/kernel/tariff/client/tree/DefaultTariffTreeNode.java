/*
 * Backs one node of an editable tariff tree: it pairs a model node (id, type, a data string and a
 * child list) with a Swing DefaultMutableTreeNode, and turns choices from a lazily built
 * right-click menu into calls on the owning TariffTree, which creates, updates, deletes, swaps and
 * copies nodes by id. init must run first: it takes this node's pending child elements out of a
 * shared map keyed by parent id and adds a blank placeholder so the view shows an expander.
 * loadChilds later builds the real children and drops that placeholder. Node settings live in one
 * string of key&value pairs joined by %, which subclasses read and write through getDataInHash and
 * setDataInHash and persist with saveData. Changes to structure or data walk up the parent chain
 * and mark any flushable root as needing a flush.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.tariff.directory.DirectoriesManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffNodeMenuItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Subclasses supply getEditorPanel, and may override loadData and serializeData to move values
 * between their editor widgets and the data string.
 */
public abstract class DefaultTariffTreeNode
    implements TariffTreeNode
{
    // значение поля check == 1 говорит о том что узел в порядке, если = 0
    // то проверяли, но в узле есть ошибки, если check = -1, значит узел
    // ещё не проверялся
    private int                    check              = -1;

    /**
     * Static, so it is loaded once for the class and shared by the save and cancel buttons of
     * every node's inline editor.
     */
    private static Icon            okIcon             = ClientUtils.getIcon( "ok" );
    private static Icon            cancelIcon         = ClientUtils.getIcon( "cancel" );
    /**
     * Guards loadChilds so that children are built from the pending elements only on the first
     * call.
     */
    private boolean                _wasLoad           = false;
    /**
     * Only setFind and wasFind touch this flag; no other method in this class reads it.
     */
    private boolean                _wasFind           = false;
    /**
     * Decides which items initRightClickMenu adds and whether copy and cut are enabled. It comes
     * from the element's editable attribute when a parent loads this node, and it is true for
     * nodes created through the add menu, loaded from XML or cloned.
     */
    private boolean                editable           = false;
    private int                    id                 = 0;
    /**
     * Passed unchanged to every child and clone, and to tree calls such as createNode, copyNode,
     * canPaste and checkNode.
     */
    private int                    mtree_id           = 0;
    private String                 type;
    protected ModuleTariffConfig   mtc;
    protected TariffTree           tree;
    protected TariffVar            tariffVar;
    protected List<TariffVar>      vars               = new ArrayList<TariffVar>();
    private TariffTreeNode         parent;
    private DefaultMutableTreeNode viewableNode;
    private DirectoriesManager     dirManager;
    /**
     * Starts empty, so getDataInHash yields an empty map until setData or setDataInHash replaces
     * it.
     */
    private String                 data               = "";
    /**
     * Model children, kept in the same order as the children of viewableNode; addChild,
     * removeChild and exchangeByNode change both together.
     */
    private List<TariffTreeNode>   childs             = new ArrayList<TariffTreeNode>();

    private JMenuItem              delMenuItem;
    private JMenu                  addSubmenu;
    private JMenuItem              editorMenuItem;
    private JMenuItem              moveUpMenuItem;
    private JMenuItem              moveDownMenuItem;
    private JMenuItem              moveOnPosMenuItem;
    private JMenuItem              cutMenuItem;
    private JMenuItem              copyMenuItem;
    private JMenuItem              pasteMenuItem;
    private JMenuItem              fixMenuItem;

    /**
     * Stays null until the first editAction builds it through initNodeEditor.
     */
    private JPanel                 nodeEditor;
    private JPanel                 utilsPanel;

    /**
     * Built on the first getRightClickMenu call and then reused; later calls only refresh which
     * items are enabled.
     */
    protected JPopupMenu           rcMenu;

    /**
     * A map shared down the tree from a parent id to the raw elements of that parent's children.
     * Each child receives it in init and takes its own entry; this node drops its reference once
     * its children are loaded.
     */
    private Map<Integer, List<Element>>  nodesForLoad;
    /**
     * Elements of this node's own children, taken from nodesForLoad in init; a non-null value
     * means the view holds a placeholder until loadChilds runs.
     */
    private List<Element>          childsForLoad;

    /**
     * Must be called once, right after construction and before any other method; createChild and
     * clone call it and pass the parent's nodesForLoad.
     */
    @Override
    public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> childsArray )
    {
        this.id = id;
        this.mtree_id = mtree;
        this.type = type;
        this.tree = tree;
        this.mtc = config;
        this.parent = parent;
        this.nodesForLoad = childsArray;
        // Created before the lookup below because the placeholder child is attached to it.
        viewableNode = new DefaultMutableTreeNode( this );
        // если нет в массиве узлов осиротевших нет то узлы не будут добавлены
        // сле-но получаем список записей тех узлов которые должны быть у
        // текущего
        // если в списке найдены записи, значит на следующем уровне происходит
        // что-то интересное
        if( nodesForLoad != null )
        {
            // вытаскиваем и удаляем массив осиротевших узлов
            childsForLoad = nodesForLoad.remove( id );
        }

        // Because the entry was removed from the map, each pending child list is consumed by only
        // one init. The blank child makes the tree draw this node as expandable; loadChilds later
        // removes it at index 0.
        if( childsForLoad != null )
        {
            //пока заглушка пустая
            viewableNode.add( new DefaultMutableTreeNode( "" ) );
        }

        // Called once per node; getUtils always returns this same panel.
        utilsPanel = getUtilsPanel();
    }

    private void initNodeEditor()
    {
        try
        {
            // The subclass editor fills row 0 and stretches, and the two icon buttons sit
            // right-aligned in row 1; an exception from getEditorPanel is shown in a dialog
            // instead of being thrown.
            nodeEditor = new JPanel( new GridBagLayout() );
            nodeEditor.setBorder( BorderFactory.createEmptyBorder( 15, 5, 5, 5 ) );
            JPanel childEdit = getEditorPanel();
            nodeEditor.add( childEdit, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            JButton okBut = new JButton();
            okBut.setMargin( new Insets( 2, 2, 2, 2 ) );
            okBut.setIcon( okIcon );
            okBut.setToolTipText( "Сохранить" );
            // Save runs editOk, which serializes and persists the data and then stops editing.
            okBut.addActionListener( ( e ) -> editOk() );

            JButton cancelBut = new JButton();
            cancelBut.setIcon( cancelIcon );
            cancelBut.setMargin( new Insets( 2, 2, 2, 2 ) );
            cancelBut.setToolTipText( "Отменить" );
            // Cancel only stops the tree's cell editing, so saveData is not called.
            cancelBut.addActionListener( ( e ) -> tree.getViewableTree().stopEditing() );
            nodeEditor.add( okBut, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 10, 0, 3, 3 ), 0, 0 ) );
            nodeEditor.add( cancelBut, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 10, 0, 3, 3 ), 0, 0 ) );

        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    @Override
    public JPopupMenu getRightClickMenu()
    {
        // The menu itself is built once, but enablement is recomputed on every call because
        // clipboard state in the tree and the check result can change between openings. The fix
        // item is enabled only after checkNode has run and found errors, that is check == 0.
        if( rcMenu == null )
        {
            initRightClickMenu();
        }
        updateCutCopyPasteItems();
        fixMenuItem.setEnabled( check == 0 );
        return rcMenu;
    }

    protected void initRightClickMenu()
    {
        // Editable nodes get add, edit, move, delete and clipboard items; non-editable nodes get
        // only the add submenu (when child types exist), paste and fix. Delete, cut and copy items
        // are created in every case, so updateCutCopyPasteItems can set their state even when they
        // are not in the menu.
        rcMenu = new JPopupMenu();

        addSubmenu = createAddSubmenu();
        if( addSubmenu != null )
        {
            // Expands the currently selected path whenever an add submenu exists; this happens
            // only while the menu is first built.
            tree.getViewableTree().expandPath( tree.getViewableTree().getSelectionPath() );
            rcMenu.add( addSubmenu );
        }
        createDelCopyCutPasteMenuItems();
        if( editable )
        {
            if( addSubmenu != null )
            {
                rcMenu.addSeparator();
            }

            createEditMenuItem();
            rcMenu.add( editorMenuItem );

            rcMenu.addSeparator();
            createMoveUpMenuItem();
            rcMenu.add( moveUpMenuItem );

            createMoveDownMenuItem();
            rcMenu.add( moveDownMenuItem );

            createMoveOnPosMenuItem();
            rcMenu.add( moveOnPosMenuItem );

            rcMenu.addSeparator();
            rcMenu.add( delMenuItem );

            rcMenu.addSeparator();
            rcMenu.add( cutMenuItem );
            rcMenu.add( copyMenuItem );
            rcMenu.add( pasteMenuItem );
        }
        if( editable ||  addSubmenu != null )
        {
            rcMenu.addSeparator();
        }

        // A non-editable node can still receive pasted children, so paste is added here on its
        // own.
        if( !editable )
        {
            rcMenu.add( pasteMenuItem );

            rcMenu.addSeparator();
        }
        createFixMenuItem();

        rcMenu.add( fixMenuItem );

        // Module-specific actions for this node type go last, after their own separator.
        createAdditionalMenus();
    }

    private void createMoveUpMenuItem()
    {
        moveUpMenuItem = new JMenuItem( "Двинуть вверх" );
        moveUpMenuItem.addActionListener( ( e ) -> moveUpAction() );
    }

    private void createMoveDownMenuItem()
    {
        moveDownMenuItem = new JMenuItem( "Двинуть вниз" );
        moveDownMenuItem.addActionListener( ( e ) -> moveDownAction() );
    }

    private void createMoveOnPosMenuItem()
    {
        moveOnPosMenuItem = new JMenuItem( "Двинуть на позицию" );
        moveOnPosMenuItem.addActionListener( ( e ) -> moveOnPosAction() );
    }

    private void createEditMenuItem()
    {
        editorMenuItem = new JMenuItem( "Редактировать" );
        editorMenuItem.addActionListener( ( e ) -> editAction() );
    }

    private void createDelCopyCutPasteMenuItems()
    {
        delMenuItem = new JMenuItem( "Удалить" );
        // The return value 0 is the Yes choice of a YES_NO dialog, so deleteAction runs only after
        // the user confirms.
        delMenuItem.addActionListener( ( e ) -> {if( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить узел?", "Удаление", JOptionPane.YES_NO_OPTION ) == 0 ) deleteAction();} );

        cutMenuItem = new JMenuItem( "Вырезать" );
        cutMenuItem.addActionListener( ( e ) -> cutAction() );
        
        copyMenuItem = new JMenuItem( "Копировать" );
        copyMenuItem.addActionListener( ( e ) -> copyAction() );
        
        pasteMenuItem = new JMenuItem( "Вставить" );
        pasteMenuItem.addActionListener( ( e ) -> pasteAction() );
    }

    private JMenu createAddSubmenu()
    {
        // Builds one item per child type the config allows under this node's type, and uses the
        // type string as the action command so addChildAction knows what to create. Returns null
        // when no child type is allowed; initRightClickMenu relies on that to skip the submenu and
        // its separator.
        addSubmenu = new JMenu( "Добавить" );
        Map<String, String> avaliableChilds = mtc.getType_TitleChilds( type );
        Iterator<Entry<String, String>> iter = avaliableChilds.entrySet().iterator();
        if( !iter.hasNext() )
        {
            addSubmenu = null;
        }
        else
        {
            while( iter.hasNext() )
            {
                Entry<String, String> me = iter.next();
                // This local type is the child's type; the field type, used above for the lookup,
                // is this node's own type.
                String type = me.getKey();
                String title = me.getValue();
                JMenuItem item = new JMenuItem( title );
                addSubmenu.add( item );
                item.setActionCommand( type );
                item.addActionListener( e -> addChildAction( e ) );
            }
        }
        return addSubmenu;
    }

    private void createFixMenuItem()
    {
        fixMenuItem = new JMenuItem( "Исправить ошибки" );
        fixMenuItem.addActionListener( ( e ) -> {
            // fixNode asks the tree to repair the node and sets check to 1, so this item is
            // disabled the next time the menu opens.
            fixNode();
            JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), "<html><table width=250>Порядок дочерних узлов исправлен. Обновите узел, убедитесь что узлы расположены в правильном порядке, иначе упорядочьте их вручную.", "Уведомление", JOptionPane.INFORMATION_MESSAGE );
        } );
    }

    private void createAdditionalMenus()
    {
        TariffNodeMenuItem[] items = mtc.getMenuItems( type );
        if( items != null )
        {
            rcMenu.addSeparator();
            // создаем суб-меню для данной ноды
            for( int i = 0; i < items.length; i++ )
            {
                final TariffNodeMenuItem item = items[i];
                JMenuItem menuItem = new JMenuItem( item.getTitle() );
                menuItem.addActionListener( ( e ) -> {
                    // Each click first initialises the item with this node, then shows its dialog,
                    // and calls updateTree after setVisible returns.
                    item.init( this );
                    JDialog dialog = item.getDialog();
                    dialog.setVisible( true );
                    tree.updateTree();
                } );
                rcMenu.add( menuItem );
            }
        }
    }

    private void updateCutCopyPasteItems()
    {
        // A node without a parent cannot be copied or cut. Whether paste is possible is decided by
        // the tree for this mtree and this target node.
        boolean copy_cut = parent != null && editable;
        copyMenuItem.setEnabled( copy_cut  );
        cutMenuItem.setEnabled( copy_cut );
        pasteMenuItem.setEnabled( tree.canPaste( mtree_id, this ) );
    }

    @Override
    public void loadChilds()
    {
        // Builds the real child nodes from childsForLoad on the first call only. Each child is
        // created through createChild, which also hands it nodesForLoad so it can claim its own
        // children lazily. Elements whose type the config cannot create are skipped.
        if( !_wasLoad )
        {
            _wasLoad = true;
            List<TariffTreeNode> childsToAdd = new ArrayList<TariffTreeNode>();
            if( childsForLoad != null )
            {
                int size = childsForLoad.size();
                Element el = null;
                String type = null;
                String data = null;
                int id = 0;
                boolean editable = false;
                TariffTreeNode newChild = null;

                for( int i = 0; i < size; i++ )
                {
                    el = childsForLoad.get( i );
                    // The id attribute must be an integer string or parseInt throws; editable is
                    // true only for the exact text true.
                    id = Integer.parseInt( el.getAttribute( "id" ) );
                    type = el.getAttribute( "type" );
                    data = el.getAttribute( "data" );
                    editable = el.getAttribute( "editable" ).equals( "true" );
                    newChild = createChild( id, type, data, editable );
                    if( newChild != null )
                    {
                        childsToAdd.add( newChild );
                    }
                }
            }
            TariffTreeNode ttn = null;
            int size = childsToAdd.size();
            if( size > 0 )
            {
                // сортировка только первого уровня дочерних нод
                if( mtc.childsSortNeed( this.type ) )
                {
                    // The order comes from the nodes' compareTo. Here it returns 0 for every pair
                    // and Collections.sort is stable, so the element order is kept unless a
                    // subclass overrides compareTo.
                    Collections.sort( childsToAdd );
                }
                for( int i = 0; i < size; i++ )
                {
                    ttn = childsToAdd.get( i );
                    addChild( ttn );
                }
            }

            // The children already hold the map from their own init, so this node no longer needs
            // either reference.
            nodesForLoad = null;
            childsForLoad = null;

            if( size > 0 )
            {
                // The placeholder is at index 0 because init added it before any real child, and
                // addChild appends after it.
                viewableNode.remove( 0 );
            }
        }
    }

    @Override
    public void loadAllDescendant()
    {
        loadAllDescendant( this );
    }

    private void loadAllDescendant( TariffTreeNode context )
    {
        // Depth-first: each node builds its own children before the method recurses into them, so
        // the whole subtree ends up loaded.
        context.loadChilds();
        List<TariffTreeNode> childs = context.getChilds();
        for( TariffTreeNode node : childs )
        {
            loadAllDescendant( node );
        }
    }

    private void copyAction()
    {
        // The three clipboard actions pass this node and its mtree id to the tree, which holds the
        // clipboard state that updateCutCopyPasteItems asks about.
        tree.copyNode( mtree_id, this );
    }

    private void cutAction()
    {
        tree.cutNode( mtree_id, this );
    }

    private void pasteAction()
    {
        tree.pasteNode( mtree_id, this );
    }

    public void deleteAction()
    {
        // The node is deleted through the tree by id first, then unlinked from the parent's model
        // list and from the Swing parent.
        tree.deleteNode( id );
        // удаление свзяей с другими услами
        parent.getChilds().remove( this );
        viewableNode.removeFromParent();
        // Flush marking starts at the parent because this node has already been detached.
        markNeedFlush( parent );
        tree.updateTree();
    }

    private void addChildAction( ActionEvent e )
    {
        String addType = e.getActionCommand();
        // The tree creates the node under this node's id and returns the new id; the child is then
        // built as editable with empty data and appended to both the model and the view.
        int id = tree.createNode( mtree_id, addType, getId() );
        TariffTreeNode child = createChild( id, addType, "", true );
        addChild( child );
        markNeedFlush( this );
        tree.updateTree();
    }

    protected void editAction()
    {
        try
        {
            // The editor panel is built only once, but loadData runs on every edit so the fields
            // show the current data before the tree starts editing the selected path.
            if( nodeEditor == null )
            {
                initNodeEditor();
            }
            loadData();
            tree.getViewableTree().startEditingAtPath( tree.getViewableTree().getSelectionPath() );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    private void moveUpAction()
    {
        try
        {
            List<TariffTreeNode> brothers = parent.getChilds();
            int thisPos = getNodePos( this );
            // At position 0 there is nothing to swap with, yet ancestors are still marked for
            // flush. Exceptions from the swap are shown in a dialog.
            if( thisPos > 0 )
            {
                exchangeByNode( brothers.get( thisPos - 1 ) );
            }
            markNeedFlush( this );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    private void moveDownAction()
    {
        try
        {
            List<TariffTreeNode> brothers = parent.getChilds();
            int size = brothers.size();
            int thisPos = getNodePos( this );
            // thisPos >= 0 excludes a node that is not found among its parent's children; the last
            // sibling does not move.
            if( thisPos >= 0 && thisPos < size - 1 )
            {
                exchangeByNode( brothers.get( thisPos + 1 ) );
            }
            markNeedFlush( this );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    private void moveOnPosAction()
    {
        String newPos = null;
        List<TariffTreeNode> brothers = parent.getChilds();
        int size = brothers.size();
        // Cancelling the dialog returns null and changes nothing. The user types a one-based
        // position; text that is not a number parses to 0 and gets the same error as an
        // out-of-range value. Example: with five siblings and this node at index 1, entering 4
        // gives needPos 3, so moveDownAction runs twice, each run a swap with the next sibling.
        if( ( newPos = JOptionPane.showInputDialog( JOptionPane.getRootFrame(), "Укажите новую позицию узла", "Перемещение узла", JOptionPane.WARNING_MESSAGE ) ) != null )
        {
            int pos = Utils.parseInt( newPos, 0 );
            if( pos > 0 && pos <= size )
            {
                int currentPos = getNodePos( this );
                int needPos = pos - 1;
                // Each step is a separate swap; a step that checkForSwap refuses leaves the node
                // where it was for that step.
                if( needPos > currentPos )
                {
                    for( int i = 0; i < needPos - currentPos; i++ )
                    {
                        moveDownAction();
                    }
                }
                else
                {
                    for( int i = 0; i < currentPos - needPos; i++ )
                    {
                        moveUpAction();
                    }
                }
            }
            else
            {
                ClientUtils.showErrorMessageDialog( "Указанная позиция недопустима!" );
            }
        }
    }

    private TariffTreeNode createChild( int id, String type, String data, boolean editable )
    {
        // Null means the config cannot create this type, and callers skip such children.
        TariffTreeNode newChild = mtc.createNodeByType( type );
        if( newChild != null )
        {
            // The directory manager is set before init, so a getUtilsPanel override, which init
            // calls, can already use it; the data is set only after init.
            newChild.setDirManager( dirManager );
            newChild.init( id, mtree_id, type, tree, mtc, this, nodesForLoad );
            newChild.setEditable( editable );
            newChild.setData( data );
        }
        return newChild;
    }

    public void addChild( TariffTreeNode newChild )
    {
        // Model list and view are appended together to keep their indexes in step.
        childs.add( newChild );
        viewableNode.add( newChild.getViewableTreeNode() );
    }

    public void removeChild( TariffTreeNode newChild )
    {
        // Removes from both the model list and the view so they stay in step.
        childs.remove( newChild );
        viewableNode.remove( newChild.getViewableTreeNode() );
    }

    private void markNeedFlush( TariffTreeNode node )
    {
        // Walks from the given node up to the top of the tree and calls markNeedFlush on each
        // FlushableRootTariffTreeNode it passes.
        if( node instanceof FlushableRootTariffTreeNode )
        {
            ( (FlushableRootTariffTreeNode) node ).markNeedFlush();
        }
        node = node.getParent();
        if( node != null )
        {
            markNeedFlush( node );
        }
    }

    private int getNodePos( TariffTreeNode node )
    {
        // Searches by identity among this node's parent's children, so it only finds this node or
        // one of its siblings; returns -1 when the node is not there.
        int pos = -1;

        List<TariffTreeNode> brothers = parent.getChilds();
        int size = brothers.size();
        for( int i = 0; i < size; i++ )
        {
            if( brothers.get( i ) == node )
            {
                pos = i;
                break;
            }
        }

        return pos;
    }

    /**
     * Обмен позицией между узлами на сервере.
     * 
     * @param node
     *            Узел, с который необходимо обменяться.
     * @throws Exception
     */
    private void exchangeByNode( TariffTreeNode node ) throws Exception
    {
        int thisId = id;
        int opponentId = node.getId();

        // When the tree refuses the swap, neither the view nor the model changes.
        if( !tree.checkForSwap( thisId, opponentId ) ) return;

        DefaultMutableTreeNode viewParent = (DefaultMutableTreeNode) parent.getViewableTreeNode();
        int thisPos = getNodePos( this );
        int opponentPos = getNodePos( node );

        // Only the node with the lower index is removed and reinserted at the higher index. For
        // the adjacent siblings the move actions pass in, the other node then shifts down into the
        // lower slot. Example: this at 1, opponent at 2; removing index 1 moves the opponent to 1,
        // and inserting this at 2 completes the swap.
        if( opponentPos > thisPos )
        {
            viewParent.remove( thisPos );
            viewParent.insert( getViewableTreeNode(), opponentPos );
        }
        else
        {
            viewParent.remove( opponentPos );
            viewParent.insert( node.getViewableTreeNode(), thisPos );
        }

        // The model list is swapped with set so that its order matches the view before the tree
        // records the change.
        List<TariffTreeNode> brothers = parent.getChilds();
        brothers.set( thisPos, node );
        brothers.set( opponentPos, this );
        tree.changePos( thisId, opponentId );

        tree.updateTree();
        markNeedFlush( this );
    }

    @Override
    public void changeParent( TariffTreeNode parent )
    {
        // The old parent's removeChild drops this node from that parent's list and view; the view
        // node is then appended under the new parent, and the new parent's chain is marked for
        // flush.
        TariffTreeNode oldParent = this.parent;
        this.parent = parent;
        oldParent.removeChild( this );
        ( (DefaultMutableTreeNode) parent.getViewableTreeNode() ).add( viewableNode );
        markNeedFlush( parent );
    }

    // ключи хеша %s&%s%%%s&%s%
    // где значения из %%...%% берутся ключ-значение
    protected Map<String, String> getDataInHash()
    {
        // Splits data on % into pairs and each pair on &, keeping only pairs with exactly two
        // parts. Example: a&1%b&2%c gives {a=1, b=2}. StringTokenizer skips empty tokens, so a
        // pair such as a& is also dropped, and a repeated key keeps its last value.
        Map<String, String> result = new HashMap<String, String>();
        StringTokenizer pairsSt = new StringTokenizer( data, "%" );
        while( pairsSt.hasMoreTokens() )
        {
            String pair = pairsSt.nextToken();
            StringTokenizer key_value = new StringTokenizer( pair, "&" );
            if( key_value.countTokens() == 2 )
            {
                String key = key_value.nextToken();
                String value = key_value.nextToken();
                result.put( key, value );
            }
        }
        return result;
    }

    protected void setDataInHash( Map<String, ?> data )
    {
        // The inverse of getDataInHash: it joins key&value pairs with %, in the map's iteration
        // order, and replaces data. A null value is appended as the text null, and keys or values
        // that contain % or & do not survive a round trip.
        StringBuilder sb = new StringBuilder();
        for( String key : data.keySet() )
        {
            if( sb.length() != 0 )
            {
                sb.append( "%" );
            }
            sb.append( key );
            sb.append( "&" );
            sb.append( data.get( key ) );
        }
        this.data = sb.toString();
    }

    protected void saveData()
    {
        // Sends the current data string to the tree for this id, refreshes the view and marks
        // ancestors for flush; the caller must have updated data first.
        tree.updateNode( id, data );
        tree.updateTree();
        markNeedFlush( this );
    }

    public Component getUtils()
    {
        return utilsPanel;
    }

    @Override
    public Component getEditor() throws Exception
    {
        // Reloads the fields through loadData and then returns the panel that initNodeEditor
        // built.
        loadData();
        return nodeEditor;
    }

    public int getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public int getMTreeId()
    {
        return mtree_id;
    }

    public ModuleTariffConfig getModuleTreeConfig()
    {
        return mtc;
    }

    @Override
    public void setFind( boolean value )
    {
        _wasFind = value;
    }
    
    @Override
    public boolean wasFind()
    {
        return _wasFind;
    }

    public MutableTreeNode getViewableTreeNode()
    {
        return viewableNode;
    }

    public TariffTreeNode getParent()
    {
        return parent;
    }

    public List<TariffTreeNode> getChilds()
    {
        return childs;
    }

    public void setData( String data )
    {
        this.data = data;
    }

    protected String getData()
    {
        return data;
    }

    public boolean getEditable()
    {
        return editable;
    }

    public void setEditable( boolean value )
    {
        editable = value;
    }

    public void setDirManager( DirectoriesManager value )
    {
        dirManager = value;
    }

    protected DirectoriesManager getDirManager()
    {
        return dirManager;
    }

    public int compareTo( Object o )
    {
        // Every pair of nodes compares as equal; loadChilds sorts with this ordering unless a
        // subclass overrides it.
        return 0;
    }

    /* Защищенные методы */
    protected JPanel getUtilsPanel()
    {
        // The default is an empty panel; init calls this once and keeps the result for getUtils.
        return new JPanel();
    }

    /**
     * Called once, from initNodeEditor; the returned panel is placed above the save and cancel
     * buttons.
     */
    protected abstract JPanel getEditorPanel() throws Exception;

    /**
     * Hook run before each edit and from getEditor; it does nothing here.
     */
    protected void loadData() throws Exception
    {
    }

    /**
     * Runs in editOk just before saveData, so whatever it writes into data is what gets persisted;
     * it does nothing here.
     */
    protected void serializeData()
    {
    }

    /**
     * Does nothing here; serializeChildsToXML calls it on each child with an element named after
     * that child's type.
     */
    public void serializeToXML( org.w3c.dom.Element el ) throws Exception
    {
    }

    /**
     * Does nothing here; loadChildsFromXML calls it on each newly created child.
     */
    public void loadFromXML( org.w3c.dom.Element el ) throws Exception
    {
    }

    /**
     * Сериализация данных узла в XML
     * 
     * @param el
     */
    protected void serializeHashToXML( org.w3c.dom.Element el )
    {
        // Each data pair becomes one attribute of the element, so every key must be a valid XML
        // attribute name.
        for( Entry<String, String> me : getDataInHash().entrySet() )
        {
            el.setAttribute( me.getKey(), me.getValue() );
        }
    }

    /**
     * Загрузка данных узла из XML
     * 
     * @param el
     */
    protected void loadHashFromXML( org.w3c.dom.Element el )
    {
        // Replaces data with every attribute of the element and then saves at once through
        // saveData, which also refreshes the tree and marks ancestors for flush.
        Map<String, String> data = new HashMap<String, String>();
        NamedNodeMap nnm = el.getAttributes();
        int size = nnm.getLength();
        for( int i = 0; i < size; i++ )
        {
            Node node = nnm.item( i );
            data.put( node.getNodeName(), node.getNodeValue() );
        }
        setDataInHash( data );
        saveData();
    }

    public void serializeChildsToXML( org.w3c.dom.Element el ) throws Exception
    {
        // Children are loaded first so that nodes never expanded in the view are exported too.
        // Each child gets its own element, named by its type and filled by its serializeToXML,
        // appended in list order; deeper levels depend on the children's own serializeToXML.
        loadChilds();
        TariffTreeNode node = null;
        Element nodeEl = null;
        int size = childs.size();
        for( int i = 0; i < size; i++ )
        {
            node = childs.get( i );
            nodeEl = el.getOwnerDocument().createElement( node.getType() );
            node.serializeToXML( nodeEl );
            el.appendChild( nodeEl );
        }

    }

    public void loadChildsFromXML( org.w3c.dom.Element el ) throws Exception
    {
        org.w3c.dom.Node node = null;
        org.w3c.dom.Element childEl = null;
        String type = null;
        int childId = 0;
        TariffTreeNode childNode = null;
        org.w3c.dom.NodeList childsNodes = el.getChildNodes();
        int size = childsNodes.getLength();
        // Goes through the element children in document order; text and other non-element nodes
        // are skipped, and the element name is taken as the node type.
        for( int i = 0; i < size; i++ )
        {
            node = childsNodes.item( i );
            if( node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE )
            {
                childEl = (org.w3c.dom.Element) node;
                type = childEl.getNodeName();
                // The node is created through the tree before loadFromXML runs, so the child
                // already has its id when it saves its data.
                childId = tree.createNode( mtree_id, type, getId() );

                childNode = createChild( childId, type, "", true );
                childNode.loadFromXML( childEl );
                addChild( childNode );
            }
        }
    }

    @Override
    public TariffTreeNode clone( TariffTreeNode newParent )
    {
        TariffTreeNode result = null;
        // The copy gets a new id under newParent, the same type and data, and is always editable.
        // Each child is then cloned under the copy, so the whole subtree is copied depth-first.
        // When createNode returns an id of zero or less, no node is built and null is returned.
        int cloneID = tree.createNode( mtree_id, type, newParent.getId() );
        if( cloneID > 0 )
        {
            result = mtc.createNodeByType( type );
            if( result != null )
            {
                result.setDirManager( dirManager );
                result.init( cloneID, mtree_id, type, tree, mtc, newParent, nodesForLoad );
                result.setEditable( true );
                result.setData( data );
            }
            for( TariffTreeNode child : childs )
            {
                child.clone( result );
            }
            // setData above only set the data locally; this call writes it to the tree under the
            // clone's id.
            tree.updateNode( cloneID, data );
            newParent.addChild( result );
        }
        if( result != null )
        {
            // Marks the chain from the new copy upward, which covers newParent and its ancestors.
            markNeedFlush( result );
        }
        return result;
    }

    protected String getUnitName( int type )
    {
        String result = "";
        // Codes 0 to 3 are data sizes and 4 to 6 are time units; any other code gives an empty
        // string.
        switch( type )
        {
            case 0:
                result = "байт";
                break;
            case 1:
                result = "KB";
                break;
            case 2:
                result = "MB";
                break;
            case 3:
                result = "GB";
                break;
            case 4:
                result = "секунд";
                break;
            case 5:
                result = "минут";
                break;
            case 6:
                result = "часов";
                break;
            default:
                break;
        }
        return result;
    }

    protected void setDirectoryItemSelection( JComboBox<? extends IdTitle> combo, int id )
    {
        // Selects the first item whose id matches, skipping null items; when none matches, the
        // current selection is left as it was.
        for( int i = 0; i < combo.getItemCount(); i++ )
        {
            IdTitle di = combo.getItemAt( i );
            if( di != null && di.getId() == id )
            {
                combo.setSelectedIndex( i );
                break;
            }
        }
    }

    protected int getIdFromDirectoryCombo( JComboBox<? extends IdTitle> combo )
    {
        // Returns -1 when nothing is selected; the first item buildDirectoryCombo adds also has id
        // -1, so both read as no choice.
        int result = -1;
        IdTitle di = (IdTitle) combo.getSelectedItem();
        if( di != null )
        {
            result = di.getId();
        }

        return result;
    }

    protected JPanel getDirectoryAddPanel( final Directory directory, final BGComboBox<IdTitle> combo, final boolean addNo )
    {
        // A text field plus a + button that add a new directory value and rebuild the combo;
        // pressing Enter in the field runs the same listener as the button.
        JPanel result = new JPanel( new GridBagLayout() );
        final BGTextField titleField = new BGTextField();
        titleField.setMinimumSize( new Dimension( 200, 24 ) );
        titleField.setPreferredSize( new Dimension( 200, 24 ) );
        JButton addButton = new JButton( "+" );
        addButton.setMargin( new Insets( 2, 2, 2, 2 ) );
        addButton.setFont( new Font( "Arial", Font.BOLD, 12 ) );

        result.add( titleField, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        result.add( addButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 5, 0, 0 ), 0, 0 ) );

        ActionListener al = ( e ) -> {
            try
            {
                String title = titleField.getText();
                // Only a non-blank title is added, and only if the directory does not already know
                // it, which is judged by getCode returning zero or less.
                if( Utils.notBlankString( title ) && directory.getCode( title ) <= 0 )
                {
                    directory.addValue( title );
                    // The combo is cleared and then refilled from the directory, so its first item
                    // is the -1 entry.
                    combo.removeAllItems();
                    buildDirectoryCombo( directory, combo );

                    // With addNo, a no-value item with id 0 is inserted at index 0, which pushes
                    // the -1 entry to index 1, and that index is selected; without addNo, index 0
                    // is selected, which is the -1 entry.
                    if( addNo )
                    {
                        IdTitle di = new IdTitle();
                        di.setId( 0 );
                        di.setTitle( "-- нет --" );
                        combo.insertItemAt( di, 0 );
                        combo.setSelectedIndex( 1 );
                    }
                    else
                    {
                        combo.setSelectedIndex( 0 );
                    }
                    titleField.setText( "" );
                    combo.updateUI();
                }
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        };

        addButton.addActionListener( al );
        titleField.addActionListener( al );
        return result;
    }

    protected void buildDirectoryCombo( Directory dir, JComboBox<IdTitle> combo ) throws Exception
    {
        // Items are appended to whatever the combo already holds, so callers clear it first when
        // they need to. A null directory leaves only the -1 entry.
        combo.addItem( new IdTitle( -1, "Не выбрано" ) );
        if( dir != null )
        {
            for( IdTitle di : dir.getItems() )
            {
                combo.addItem( di );
            }
        }
    }

    protected void editOk()
    {
        try
        {
            // Editing is stopped and the tree refreshed even when serializing or saving throws;
            // the error dialog is shown before that.
            serializeData();
            saveData();
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
        tree.getViewableTree().stopEditing();
        tree.updateTree();
    }

    @Override
    public boolean checkNode() throws Exception
    {
        // Asks the tree only on the first call and keeps the answer in check; later calls reuse it
        // until fixNode sets it to 1.
        if( check < 0 )
        {
            check = tree.checkNode( getId(), mtree_id ) ? 1 : 0;
        }
        return check == 1;
    }
    
    public void fixNode()
    {
        // check is set to 1 without asking the tree again, so the node counts as valid from then
        // on.
        tree.fixNode( getId(), mtree_id );
        check = 1;
    }

    protected void addField( JPanel panel, String labelText, JComponent component )
    {
        // Stacks the label and the component vertically in column 0 using RELATIVE rows; the
        // component stretches horizontally and the label does not.
        panel.add( new JLabel( labelText ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
        panel.add( component, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
    }

    // получаем идентификатор модуля в котором находятся переменные
    protected int getModuleId( TariffTreeNode parent )
    {
        // Climbs to the topmost ancestor of the given node, which is the node itself when it has
        // no parent. The module id is read from that node only when it is a
        // DefaultRootTariffTreeNode; otherwise the result is 0.
        TariffTreeNode p = parent.getParent();
        if( p == null )
        {
            return parent instanceof DefaultRootTariffTreeNode ? ( (DefaultRootTariffTreeNode) parent ).getModuleId() : 0;
        }
        else
        {
            return getModuleId( p );
        }
    }
    
    protected String getTariffVarValue( TariffVar tariffVar )
    {
        // A variable with a positive top id and an empty default value shows a fixed text saying
        // the value comes from the parent tariff; any other variable shows its default value as it
        // is.
        return tariffVar.getTopId() > 0 && tariffVar.getDefaultValue().isEmpty() ?
            "<значение из род. тарифа>" :
            tariffVar.getDefaultValue();
    }
}
