package ru.seltevo.common.client.treetable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.table.BasicBGTableModel;
import ru.seltevo.common.client.tree.BGCheckTreeModel;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.model.TreeNode;

/**
 * Модель дерева-таблицы: колонки задаются как у {@link BasicBGTableModel}, строки - видимые
 * узлы дерева с корнем {@link #root}. Колонка 0 отображается деревом.
 *
 * @param <N> тип узла
 */
public abstract class BGTreeTableModel<N extends TreeNode<N>>
    extends BasicBGTableModel<N>
    implements TreeModel
{
    protected N root;
    private JTree tree;
    // код узла, который выбрать после следующей загрузки дерева
    private Integer pendingSelectedId = null;
    // узлы под корнем и подписчики дерева - как у модели дерева с флажками
    private final BGCheckTreeModel<N> nodes = new BGCheckTreeModel<N>( null, null );

    public BGTreeTableModel( String name )
    {
        super( name );
    }

    public BGTreeTableModel( String name, Class<N> clazz )
    {
        super( name, clazz );
    }

    /**
     * Устанавливается таблицей: дерево, строки которого - строки таблицы.
     */
    void setTree( JTree tree )
    {
        this.tree = tree;
    }

    /**
     * Устанавливает новое дерево; раскрытые узлы прежнего дерева раскрываются и в новом.
     */
    public void setData( N root )
    {
        List<TreePath> expanded = new ArrayList<TreePath>();
        TreePath[] selected = tree != null ? tree.getSelectionPaths() : null;
        if( tree != null && this.root != null )
        {
            Enumeration<TreePath> paths = tree.getExpandedDescendants( new TreePath( this.root ) );
            if( paths != null )
            {
                while( paths.hasMoreElements() )
                {
                    expanded.add( paths.nextElement() );
                }
            }
        }

        this.root = root;
        fireTreeStructureChanged();

        if( tree != null && root != null )
        {
            tree.expandPath( new TreePath( root ) );
            for( TreePath old : expanded )
            {
                TreePath path = findPath( old );
                if( path != null )
                {
                    tree.expandPath( path );
                }
            }
        }
        fireTableDataChanged();

        if( tree != null && root != null )
        {
            if( pendingSelectedId != null )
            {
                Integer id = pendingSelectedId;
                pendingSelectedId = null;
                setSelectedRow( id );
            }
            else if( selected != null )
            {
                // выбор восстанавливается по равенству узлов
                List<TreePath> paths = new ArrayList<TreePath>();
                for( TreePath old : selected )
                {
                    TreePath path = findPath( old );
                    if( path != null )
                    {
                        paths.add( path );
                    }
                }
                tree.setSelectionPaths( paths.toArray( new TreePath[paths.size()] ) );
            }
        }
    }

    // путь в новом дереве, соответствующий пути прежнего дерева
    private TreePath findPath( TreePath old )
    {
        Object[] oldNodes = old.getPath();
        TreePath result = new TreePath( root );
        N node = root;
        for( int i = 1; i < oldNodes.length; i++ )
        {
            N found = null;
            List<N> children = node.getChildren();
            if( children != null )
            {
                for( N child : children )
                {
                    if( child != null && child.equals( oldNodes[i] ) )
                    {
                        found = child;
                        break;
                    }
                }
            }
            if( found == null )
            {
                return null;
            }
            node = found;
            result = result.pathByAddingChild( node );
        }
        return result;
    }

    @Override
    public N getRoot()
    {
        return root;
    }

    @Override
    public Object getChild( Object parent, int index )
    {
        return nodes.getChild( parent, index );
    }

    @Override
    public int getChildCount( Object parent )
    {
        return nodes.getChildCount( parent );
    }

    @Override
    public boolean isLeaf( Object node )
    {
        return getChildCount( node ) == 0;
    }

    @Override
    public int getIndexOfChild( Object parent, Object child )
    {
        return nodes.getIndexOfChild( parent, child );
    }

    @Override
    public void valueForPathChanged( TreePath path, Object newValue )
    {
    }

    @Override
    public void addTreeModelListener( TreeModelListener l )
    {
        nodes.addTreeModelListener( l );
    }

    @Override
    public void removeTreeModelListener( TreeModelListener l )
    {
        nodes.removeTreeModelListener( l );
    }

    /**
     * Сообщает дереву о полной смене узлов.
     */
    protected void fireTreeStructureChanged()
    {
        nodes.setRoot( root );
    }

    /**
     * Иконка узла в дереве; null - стандартная иконка папки/листа.
     */
    public Icon getIcon( N value )
    {
        return null;
    }

    /**
     * @return узел, показанный в строке таблицы (индекс строки представления)
     */
    @SuppressWarnings("unchecked")
    public N nodeForRow( int row )
    {
        if( tree == null || row < 0 )
        {
            return null;
        }
        TreePath path = tree.getPathForRow( row );
        return path == null ? null : (N)path.getLastPathComponent();
    }

    @Override
    public int getRowCount()
    {
        return tree == null || root == null ? 0 : tree.getRowCount();
    }

    @Override
    public final Object getValueAt( int rowIndex, int columnIndex )
    {
        N node = nodeForRow( rowIndex );
        if( node == null )
        {
            return null;
        }
        try
        {
            return getValueAt( node, columnIndex );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
            throw new RuntimeException( ex );
        }
    }

    @Override
    public void setValueAt( Object value, int rowIndex, int columnIndex )
    {
        N node = nodeForRow( rowIndex );
        if( node != null )
        {
            setValue( node, columnIndex, value );
        }
    }

    /**
     * Текст узла для колонки дерева.
     */
    Object getNodeText( Object node )
    {
        try
        {
            @SuppressWarnings("unchecked")
            Object value = getValueAt( (N)node, 0 );
            return value == null ? "" : value;
        }
        catch( Exception ex )
        {
            return String.valueOf( node );
        }
    }

    @Override
    public List<N> getSelectedRows()
    {
        List<N> result = new ArrayList<N>();
        if( table != null )
        {
            for( int row : table.getSelectedRows() )
            {
                N node = nodeForRow( row );
                if( node != null )
                {
                    result.add( node );
                }
            }
        }
        return result;
    }

    @Override
    public N getSelectedRow()
    {
        return table == null ? null : nodeForRow( table.getSelectedRow() );
    }

    /**
     * Выбирает строки указанных узлов (среди видимых строк).
     */
    public void setSelectedRows( List<N> selected )
    {
        if( table == null || tree == null )
        {
            return;
        }
        Set<N> set = new HashSet<N>( selected != null ? selected : Collections.<N>emptyList() );
        ListSelectionModel selectionModel = table.getSelectionModel();
        selectionModel.setValueIsAdjusting( true );
        selectionModel.clearSelection();
        for( int i = 0, size = tree.getRowCount(); i < size; i++ )
        {
            if( set.contains( nodeForRow( i ) ) )
            {
                selectionModel.addSelectionInterval( i, i );
            }
        }
        selectionModel.setValueIsAdjusting( false );
    }

    /**
     * Выбирает узел с кодом id, раскрывая его родителей. Если такого узла в дереве нет,
     * он будет выбран после следующей загрузки дерева ({@link #setData(TreeNode)}).
     */
    public void setSelectedRow( Integer id )
    {
        if( id == null || tree == null )
        {
            return;
        }
        List<Object> path = new ArrayList<Object>();
        if( root == null || !findById( root, id, path ) )
        {
            pendingSelectedId = id;
            return;
        }
        TreePath treePath = new TreePath( path.toArray() );
        if( treePath.getParentPath() != null )
        {
            tree.expandPath( treePath.getParentPath() );
        }
        tree.setSelectionPath( treePath );
        int row = tree.getRowForPath( treePath );
        if( table != null && row >= 0 )
        {
            table.scrollRectToVisible( table.getCellRect( row, 0, true ) );
        }
    }

    // путь от корня до узла с кодом id
    private boolean findById( N node, int id, List<Object> path )
    {
        path.add( node );
        if( node instanceof Idable && ((Idable)node).getId() == id )
        {
            return true;
        }
        List<N> children = node.getChildren();
        if( children != null )
        {
            for( N child : children )
            {
                if( child != null && findById( child, id, path ) )
                {
                    return true;
                }
            }
        }
        path.remove( path.size() - 1 );
        return false;
    }

    /**
     * Выбирает строку узла.
     */
    public void setSelectedRow( N row )
    {
        setSelectedRows( Collections.singletonList( row ) );
    }
}
