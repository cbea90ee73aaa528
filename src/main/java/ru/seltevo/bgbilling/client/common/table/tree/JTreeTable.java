package ru.seltevo.bgbilling.client.common.table.tree;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Function;
import java.util.function.IntPredicate;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import ru.seltevo.common.model.GuiTitlable;

/**
 * Таблица, первая колонка которой (с классом {@link TreeTableModel}) показывает дерево.
 * Строки таблицы - видимые строки дерева, выбор строк таблицы и дерева общий.
 */
public class JTreeTable
    extends JTable
{
    protected TreeTableCellRenderer tree;
    protected ListToTreeSelectionModelWrapper selectionWrapper;

    public JTreeTable( TreeTableModel treeTableModel )
    {
        super();

        tree = new TreeTableCellRenderer( this, treeTableModel, this::getNodeText, this::getNodeIcon,
                                          () -> ((AbstractTableModel)getModel()).fireTableDataChanged() );

        super.setModel( new TreeTableModelAdapter( treeTableModel, tree ) );

        selectionWrapper = new ListToTreeSelectionModelWrapper( tree );
        tree.setSelectionModel( selectionWrapper );
        setSelectionModel( selectionWrapper.getListSelectionModel() );

        setDefaultRenderer( TreeTableModel.class, tree );

        setShowGrid( false );
        setIntercellSpacing( new Dimension( 0, 0 ) );
        tree.setRootVisible( true );
        tree.setShowsRootHandles( true );

        if( tree.getRowHeight() < 1 )
        {
            setRowHeight( 18 );
        }
        else
        {
            setRowHeight( Math.max( tree.getRowHeight(), 18 ) );
        }

        installTreeHandlers( this, tree, column -> getModel().getColumnClass( convertColumnIndexToModel( column ) ) == TreeTableModel.class );

        if( treeTableModel instanceof AbstractTreeTableModel )
        {
            ((AbstractTreeTableModel<?>)treeTableModel).setTreeTable( this );
        }
    }

    private Object getNodeText( Object node )
    {
        Object value = node instanceof TreeNode ? ((TreeNode<?>)node).getValueAt( 0 ) : node;
        return value == node || value == null ? String.valueOf( node ) : value;
    }

    private Icon getNodeIcon( Object node )
    {
        return node instanceof TreeNode ? ((TreeNode<?>)node).getIcon() : null;
    }

    /**
     * @return дерево, отображающее первую колонку
     */
    public JTree getTree()
    {
        return tree;
    }

    public void addTreeWillExpandListener( TreeWillExpandListener listener )
    {
        tree.addTreeWillExpandListener( listener );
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
            tree.getSelectionModel().setSelectionMode( toTreeSelectionMode( selectionMode ) );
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
     * @return узел строки таблицы
     */
    public Object getNodeForRow( int row )
    {
        TreePath path = tree.getPathForRow( row );
        return path == null ? null : path.getLastPathComponent();
    }

    /**
     * Режим выбора дерева, соответствующий режиму выбора строк таблицы.
     */
    public static int toTreeSelectionMode( int listSelectionMode )
    {
        switch( listSelectionMode )
        {
            case ListSelectionModel.SINGLE_SELECTION:
                return TreeSelectionModel.SINGLE_TREE_SELECTION;
            case ListSelectionModel.SINGLE_INTERVAL_SELECTION:
                return TreeSelectionModel.CONTIGUOUS_TREE_SELECTION;
            default:
                return TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION;
        }
    }

    /**
     * Раскрытие/сворачивание узлов дерева таблицы мышью (щелчок по значку раскрытия) и клавишами
     * вправо/влево.
     *
     * @param table таблица
     * @param tree дерево первой колонки
     * @param isTreeColumn проверка, что колонка (индекс в представлении) - колонка дерева
     */
    public static void installTreeHandlers( JTable table, JTree tree, IntPredicate isTreeColumn )
    {
        table.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                if( !SwingUtilities.isLeftMouseButton( e ) || !table.isEnabled() )
                {
                    return;
                }
                int column = table.columnAtPoint( e.getPoint() );
                int row = table.rowAtPoint( e.getPoint() );
                if( column < 0 || row < 0 || !isTreeColumn.test( column ) )
                {
                    return;
                }
                TreePath path = tree.getPathForRow( row );
                if( path == null || tree.getModel().isLeaf( path.getLastPathComponent() ) )
                {
                    return;
                }
                Rectangle cell = table.getCellRect( row, column, false );
                Rectangle bounds = tree.getPathBounds( path );
                int x = e.getX() - cell.x;
                boolean onHandle = bounds != null && x < bounds.x;
                boolean doubleClick = e.getClickCount() == 2 && bounds != null && x >= bounds.x;
                if( onHandle || doubleClick )
                {
                    if( tree.isExpanded( path ) )
                    {
                        tree.collapsePath( path );
                    }
                    else
                    {
                        tree.expandPath( path );
                    }
                }
            }
        } );

        table.addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyPressed( KeyEvent e )
            {
                int code = e.getKeyCode();
                if( (code != KeyEvent.VK_RIGHT && code != KeyEvent.VK_LEFT) || e.getModifiersEx() != 0 )
                {
                    return;
                }
                int row = table.getSelectionModel().getLeadSelectionIndex();
                TreePath path = row < 0 ? null : tree.getPathForRow( row );
                if( path == null )
                {
                    return;
                }
                if( code == KeyEvent.VK_RIGHT )
                {
                    if( !tree.getModel().isLeaf( path.getLastPathComponent() ) && !tree.isExpanded( path ) )
                    {
                        tree.expandPath( path );
                        e.consume();
                    }
                }
                else if( tree.isExpanded( path ) )
                {
                    tree.collapsePath( path );
                    e.consume();
                }
                else if( path.getParentPath() != null && (tree.isRootVisible() || path.getPathCount() > 2) )
                {
                    TreePath parent = path.getParentPath();
                    tree.setSelectionPath( parent );
                    int parentRow = tree.getRowForPath( parent );
                    if( parentRow >= 0 )
                    {
                        table.scrollRectToVisible( table.getCellRect( parentRow, 0, true ) );
                    }
                    e.consume();
                }
            }
        } );
    }

    /**
     * Дерево, рисующее одну строку как ячейку таблицы.
     */
    public static class TreeTableCellRenderer
        extends JTree
        implements TableCellRenderer
    {
        private final JTable table;
        private final Function<Object, Object> textFunction;
        private final Function<Object, Icon> iconFunction;
        private final Runnable onRowsChanged;
        protected int visibleRow;

        /**
         * @param table таблица
         * @param model модель дерева
         * @param textFunction текст узла
         * @param iconFunction иконка узла (null - стандартная)
         * @param onRowsChanged вызывается после изменения числа видимых строк дерева
         */
        public TreeTableCellRenderer( JTable table, TreeModel model, Function<Object, Object> textFunction,
                                      Function<Object, Icon> iconFunction, Runnable onRowsChanged )
        {
            super( model );
            this.table = table;
            this.textFunction = textFunction;
            this.iconFunction = iconFunction;
            this.onRowsChanged = onRowsChanged;
            setOpaque( true );
            setCellRenderer( new NodeRenderer() );
            if( table.getRowHeight() > 0 )
            {
                super.setRowHeight( table.getRowHeight() );
            }
            model.addTreeModelListener( new TreeModelListener()
            {
                @Override
                public void treeNodesChanged( TreeModelEvent e )
                {
                    rowsChangedLater();
                }

                @Override
                public void treeNodesInserted( TreeModelEvent e )
                {
                    rowsChangedLater();
                }

                @Override
                public void treeNodesRemoved( TreeModelEvent e )
                {
                    rowsChangedLater();
                }

                @Override
                public void treeStructureChanged( TreeModelEvent e )
                {
                    rowsChangedLater();
                }
            } );
        }

        private void rowsChanged()
        {
            if( onRowsChanged != null )
            {
                onRowsChanged.run();
            }
        }

        private void rowsChangedLater()
        {
            // слушатели вызываются раньше, чем дерево обновит свои строки
            SwingUtilities.invokeLater( this::rowsChanged );
        }

        @Override
        public void fireTreeExpanded( TreePath path )
        {
            super.fireTreeExpanded( path );
            rowsChanged();
        }

        @Override
        public void fireTreeCollapsed( TreePath path )
        {
            super.fireTreeCollapsed( path );
            rowsChanged();
        }

        @Override
        public void setModel( TreeModel newModel )
        {
            super.setModel( newModel );
            if( table != null )
            {
                rowsChanged();
            }
        }

        @Override
        public void updateUI()
        {
            super.updateUI();
            TreeCellRenderer renderer = getCellRenderer();
            if( renderer instanceof DefaultTreeCellRenderer && !(renderer instanceof NodeRenderer) )
            {
                setCellRenderer( new NodeRenderer() );
            }
        }

        @Override
        public void setRowHeight( int rowHeight )
        {
            if( rowHeight > 0 )
            {
                super.setRowHeight( rowHeight );
                if( table != null && table.getRowHeight() != rowHeight )
                {
                    table.setRowHeight( getRowHeight() );
                }
            }
        }

        @Override
        public void setBounds( int x, int y, int w, int h )
        {
            super.setBounds( x, 0, w, table == null ? h : table.getHeight() );
        }

        @Override
        public void paint( Graphics g )
        {
            g.translate( 0, -visibleRow * getRowHeight() );
            super.paint( g );
        }

        @Override
        public String convertValueToText( Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus )
        {
            Object text = textFunction != null ? textFunction.apply( value ) : value;
            return text == null ? "" : text instanceof GuiTitlable ? ((GuiTitlable)text).getGuiTitle() : text.toString();
        }

        /**
         * @return иконка узла или null
         */
        public Icon getNodeIcon( Object value )
        {
            return iconFunction != null ? iconFunction.apply( value ) : null;
        }

        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            setBackground( isSelected ? table.getSelectionBackground() : table.getBackground() );
            setForeground( isSelected ? table.getSelectionForeground() : table.getForeground() );
            setFont( table.getFont() );
            setEnabled( table.isEnabled() );
            visibleRow = row;
            return this;
        }

        private class NodeRenderer
            extends DefaultTreeCellRenderer
        {
            @Override
            public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus )
            {
                if( table != null )
                {
                    setBackgroundSelectionColor( table.getSelectionBackground() );
                    setTextSelectionColor( table.getSelectionForeground() );
                    setBorderSelectionColor( null );
                }
                super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, false );
                Icon icon = getNodeIcon( value );
                if( icon != null )
                {
                    setIcon( icon );
                }
                return this;
            }
        }
    }

    /**
     * Модель выбора дерева, отражающая выбор строк таблицы и наоборот.
     */
    public static class ListToTreeSelectionModelWrapper
        extends DefaultTreeSelectionModel
    {
        private final JTree tree;
        protected boolean updatingListSelectionModel;

        public ListToTreeSelectionModelWrapper( JTree tree )
        {
            this.tree = tree;
            getListSelectionModel().addListSelectionListener( new ListSelectionListener()
            {
                @Override
                public void valueChanged( ListSelectionEvent e )
                {
                    updateSelectedPathsFromSelectedRows();
                }
            } );
        }

        /**
         * @return модель выбора строк для таблицы
         */
        public ListSelectionModel getListSelectionModel()
        {
            return listSelectionModel;
        }

        public void setUpdating( boolean updating )
        {
            this.updatingListSelectionModel = updating;
        }

        @Override
        public void resetRowSelection()
        {
            if( !updatingListSelectionModel )
            {
                updatingListSelectionModel = true;
                try
                {
                    super.resetRowSelection();
                }
                finally
                {
                    updatingListSelectionModel = false;
                }
            }
        }

        @Override
        public void setSelectionMode( int mode )
        {
            super.setSelectionMode( mode );
            int listMode = mode == SINGLE_TREE_SELECTION ? ListSelectionModel.SINGLE_SELECTION
                : mode == CONTIGUOUS_TREE_SELECTION ? ListSelectionModel.SINGLE_INTERVAL_SELECTION
                : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
            if( listSelectionModel.getSelectionMode() != listMode )
            {
                listSelectionModel.setSelectionMode( listMode );
            }
        }

        protected void updateSelectedPathsFromSelectedRows()
        {
            if( updatingListSelectionModel )
            {
                return;
            }
            updatingListSelectionModel = true;
            try
            {
                int min = listSelectionModel.getMinSelectionIndex();
                int max = listSelectionModel.getMaxSelectionIndex();
                clearSelection();
                if( min != -1 && max != -1 )
                {
                    for( int i = min; i <= max; i++ )
                    {
                        if( listSelectionModel.isSelectedIndex( i ) )
                        {
                            TreePath path = tree.getPathForRow( i );
                            if( path != null )
                            {
                                addSelectionPath( path );
                            }
                        }
                    }
                }
            }
            finally
            {
                updatingListSelectionModel = false;
            }
        }
    }

    /**
     * Табличная модель поверх {@link TreeTableModel}: строки - видимые узлы дерева.
     */
    protected static class TreeTableModelAdapter
        extends AbstractTableModel
    {
        private final TreeTableModel treeTableModel;
        private final JTree tree;

        public TreeTableModelAdapter( TreeTableModel treeTableModel, JTree tree )
        {
            this.treeTableModel = treeTableModel;
            this.tree = tree;
        }

        private Object nodeForRow( int row )
        {
            TreePath path = tree.getPathForRow( row );
            return path == null ? null : path.getLastPathComponent();
        }

        @Override
        public int getColumnCount()
        {
            return treeTableModel.getColumnCount();
        }

        @Override
        public String getColumnName( int column )
        {
            return treeTableModel.getColumnName( column );
        }

        @Override
        public Class<?> getColumnClass( int column )
        {
            return treeTableModel.getColumnClass( column );
        }

        @Override
        public int getRowCount()
        {
            return tree.getRowCount();
        }

        @Override
        public Object getValueAt( int row, int column )
        {
            Object node = nodeForRow( row );
            return node == null ? null : treeTableModel.getValueAt( node, column );
        }

        @Override
        public boolean isCellEditable( int row, int column )
        {
            if( treeTableModel.getColumnClass( column ) == TreeTableModel.class )
            {
                return false;
            }
            Object node = nodeForRow( row );
            return node != null && treeTableModel.isCellEditable( node, column );
        }

        @Override
        public void setValueAt( Object value, int row, int column )
        {
            Object node = nodeForRow( row );
            if( node != null )
            {
                treeTableModel.setValueAt( value, node, column );
            }
        }
    }
}
