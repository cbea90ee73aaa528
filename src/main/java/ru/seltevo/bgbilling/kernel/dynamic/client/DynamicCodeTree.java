/*
 * Shows dynamic classes and resources as a package tree and reports what the user selects or
 * double-clicks. recreateTree sorts the given list, splits each dotted name into folder nodes and
 * a leaf, and records each leaf in nodeMap so setSelectedClass can find it. It then installs a
 * fresh model, swaps the key listener for one holding the new list, and restores the expanded
 * folders saved in the user config. The renderer marks deprecated, recompile-pending, non-Java and
 * compile-excluded items with HTML. A double left-click is passed to registered ActionListeners; a
 * right-click opens the exclusion menu.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import seltevo.billing.module.common.ActionPerformer;
import seltevo.billing.module.common.ModTreeNode;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.common.Utils;

public class DynamicCodeTree
    extends BGUPanel
    implements ActionPerformer
{
    private static final String ICON_FOLDER = "packet";

    private static final String ICON_LEAF_RESOURCE = "src_nojava";
    private static final String ICON_LEAF_JAVA = "src_java";

    /**
     * Values of each node's "type" attribute, which the renderer and the selection getters test to
     * tell folders from items.
     */
    protected static final int TYPE_FOLDER = 1;
    protected static final int TYPE_ITEM = 2;

    private JTree tree = new JTree();
    private ModTreeNode rootNode;

    /**
     * Full class name to leaf node, cleared and refilled on every rebuild; with duplicate names
     * the later leaf is kept.
     */
    private Map<String, ModTreeNode> nodeMap = new HashMap<>();

    private final List<ActionListener> listeners = new ArrayList<>();

    /**
     * Sorts the caller's list in place, so the list must be modifiable.
     */
    public void recreateTree( List<DynamicClass> classNames )
    {
        nodeMap.clear();
        this.rootNode = new ModTreeNode( "/", ICON_FOLDER );
        this.rootNode.setAttribute( "name", "." );
        this.rootNode.setAttribute( "type", Integer.valueOf( TYPE_FOLDER ) );
        this.rootNode.setText( "/" );

        // Compares at the first differing character: a lowercase character sorts before a
        // non-lowercase one, otherwise by character code; when one name is a prefix of the other,
        // the shorter comes first. E.g. "ru.b" vs "ru.A": at index 3 'b' is lowercase and 'A' is
        // not, so "ru.b" comes first; "a.B" vs "a.C" gives 'B' - 'C' = -1.
        classNames.sort( ( class1, class2 ) ->
            {
                String o1 = class1.getClassName();
                String o2 = class2.getClassName();
                int minLen = Math.min( o1.length(), o2.length() );
                char one, two;
                for( int i = 0; i < minLen; i++ )
                {
                    one = o1.charAt( i );
                    two = o2.charAt( i );
                    if( one != two )
                    {
                        if( Character.isLowerCase( one ) && !Character.isLowerCase( two ) )
                        {
                            return -1;
                        }
                        else if( !Character.isLowerCase( one ) && Character.isLowerCase( two ) )
                        {
                            return 1;
                        }
                        return one - two;
                    }
                }
                return o1.length() - o2.length();
            } );

        for( DynamicClass clazz : classNames )
        {
            // All segments but the last are folders; e.g. "ru.x.Foo" makes folders "ru" and "x"
            // and a leaf from "Foo".
            String[] path = clazz.getClassName().split( "\\." );

            ModTreeNode currentNode = rootNode;
            for( int i = 0; i < path.length - 1; i++ )
            {
                // A folder with the same name under the current node is reused, so classes in one
                // package share one folder node.
                Enumeration<?> en = currentNode.children();
                boolean found = false;
                while( en.hasMoreElements() )
                {
                    ModTreeNode candidate = (ModTreeNode)en.nextElement();
                    if( candidate.getAttribute( "type" ).equals( TYPE_FOLDER ) && path[i].equals( candidate.getAttribute( "name" ) ) )
                    {
                        currentNode = candidate;
                        found = true;
                        break;
                    }
                }
                if( !found )
                {
                    ModTreeNode newNode = new ModTreeNode( path[i], ICON_FOLDER );
                    newNode.setAttribute( "name", path[i] );
                    newNode.setAttribute( "type", Integer.valueOf( TYPE_FOLDER ) );
                    currentNode.add( newNode );
                    currentNode = newNode;
                    // currentNode is already newNode here and linked to its parent, so the
                    // exclusion check gets a node inside the tree.
                    newNode.setAttribute( "isCompileExclude", CompilationExcludeResources.getInstance( this ).packageIsExclude( currentNode ) );
                }
            }

            String title = path[path.length - 1];
            // The leaf title is the last segment rebuilt from DynamicClass's resource name and
            // extension, joined by a dot.
            title = DynamicClass.getResourceName( title ) + "." + DynamicClass.getResourceExt( title );
            ModTreeNode leafNode = new ModTreeNode( title, clazz.isJavaSource() ? ICON_LEAF_JAVA : ICON_LEAF_RESOURCE );
            leafNode.setAttribute( "name", clazz.getClassName() );
            leafNode.setAttribute( "type", Integer.valueOf( TYPE_ITEM ) );
            leafNode.setAttribute( "clazz", clazz );

            // Only Java sources can be marked excluded; resources always get false.
            boolean isCompileExclude = clazz.isJavaSource() && CompilationExcludeResources.getInstance( this ).classCompileExclude( clazz.getClassName() );
            leafNode.setAttribute( "isCompileExclude", isCompileExclude );
            currentNode.add( leafNode );

            nodeMap.put( clazz.getClassName(), leafNode );
        }
        // A new model per rebuild drops the old nodes, so any earlier selection is lost.
        this.tree.setModel( new DefaultTreeModel( rootNode ) );
        this.tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        ( (DefaultTreeModel)this.tree.getModel() ).reload();

        // The key listener from the previous rebuild is replaced, so only the current class list
        // is held.
        for( KeyListener kl : this.tree.getKeyListeners() )
        {
            if( kl instanceof CodeTreeKeyListener )
            {
                this.tree.removeKeyListener( kl );
            }
        }
        this.tree.addKeyListener( new CodeTreeKeyListener( this, classNames ) );
        // Runs after the new model is in place, since the saved paths must be matched against the
        // new nodes.
        loadExpand();

    }

    //
    // Renderer

    private static class DynamicCodeTreeRenderer
        extends DefaultTreeCellRenderer
    {
        /**
         * Decorations stack in order: deprecated adds grey and a suffix, pending recompile adds
         * italics and " *", then non-Java adds grey or an excluded Java source gets a
         * strikethrough. E.g. a deprecated Java class needing recompile renders as "<html><i><font
         * color='#666666'>Foo.java (deprecated)</font> *</i></html>".
         */
        @Override
        public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus )
        {
            Component result = super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );

            if( value instanceof ModTreeNode )
            {
                ModTreeNode node = (ModTreeNode)value;
                Icon icon = ClientUtils.getIcon( node.getIcon() );
                if( icon != null )
                {
                    setIcon( icon );
                }

                if( node.getAttribute( "type" ).equals( Integer.valueOf( TYPE_ITEM ) ) )
                {
                    DynamicClass clazz = (DynamicClass)node.getAttribute( "clazz" );
                    String title = node.getText();
                    if( clazz.isDeprecated() )
                    {
                        title = "<font color='#666666'>" + title + " (deprecated)</font>";
                    }
                    if( clazz.isNeedsRecompile() )
                    {
                        title = "<i>" + title + " *</i>";
                    }
                    if( !clazz.isJavaSource() )
                    {
                        title = "<font color='#666666'>" + title + "</font>";
                    }
                    else if( (Boolean)node.getAttribute( "isCompileExclude" ) )
                    {
                        title = "<s>" + title + "</s>";
                    }
                    title = "<html>" + title + "</html>";
                    setText( title );
                }
                else if( node.getAttribute( "type" ).equals( Integer.valueOf( TYPE_FOLDER ) ) )
                {
                    // The root never gets this attribute, hence the null check before the cast.
                    if( node.getAttribute( "isCompileExclude" ) != null && (Boolean)node.getAttribute( "isCompileExclude" ) )
                    {
                        setText( "<html><s>" + node.getText() + "</s></html>" );
                    }
                }

            }

            return result;
        }
    }

    @Override
    protected void jbInit()
    {
        this.tree.setCellRenderer( new DynamicCodeTreeRenderer() );
        this.tree.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                // A double left-click fires an event with id 1 and command "foobar" to every
                // listener; a single right-click opens the exclusion menu at the click point.
                if( e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 )
                {
                    fireActionPerformed( new ActionEvent( e.getSource(), 1, "foobar" ) );
                }
                else if( e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1 )
                {
                    CompilationExcludeResources.ResourcesMenu.show( DynamicCodeTree.this, e.getX(), e.getY() );
                }
            }
        } );

        // Any expand or collapse saves the whole list of expanded folders again.
        this.tree.addTreeExpansionListener( new TreeExpansionListener()
        {
            @Override
            public void treeExpanded( TreeExpansionEvent event )
            {
                saveExpand();
            }

            @Override
            public void treeCollapsed( TreeExpansionEvent event )
            {
                saveExpand();
            }
        } );

        this.setLayout( new GridBagLayout() );
        this.add( this.tree, new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    private void saveExpand()
    {
        // Expanded paths are joined with "." and the list with ","; loadExpand passes the dot
        // escaped as a regex, "\\.", to split them back.
        String key = ClientUtils.getComponentKey( this, "expandedNodes" );
        List<String> expandedNodes = ClientUtils.getExpandedTreeNodeList( tree, "." );

        ClientSetup.getInstance().getUserConfig().set( key, Utils.toString( expandedNodes, "," ) );

    }

    private void loadExpand()
    {
        String key = ClientUtils.getComponentKey( this, "expandedNodes" );
        // With nothing saved the empty default is used.
        List<String> expandedNodes = Utils.toList( ClientSetup.getInstance().getUserConfig().get( key, "" ), "," );

        ClientUtils.setExpandedTreeNodeList( tree, expandedNodes, "\\." );
    }

    /**
     * Returns the full class name of a selected item, or "" when nothing or a folder is selected.
     */
    public String getSelectedClass()
    {
        TreePath selected = this.tree.getSelectionPath();
        if( selected == null )
            return "";

        ModTreeNode lastPathComponent = (ModTreeNode)selected.getLastPathComponent();
        if( lastPathComponent.getAttribute( "type" ).equals( Integer.valueOf( TYPE_ITEM ) ) )
            return (String)lastPathComponent.getAttribute( "name" );
        return "";
    }

    /**
     * Works on the TreePath's string form: drops a leaf's text, skips the first 4 characters and
     * the closing bracket, turns ", " into dots and appends a final dot if missing. E.g. "[/, ru,
     * seltevo]" becomes "ru.seltevo.", and "[/, ru, Foo.java]" becomes "[/, ru, ]" and then "ru.".
     * Returns "" with no selection, several selections or the root selected.
     */
    public String getPackage()
    {
        String resultPackage = "";
        TreePath selPath[] = this.getTree().getSelectionPaths();
        if( selPath != null && selPath.length == 1 )
        {
            String pathText = selPath[0].toString();
            ModTreeNode selectedNode = (ModTreeNode)selPath[0].getLastPathComponent();
            if( !selectedNode.isRoot() )
            {
                if( selectedNode.isLeaf() )
                {
                    // Pattern.quote makes the dot in a title like "Foo.java" match literally.
                    Pattern pattern = Pattern.compile( Pattern.quote( selectedNode.getText() ) );
                    Matcher matcher = pattern.matcher( pathText );
                    if( matcher.find() )
                    {
                        pathText = matcher.replaceAll( "" );
                    }
                }
                pathText = pathText.substring( 4, pathText.lastIndexOf( "]" ) ).replaceAll( ", ", "." );
                if( pathText.length() > 0 && pathText.charAt( pathText.length() - 1 ) != '.' )
                {
                    pathText += ".";
                }
                resultPackage = pathText;
            }

        }

        return resultPackage;
    }

    public void setSelectedClass( String fullClassName )
    {
        DefaultTreeModel model = (DefaultTreeModel)this.tree.getModel();
        // A class missing from the last rebuild, e.g. a removed one, selects nothing.
        ModTreeNode node = nodeMap.get( fullClassName );
        if( node == null )
        {
            return;
        }
        TreeNode[] path = model.getPathToRoot( node );
        TreePath tr = new TreePath( path );
        this.tree.setSelectionPath( tr );
    }

    /**
     * Both adding and firing lock the list, so listeners are not added while it is being walked
     * from another thread.
     */
    public void addActionListener( ActionListener al )
    {
        synchronized( listeners )
        {
            listeners.add( al );
        }
    }

    @Override
    public void fireActionPerformed( ActionEvent e )
    {
        synchronized( listeners )
        {
            for( ActionListener listener : listeners )
            {
                listener.actionPerformed( e );
            }
        }
    }

    protected JTree getTree()
    {
        return this.tree;
    }

}
