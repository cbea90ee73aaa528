package ru.seltevo.bgbilling.client.common.table.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Узел дерева-таблицы {@link JTreeTable}.
 *
 * @param <N> тип узла
 */
public abstract class TreeNode<N extends TreeNode<N>>
{
    /** Идентификатор узла. */
    public int id;
    /** Дочерние узлы загружены (для ленивой загрузки). */
    public boolean loaded;
    /** Узел - папка: показывается раскрываемым и без дочерних узлов. */
    public boolean folder;
    /** Дочерние узлы, null - дочерних нет. */
    public List<N> child;
    /** Родительский узел, null - корень. */
    protected N parent;

    public N getParent()
    {
        return parent;
    }

    @SuppressWarnings("unchecked")
    public void addChild( N node )
    {
        if( child == null )
        {
            child = new ArrayList<N>();
        }
        node.parent = (N)this;
        child.add( node );
    }

    /**
     * Удаляет все дочерние узлы.
     */
    public void removeChilds()
    {
        if( child != null )
        {
            for( N node : child )
            {
                node.parent = null;
            }
            child.clear();
        }
    }

    public void removeChild( N node )
    {
        if( child != null && child.remove( node ) )
        {
            node.parent = null;
        }
    }

    public N getChild( int index )
    {
        return child != null && index >= 0 && index < child.size() ? child.get( index ) : null;
    }

    public int getChildCount()
    {
        return child == null ? 0 : child.size();
    }

    public int getIndex( Object node )
    {
        return child == null ? -1 : child.indexOf( node );
    }

    public boolean isLeaf()
    {
        return !folder && getChildCount() == 0;
    }

    /**
     * @return путь от корня до этого узла включительно
     */
    public TreeNode<?>[] getPath()
    {
        List<TreeNode<?>> path = new ArrayList<TreeNode<?>>();
        for( TreeNode<?> node = this; node != null; node = node.parent )
        {
            path.add( 0, node );
        }
        return path.toArray( new TreeNode<?>[path.size()] );
    }

    /**
     * @return значение колонки узла; для колонки дерева (0) - сам узел, отображаемый через toString()
     */
    public Object getValueAt( int column )
    {
        return column == 0 ? this : null;
    }

    public void setValueAt( Object value, int column )
    {
    }

    /**
     * @return иконка узла, null - стандартная иконка дерева
     */
    public Icon getIcon()
    {
        return null;
    }
}
