package ru.seltevo.common.client.tree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import ru.seltevo.common.model.Idable;
import ru.seltevo.common.model.TreeNode;

/**
 * Дерево с флажками у узлов. Отмеченные узлы задаются и возвращаются множеством кодов
 * ({@link Idable#getId()}). Флажок переключается щелчком по нему или пробелом.
 *
 * @param <N> тип узла
 */
public class BGUCheckTree<N extends TreeNode<N>>
    extends JTree
{
    private final BGCheckTreeModel<N> model;
    private final Set<Integer> checked = new HashSet<Integer>();

    public BGUCheckTree( Class<N> clazz )
    {
        this( new BGCheckTreeModel<N>( clazz != null ? clazz.getSimpleName() : "checkTree", clazz ) );
    }

    public BGUCheckTree( BGCheckTreeModel<N> model )
    {
        super( model );
        this.model = model;
        setRootVisible( true );
        setShowsRootHandles( true );
        setCellRenderer( new CheckRenderer() );

        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                if( !SwingUtilities.isLeftMouseButton( e ) || !isEnabled() )
                {
                    return;
                }
                int row = getRowForLocation( e.getX(), e.getY() );
                if( row < 0 )
                {
                    return;
                }
                Rectangle bounds = getRowBounds( row );
                // флажок - в начале ячейки узла
                if( bounds != null && e.getX() < bounds.x + new JCheckBox().getPreferredSize().width )
                {
                    toggle( getPathForRow( row ) );
                }
            }
        } );

        addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyPressed( KeyEvent e )
            {
                if( e.getKeyCode() == KeyEvent.VK_SPACE && isEnabled() )
                {
                    TreePath[] paths = getSelectionPaths();
                    if( paths != null )
                    {
                        for( TreePath path : paths )
                        {
                            toggle( path );
                        }
                    }
                    e.consume();
                }
            }
        } );
    }

    private static int idOf( Object node )
    {
        return node instanceof Idable ? ((Idable)node).getId() : 0;
    }

    private void toggle( TreePath path )
    {
        if( path == null )
        {
            return;
        }
        Integer id = idOf( path.getLastPathComponent() );
        if( !checked.remove( id ) )
        {
            checked.add( id );
        }
        repaint();
    }

    /**
     * Устанавливает дерево, отметки сохраняются.
     */
    public void setData( N root )
    {
        model.setRoot( root );
        repaint();
    }

    /**
     * Устанавливает дерево и отмеченные узлы.
     */
    public void setData( N root, Set<Integer> checkedIds )
    {
        setData( root );
        setChecked( checkedIds );
    }

    /**
     * Устанавливает отмеченные узлы по кодам.
     */
    public void setChecked( Set<Integer> checkedIds )
    {
        checked.clear();
        if( checkedIds != null )
        {
            checked.addAll( checkedIds );
        }
        repaint();
    }

    /**
     * @return коды отмеченных узлов, присутствующих в дереве
     */
    public Set<Integer> getChecked()
    {
        Set<Integer> result = new HashSet<Integer>();
        collect( model.getRoot(), result );
        return result;
    }

    private void collect( N node, Set<Integer> result )
    {
        if( node == null )
        {
            return;
        }
        int id = idOf( node );
        if( checked.contains( id ) )
        {
            result.add( id );
        }
        if( node.getChildren() != null )
        {
            for( N child : node.getChildren() )
            {
                collect( child, result );
            }
        }
    }

    /**
     * Раскрывает все узлы.
     */
    public void expand()
    {
        for( int i = 0; i < getRowCount(); i++ )
        {
            expandRow( i );
        }
    }

    private class CheckRenderer
        extends JPanel
        implements TreeCellRenderer
    {
        private final JCheckBox check = new JCheckBox();
        private final DefaultTreeCellRenderer label = new DefaultTreeCellRenderer();

        CheckRenderer()
        {
            super( new BorderLayout() );
            setOpaque( false );
            check.setOpaque( false );
            check.setBorder( BorderFactory.createEmptyBorder() );
            add( check, BorderLayout.WEST );
            add( label, BorderLayout.CENTER );
        }

        @SuppressWarnings("unchecked")
        @Override
        public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                                       boolean hasFocus )
        {
            label.getTreeCellRendererComponent( tree, value, selected, expanded, leaf, row, hasFocus );
            N node = (N)value;
            label.setText( model.getTitle( node ) );
            Icon icon = model.getIcon( node );
            if( icon != null )
            {
                label.setIcon( icon );
            }
            check.setSelected( checked.contains( idOf( value ) ) );
            check.setEnabled( tree.isEnabled() );
            label.setEnabled( tree.isEnabled() );
            return this;
        }
    }
}
