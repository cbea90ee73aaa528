/*
 * Shows an XML menu document as an editable Swing tree and turns the edited tree back into XML.
 * setData parses the string, or starts a bare "menuBar" root if it is blank, and builds one tree
 * node per element. Each node wraps that element in a UserMenuUserObject. The right-click menu
 * adds folders or deletes leaves, and saveData rebuilds a new document in the tree's current order
 * and fires a property change from the loaded text to the new text. initPopupMenu must run before
 * the first right click, because the mouse listener shows popupMenu, which stays null until then.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.action.BGUAction;

public class UserMenuTree
    extends JTree
    implements Autoscroll
{
    /**
     * Distance in pixels from the visible edge within which a drag starts autoscrolling; used by
     * both Autoscroll methods.
     */
    private int margin = 12;
    /**
     * Text last passed to setData; reset reloads it, and saveData reports it as the old value.
     */
    private String inData = null;
    /**
     * Starts equal to inData and is replaced by the text serialized in saveData; getData returns
     * it.
     */
    private String outData = null;
    private JPopupMenu popupMenu = null;

    public UserMenuTree()
    {

        setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );

        setRootVisible( true );
        setShowsRootHandles( true );

        // Selection is limited to one contiguous range of rows.
        getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_INTERVAL_SELECTION );

        setDragEnabled( true );
        setDropMode( DropMode.ON_OR_INSERT );
        setTransferHandler( new UserMenuTransferHandler() );

        // контекстное меню

        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                if( SwingUtilities.isRightMouseButton( e ) )
                {
                    TreePath treePath = getSelectionPath();
                    if( treePath != null )
                    {
                        Point p = e.getPoint();
                        Rectangle b = getPathBounds( treePath );
                        // The menu opens only when the click lands inside the selected row's
                        // bounds. The click itself does not change the selection, so the actions
                        // work on the row that is already selected.
                        if( b.contains( p ) )
                        {
                            // Every node made by this class holds a UserMenuUserObject, so the
                            // cast matches nodes built by setData or addFolder.
                            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)getLastSelectedPathComponent();
                            UserMenuUserObject menuItem = (UserMenuUserObject)treeNode.getUserObject();
                            Element elementData = menuItem.getElement();
                            // Folders can be added only under "menuBar" or "menu" elements; for
                            // any other element "Add folder" is greyed out.
                            addFolder.setEnabled( "menuBar".equals( elementData.getNodeName() ) || "menu".equals( elementData.getNodeName() ) );
                            // Opens the menu at the pointer's x, one pixel below the row's bottom
                            // edge.
                            popupMenu.show( e.getComponent(), p.x, b.y + b.height + 1 );
                        }
                    }
                }
            }
        } );

    }

    /**
     * Обработчик сброса изменений.
     */
    public void reset()
    {
        setData( inData );
    }

    /**
     * Устанавливает xml документ меню и строит по нему дерево.
     */
    public void setData( String data )
    {
        try
        {
            outData = data;
            // Both fields get the same text, so until saveData runs, getData returns exactly what
            // was loaded.
            inData = data;

            Document webMenuItemDoc = null;
            if( !Utils.isBlankString( data ) )
            {
                webMenuItemDoc = XMLUtils.parseDocument( new InputSource( new StringReader( data ) ) );
            }
            else
            {
                webMenuItemDoc = XMLUtils.newDocument();
            }

            // A blank input gives a document without a root element, so a "menuBar" root is created
            // here, the root that MenuAndToolBar sends and the client reads. That way the tree
            // always has a node to add folders under.
            Element rootElement = webMenuItemDoc.getDocumentElement();
            if( rootElement == null )
            {
                rootElement = webMenuItemDoc.createElement( "menuBar" );
                webMenuItemDoc.appendChild( rootElement );
                rootElement.setAttribute( "title", "Корневой элемент" );
            }


            DefaultMutableTreeNode rootTreeNode = new DefaultMutableTreeNode( new UserMenuUserObject( rootElement ) );
            DefaultTreeModel model = new DefaultTreeModel( rootTreeNode );
            addChildNodes( model, rootElement, rootTreeNode );

            setModel( model );

            // развернуть все узлы
            DefaultMutableTreeNode node = rootTreeNode.getNextNode();
            // getNextNode walks the tree depth-first in pre-order, so every node below the root is
            // expanded.
            while( node != null )
            {
                expandPath( new TreePath( node.getPath() ) );
                node = node.getNextNode();
            }
        }
        catch( Exception ex )
        {
            // Parse errors are shown in a dialog instead of being thrown. The previous model stays
            // in place, but inData and outData already hold the new text.
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    /**
     * Recursively adds one tree node for each element returned by selectElements for "*",
     * inserting at 0, 1, 2… so siblings keep document order.
     */
    private void addChildNodes( DefaultTreeModel model, Element parentElement, DefaultMutableTreeNode parentTreeNode )
        throws Exception
    {
        int index = 0;
        for( Element element : XMLUtils.selectElements( parentElement, "*" ) )
        {
            DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode( new UserMenuUserObject( element ) );
            model.insertNodeInto( treeNode, parentTreeNode, index++ );

            addChildNodes( model, element, treeNode );
        }
    }

    /** Собирает xml из дерева и оповещает об изменении свойства
     * @param propertyName - название свойства
     */
    public void saveData( String propertyName )
    {
        try
        {
            Document doc = XMLUtils.newDocument();

            DefaultTreeModel defaultTreeModel = (DefaultTreeModel)getModel();
            DefaultMutableTreeNode rootTreeNode = (DefaultMutableTreeNode)defaultTreeModel.getRoot();

            // A shallow import copies the root element and its attributes but not its children.
            // The children are then added by exportNodes in tree order, so moves and deletions
            // made in the tree show up in the XML.
            Node rootNode = doc.importNode( ((UserMenuUserObject)rootTreeNode.getUserObject()).getElement(), false );
            doc.appendChild( rootNode );

            exportNodes( rootNode, rootTreeNode );

            outData = XMLUtils.serializeToString( doc.getDocumentElement(), false );

            // The old value is always inData, the text from the last setData call. If the new XML
            // equals it, Swing fires no event.
            firePropertyChange( propertyName, inData, outData );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    /**
     * Переносит дочерние узлы дерева в xml
     */
    private void exportNodes( Node parentNode, DefaultMutableTreeNode parentTreeNode )
    {
        for( int i = 0; i < parentTreeNode.getChildCount(); i++ )
        {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)parentTreeNode.getChildAt( i );
            // A shallow import again, so each element carries only the children that its tree node
            // still has.
            Node node = parentNode.getOwnerDocument().importNode( ((UserMenuUserObject)treeNode.getUserObject()).getElement(), false );
            parentNode.appendChild( node );

            exportNodes( node, treeNode );
        }
    }

    /**
     * Контекстное меню для UserMenuTree
     */
    public void initPopupMenu()
    {
        popupMenu = new JPopupMenu();
        popupMenu.add( addFolder );
        popupMenu.add( "Удалить" ).addActionListener( e ->
        {
            TreePath treePath = getSelectionPath();
                        if( treePath != null )
                        {
                            Object selectedObject = treePath.getLastPathComponent();
                            if (selectedObject instanceof DefaultMutableTreeNode) {

                            DefaultMutableTreeNode menuItemTreeNode = (DefaultMutableTreeNode)selectedObject;
                                // The root can never be deleted, and neither can a node with
                                // children; only leaves are removed.
                                if (menuItemTreeNode.isRoot()) {
                                    ClientUtils.showErrorMessageDialog( "Корневой элемент удалить нельзя." );
                                } else if (!menuItemTreeNode.isLeaf()) {
                                    ClientUtils.showErrorMessageDialog( "Удалить нельзя, т.к. узел содержит дочерние узлы, удалите сначала их." );
                                }
                                else {
                                    DefaultTreeModel defaultTreeModel = (DefaultTreeModel)getModel();
                                    defaultTreeModel.removeNodeFromParent( menuItemTreeNode );
                                }

                            }
                            // Called after the delete branch, so a property change named
                            // "deleteData" is sent with the current tree.
                            saveData( "deleteData" );
                        }
        } );
    }

    @Override
    public Insets getAutoscrollInsets()
    {
        Rectangle outer = getBounds();
        Rectangle inner = getParent().getBounds();
        // Each inset is the gap between the tree's bounds and its parent's bounds on that side,
        // plus margin. For example, if the tree is scrolled so outer.y = -100 while inner.y = 0,
        // the top inset is 0 - (-100) + 12 = 112. That places the trigger zone 12 pixels inside
        // the visible top edge.
        return new Insets( inner.y - outer.y + margin, inner.x - outer.x + margin, outer.height - inner.height - inner.y + outer.y + margin, outer.width - inner.width - inner.x + outer.x + margin );
    }

    @Override
    public void autoscroll( Point p )
    {
        int realrow = getRowForLocation( p.x, p.y );
        Rectangle outer = getBounds();
        // Near the top edge (p.y + outer.y <= margin) the row above is scrolled into view, but
        // never above row 0. Anywhere else the row below is used, but never past the last row. A
        // pointer on row 5 near the top gives row 4. A point over no row gives -1, which becomes 0
        // in either branch.
        realrow = ( p.y + outer.y <= margin ? (realrow < 1 ? 0 : realrow - 1) : (realrow < getRowCount() - 1 ? realrow + 1 : realrow) );
        scrollRowToVisible( realrow );
    }

    /**
     * Метод для получения возможных изменений данных
     */
    public String getData()
    {
        return outData;
    }

    /** Пункт контекстного меню "Добавить папку"
     * - Добавляет в tree пустой узел
     */
    BGUAction addFolder = new BGUAction( "folder.add", "Добавить папку" )
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)getLastSelectedPathComponent();
            UserMenuUserObject menuItem = (UserMenuUserObject)treeNode.getUserObject();
            Element elementData = menuItem.getElement();
            // Every new folder is a "menu" element with the same fixed title and id, so two added
            // folders cannot be told apart by id.
            Element addElement = XMLUtils.createElement( elementData, "menu" );
            addElement.setAttribute( "title", "Новая папка" );
            addElement.setAttribute( "id", "newFolder" );

            DefaultMutableTreeNode newNode = new DefaultMutableTreeNode();
            newNode.setUserObject( new UserMenuUserObject( addElement ) );

            DefaultTreeModel defaultTreeModel = (DefaultTreeModel)UserMenuTree.this.getModel();
            // The folder is inserted as the first child of the selected node. It appears only in
            // the tree until saveData rebuilds the XML.
            defaultTreeModel.insertNodeInto( newNode, treeNode, 0 );
        }
    };
}
