package ru.seltevo.common.client.treetable;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.common.table.tree.JTreeTable;
import ru.seltevo.common.client.table.AbstractBGUTable;
import ru.seltevo.common.model.TreeNode;

/**
 * Базовая таблица-дерево: колонка 0 модели {@link BGTreeTableModel} отображается деревом,
 * строки таблицы - видимые узлы дерева. Сортировка строк не используется.
 *
 * @param <C> тип контекста
 */
public class AbstractBGUTreeTable<C>
    extends AbstractBGUTable<C>
{
    protected JTreeTable.TreeTableCellRenderer tree;
    private JTreeTable.ListToTreeSelectionModelWrapper selectionWrapper;

    public <N extends TreeNode<N>> AbstractBGUTreeTable( BGTreeTableModel<N> model )
    {
        super( model );

        tree = new JTreeTable.TreeTableCellRenderer( this, model, model::getNodeText, node -> getIcon( model, node ),
                                                     () -> model.fireTableDataChanged() );
        tree.setRootVisible( true );
        tree.setShowsRootHandles( true );
        model.setTree( tree );

        selectionWrapper = new JTreeTable.ListToTreeSelectionModelWrapper( tree );
        tree.setSelectionModel( selectionWrapper );
        setSelectionModel( selectionWrapper.getListSelectionModel() );

        setShowGrid( false );
        setIntercellSpacing( new Dimension( 0, 0 ) );
        setRowHeight( Math.max( tree.getRowHeight(), 18 ) );

        JTreeTable.installTreeHandlers( this, tree, column -> convertColumnIndexToModel( column ) == 0 );

        model.fireTableDataChanged();
    }

    @SuppressWarnings("unchecked")
    private static <N extends TreeNode<N>> javax.swing.Icon getIcon( BGTreeTableModel<N> model, Object node )
    {
        return model.getIcon( (N)node );
    }

    @Override
    protected void initRowSorter()
    {
        // строки - узлы дерева, сортировка не применяется
        setRowSorter( null );
        if( getModel() instanceof BGTreeTableModel )
        {
            setName( ((BGTreeTableModel<?>)getModel()).getName() );
        }
    }

    @Override
    public TableCellRenderer getCellRenderer( int row, int column )
    {
        if( tree != null && convertColumnIndexToModel( column ) == 0 )
        {
            return tree;
        }
        return super.getCellRenderer( row, column );
    }

    @Override
    public TableCellRenderer getDefaultRenderer( Class<?> columnClass )
    {
        if( tree != null && columnClass != null && TreeNode.class.isAssignableFrom( columnClass ) )
        {
            return tree;
        }
        return super.getDefaultRenderer( columnClass );
    }

    @Override
    public void setRowHeight( int rowHeight )
    {
        super.setRowHeight( rowHeight );
        if( tree != null && tree.getRowHeight() != rowHeight )
        {
            tree.setRowHeight( getRowHeight() );
        }
    }

    @Override
    public void setSelectionMode( int selectionMode )
    {
        super.setSelectionMode( selectionMode );
        if( tree != null )
        {
            tree.getSelectionModel().setSelectionMode( JTreeTable.toTreeSelectionMode( selectionMode ) );
        }
    }

    @Override
    public void updateUI()
    {
        super.updateUI();
        if( tree != null )
        {
            tree.updateUI();
            tree.setRowHeight( getRowHeight() );
        }
    }

    @Override
    public void tableChanged( TableModelEvent e )
    {
        if( selectionWrapper == null )
        {
            super.tableChanged( e );
            return;
        }
        selectionWrapper.setUpdating( true );
        try
        {
            super.tableChanged( e );
        }
        finally
        {
            selectionWrapper.setUpdating( false );
        }
        selectionWrapper.resetRowSelection();
    }

    /**
     * Раскрывает все узлы дерева.
     */
    public void expand()
    {
        expand( Integer.MAX_VALUE );
    }

    /**
     * Раскрывает узлы дерева до указанной глубины (1 - только корень).
     */
    public void expand( int depth )
    {
        Object root = tree.getModel().getRoot();
        if( root != null )
        {
            expand( new TreePath( root ), depth );
        }
    }

    private void expand( TreePath path, int depth )
    {
        if( depth <= 0 )
        {
            return;
        }
        Object node = path.getLastPathComponent();
        int count = tree.getModel().getChildCount( node );
        if( count == 0 )
        {
            return;
        }
        tree.expandPath( path );
        for( int i = 0; i < count; i++ )
        {
            expand( path.pathByAddingChild( tree.getModel().getChild( node, i ) ), depth - 1 );
        }
    }

    /**
     * Сворачивает все узлы, кроме корня.
     */
    public void collapse()
    {
        for( int i = tree.getRowCount() - 1; i > 0; i-- )
        {
            tree.collapseRow( i );
        }
    }

    public void expandPath( TreePath path )
    {
        tree.expandPath( path );
    }

    public void collapsePath( TreePath path )
    {
        tree.collapsePath( path );
    }

    public void setSelectionPath( TreePath path )
    {
        tree.setSelectionPath( path );
    }

    public TreePath getSelectionPath()
    {
        return tree.getSelectionPath();
    }

    public TreePath[] getSelectionPaths()
    {
        return tree.getSelectionPaths();
    }

    /**
     * Раскрывает родителей узла и прокручивает таблицу к его строке.
     */
    public void scrollPathToVisible( TreePath path )
    {
        if( path == null )
        {
            return;
        }
        tree.makeVisible( path );
        int row = tree.getRowForPath( path );
        if( row >= 0 )
        {
            Rectangle rect = getCellRect( row, 0, true );
            scrollRectToVisible( rect );
        }
    }

    /**
     * @return дерево колонки 0
     */
    public javax.swing.JTree getTree()
    {
        return tree;
    }
}
