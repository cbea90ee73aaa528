package ru.seltevo.bgbilling.client.common.table.tree;

import javax.swing.tree.TreePath;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Модель дерева-таблицы с заданными колонками; узлы могут загружаться из XML, каждый элемент
 * разбирается в узел {@link GetTreeNodeFromElement}, вложенные элементы становятся дочерними узлами.
 *
 * @param <N> тип узла
 */
public class DefaultTreeTableModel<N extends TreeNode<N>>
    extends AbstractTreeTableModel<N>
{
    /**
     * Разбор элемента XML в узел.
     */
    public interface GetTreeNodeFromElement<N>
    {
        /**
         * @return узел или null, если элемент пропускается
         */
        public N getFromElement( Element el );
    }

    private final String[] columnNames;
    private final Class<?>[] columnTypes;
    private final GetTreeNodeFromElement<N> parser;

    public DefaultTreeTableModel( N root, String[] columnNames, Class<?>[] columnTypes, GetTreeNodeFromElement<N> parser )
    {
        super( root );
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.parser = parser;
    }

    @Override
    public int getColumnCount()
    {
        return columnNames.length;
    }

    @Override
    public String getColumnName( int column )
    {
        return columnNames[column];
    }

    @Override
    public Class<?> getColumnClass( int column )
    {
        return columnTypes[column];
    }

    /**
     * Загружает узлы из дочерних элементов node.
     *
     * @param node элемент, дочерние элементы которого - узлы верхнего уровня
     * @param selectedId код узла, который выбрать после загрузки (null - не выбирать)
     * @param clear удалить прежние узлы перед загрузкой
     */
    public void load( Node node, String selectedId, boolean clear )
    {
        if( clear )
        {
            root.removeChilds();
        }
        if( node != null )
        {
            load( node, root );
        }
        root.loaded = true;
        fireTreeStructureChanged( root );

        if( selectedId != null && treeTable != null )
        {
            N selected = find( root, selectedId );
            if( selected != null )
            {
                TreePath path = new TreePath( getPathToRoot( selected ) );
                treeTable.getTree().expandPath( path.getParentPath() != null ? path.getParentPath() : path );
                treeTable.getTree().setSelectionPath( path );
                treeTable.getTree().scrollPathToVisible( path );
            }
        }
    }

    private void load( Node node, N parent )
    {
        for( Node item = node.getFirstChild(); item != null; item = item.getNextSibling() )
        {
            if( item instanceof Element )
            {
                N treeNode = parser.getFromElement( (Element)item );
                if( treeNode != null )
                {
                    parent.addChild( treeNode );
                    load( item, treeNode );
                }
            }
        }
    }

    private N find( N node, String id )
    {
        if( node != root && id.equals( String.valueOf( node.id ) ) )
        {
            return node;
        }
        for( int i = 0; i < node.getChildCount(); i++ )
        {
            N result = find( node.getChild( i ), id );
            if( result != null )
            {
                return result;
            }
        }
        return null;
    }
}
