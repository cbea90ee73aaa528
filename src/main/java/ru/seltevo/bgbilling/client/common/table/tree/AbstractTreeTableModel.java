package ru.seltevo.bgbilling.client.common.table.tree;

import javax.swing.JTree;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Базовая модель дерева-таблицы на узлах {@link TreeNode}. Значения колонок берутся у узлов.
 *
 * @param <N> тип узла
 */
public abstract class AbstractTreeTableModel<N extends TreeNode<N>>
    implements TreeTableModel
{
    protected N root;
    protected EventListenerList listenerList = new EventListenerList();
    /** Таблица, показывающая модель (устанавливается таблицей). */
    protected JTreeTable treeTable;

    public AbstractTreeTableModel( N root )
    {
        this.root = root;
    }

    void setTreeTable( JTreeTable treeTable )
    {
        this.treeTable = treeTable;
    }

    @Override
    public N getRoot()
    {
        return root;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getChild( Object parent, int index )
    {
        return ((N)parent).getChild( index );
    }

    @SuppressWarnings("unchecked")
    @Override
    public int getChildCount( Object parent )
    {
        return ((N)parent).getChildCount();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean isLeaf( Object node )
    {
        return ((N)node).isLeaf();
    }

    @SuppressWarnings("unchecked")
    @Override
    public int getIndexOfChild( Object parent, Object child )
    {
        return parent == null || child == null ? -1 : ((N)parent).getIndex( child );
    }

    @Override
    public void valueForPathChanged( TreePath path, Object newValue )
    {
    }

    @Override
    public void addTreeModelListener( TreeModelListener l )
    {
        listenerList.add( TreeModelListener.class, l );
    }

    @Override
    public void removeTreeModelListener( TreeModelListener l )
    {
        listenerList.remove( TreeModelListener.class, l );
    }

    @Override
    public Object getValueAt( Object node, int column )
    {
        return node instanceof TreeNode ? ((TreeNode<?>)node).getValueAt( column ) : null;
    }

    @Override
    public boolean isCellEditable( Object node, int column )
    {
        return false;
    }

    @Override
    public void setValueAt( Object value, Object node, int column )
    {
        if( node instanceof TreeNode )
        {
            ((TreeNode<?>)node).setValueAt( value, column );
            fireTreeNodeChanged( (TreeNode<?>)node );
        }
    }

    /**
     * Удаляет все дочерние узлы корня.
     */
    public void clear()
    {
        if( root != null )
        {
            root.removeChilds();
            fireTreeStructureChanged( root );
        }
    }

    /**
     * @return путь от корня до узла
     */
    public TreeNode<?>[] getPathToRoot( TreeNode<?> node )
    {
        return node == null ? new TreeNode<?>[0] : node.getPath();
    }

    /**
     * @return выбранный в таблице узел или null
     */
    @SuppressWarnings("unchecked")
    public N getSelectedNode()
    {
        if( treeTable == null )
        {
            return null;
        }
        TreePath path = treeTable.getTree().getSelectionPath();
        return path == null ? null : (N)path.getLastPathComponent();
    }

    /**
     * Раскрывает узел в таблице.
     */
    public void expand( TreeNode<?> node )
    {
        if( treeTable != null && node != null )
        {
            JTree tree = treeTable.getTree();
            tree.expandPath( new TreePath( getPathToRoot( node ) ) );
        }
    }

    /**
     * Сообщает об изменении поддерева узла (узлы добавлены/удалены).
     */
    public void fireTreeStructureChanged( TreeNode<?> node )
    {
        if( node == null )
        {
            return;
        }
        TreeModelEvent event = new TreeModelEvent( this, getPathToRoot( node ) );
        Object[] listeners = listenerList.getListenerList();
        for( int i = listeners.length - 2; i >= 0; i -= 2 )
        {
            if( listeners[i] == TreeModelListener.class )
            {
                ((TreeModelListener)listeners[i + 1]).treeStructureChanged( event );
            }
        }
    }

    /**
     * Сообщает об изменении значений узла.
     */
    public void fireTreeNodeChanged( TreeNode<?> node )
    {
        if( node == null )
        {
            return;
        }
        TreeNode<?> parent = node.getParent();
        TreeModelEvent event;
        if( parent == null )
        {
            event = new TreeModelEvent( this, getPathToRoot( node ), null, null );
        }
        else
        {
            event = new TreeModelEvent( this, getPathToRoot( parent ), new int[] { parent.getIndex( node ) }, new Object[] { node } );
        }
        Object[] listeners = listenerList.getListenerList();
        for( int i = listeners.length - 2; i >= 0; i -= 2 )
        {
            if( listeners[i] == TreeModelListener.class )
            {
                ((TreeModelListener)listeners[i + 1]).treeNodesChanged( event );
            }
        }
    }
}
