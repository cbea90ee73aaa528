package ru.seltevo.common.client.tree;

import java.util.List;

import javax.swing.Icon;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ru.seltevo.common.model.GuiTitlable;
import ru.seltevo.common.model.TreeNode;

/**
 * Модель дерева с флажками {@link BGUCheckTree} над узлами {@link TreeNode}.
 *
 * @param <N> тип узла
 */
public class BGCheckTreeModel<N extends TreeNode<N>>
    implements TreeModel
{
    protected final String name;
    protected final Class<N> clazz;
    protected N root;
    private final EventListenerList listeners = new EventListenerList();

    public BGCheckTreeModel( String name, Class<N> clazz )
    {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Устанавливает корень дерева.
     */
    public void setRoot( N root )
    {
        this.root = root;
        TreeModelEvent event = new TreeModelEvent( this, root == null ? (TreePath)null : new TreePath( root ) );
        Object[] list = listeners.getListenerList();
        for( int i = list.length - 2; i >= 0; i -= 2 )
        {
            if( list[i] == TreeModelListener.class )
            {
                ((TreeModelListener)list[i + 1]).treeStructureChanged( event );
            }
        }
    }

    @Override
    public N getRoot()
    {
        return root;
    }

    @SuppressWarnings("unchecked")
    private List<N> children( Object parent )
    {
        return parent == null ? null : ((N)parent).getChildren();
    }

    @Override
    public Object getChild( Object parent, int index )
    {
        List<N> children = children( parent );
        return children != null && index >= 0 && index < children.size() ? children.get( index ) : null;
    }

    @Override
    public int getChildCount( Object parent )
    {
        List<N> children = children( parent );
        return children == null ? 0 : children.size();
    }

    @Override
    public boolean isLeaf( Object node )
    {
        return getChildCount( node ) == 0;
    }

    @Override
    public int getIndexOfChild( Object parent, Object child )
    {
        List<N> children = children( parent );
        return children == null ? -1 : children.indexOf( child );
    }

    @Override
    public void valueForPathChanged( TreePath path, Object newValue )
    {
    }

    @Override
    public void addTreeModelListener( TreeModelListener l )
    {
        listeners.add( TreeModelListener.class, l );
    }

    @Override
    public void removeTreeModelListener( TreeModelListener l )
    {
        listeners.remove( TreeModelListener.class, l );
    }

    /**
     * @return иконка узла, null - стандартная
     */
    public Icon getIcon( N value )
    {
        return null;
    }

    /**
     * @return текст узла
     */
    public String getTitle( N value )
    {
        if( value instanceof GuiTitlable )
        {
            return ((GuiTitlable)value).getGuiTitle();
        }
        return value == null ? "" : value.toString();
    }
}
