/*
 * Keeps the compilation exclusions for dynamic code as two string sets, one with "class::" entries
 * and one with "package::" entries. The sets are loaded from DynamicCodeService when the single
 * shared instance is built. ResourcesMenu reads them to decide whether the selected tree node gets
 * an "exclude" or an "include" action. Each action changes the sets locally, then sends their
 * union back to the service and rebuilds the tree from the refreshed class list.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import seltevo.billing.module.common.ModTreeNode;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.action.BGUAction;

/**
 * Contains excluding from compilation resources 
 * 
 *
 */
public class CompilationExcludeResources {
    /**
     * Created by the first getInstance call and reused after that, so a tree passed to later calls
     * is ignored.
     */
    private static CompilationExcludeResources INSTANCE;

    private final Set<String> excludeCompilationClasses = new HashSet<>();
    private final Set<String> excludeCompilationPackages = new HashSet<>();

    private final DynamicCodeTree dynamicCodeTree;
    private final DynamicCodeService dynamicCodeService;

    private CompilationExcludeResources( DynamicCodeTree dynamicCodeTree ) {
        this.dynamicCodeTree = dynamicCodeTree;
        // The service port must be set before loading, because the load reads from it.
        this.dynamicCodeService = dynamicCodeTree.getContext().getPort( DynamicCodeService.class );
        loadExcludeCompilationResources();
    }

    protected static CompilationExcludeResources getInstance( DynamicCodeTree dynamicCodeTree ) {
        if( INSTANCE == null ) {
            INSTANCE = new CompilationExcludeResources( dynamicCodeTree );
        }
        return INSTANCE;
    }

    private void loadExcludeCompilationResources() {
        excludeCompilationClasses.clear();
        excludeCompilationPackages.clear();
        try {
            List<String> allResources = dynamicCodeService.getExcludeCompilationResources();

            // Entries keep their prefix when stored; an entry with neither prefix goes into
            // neither set.
            excludeCompilationClasses.addAll( allResources.stream().filter( s -> s.startsWith( "class::" ) ).toList() );
            excludeCompilationPackages.addAll( allResources.stream().filter( s -> s.startsWith( "package::" ) ).toList() );
        }
        catch( Exception e ) {
            // If loading fails, an error dialog is shown and the sets stay empty, so nothing
            // counts as excluded.
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    protected boolean packageIsExclude( ModTreeNode node ) {
        // Only an exact entry for this package matches; an excluded parent package does not make
        // this method return true.
        String packagePath = "package::" + getPackagePath( node );

        for( String excludePackage : excludeCompilationPackages ) {
            if( excludePackage.equals( packagePath ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the dotted path by recursion up to the root. A blank or "." parent path adds no
     * prefix, e.g. root "." with children "a" and "b" gives "a.b".
     */
    private String getPackagePath( ModTreeNode node ) {
        if( node.getParent() != null ) {
            String parentPath = getPackagePath( (ModTreeNode)node.getParent() );

            return ( !Utils.isBlankString( parentPath ) && !".".equals( parentPath ) ? parentPath + "." : "" )
                + node.getAttribute( "name" );
        }
        return (String)node.getAttribute( "name" );
    }

    protected boolean classCompileExclude( String className ) {
        // Accepts a class name with or without the "class::" prefix.
        String name = className.startsWith( "class::" ) ? className : "class::" + className;
        //exclude class or exists exclude package
        if( excludeCompilationClasses.contains( name ) )
            return true;

        String cleanClassName = name.replace( "class::", "" );

        for( String p : excludeCompilationPackages ) {
            String cleanPackageName = p.replace( "package::", "" );
            // The trailing dot makes package "a.b" match "a.b.C" and its subpackages, but not
            // "a.bc.D".
            if( cleanClassName.startsWith( cleanPackageName + "." ) ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes the resource from the exclusions, then drops each ancestor package entry that no
     * longer has an excluded class beneath it.
     */
    private void addToCompile( boolean isPackage, String resourceName ) {
        //если пакет в исключениях то удаляем пакет из исклченеий и классы имеющие путь
        if( isPackage ) {
            // Turns "package::a.b" into "class::a.b.", so classes of "a.bc" are not removed by
            // this prefix.
            String classesPrefix = resourceName.replace( "package::", "class::" ) + ".";

            //удаляем пакет и его классы из списков исключений
            excludeCompilationPackages.removeIf( p -> p.equals( resourceName ) );
            excludeCompilationClasses.removeIf( cl -> cl.startsWith( classesPrefix ) );
        }
        else {
            //удаляем класс из списка исключений
            excludeCompilationClasses.removeIf( p -> p.equals( resourceName ) );
        }

        String cleanName = isPackage ? resourceName.replace( "package::", "" ) : resourceName.replace( "class::", "" );

        //Удаляем все пакеты, родительские к добавленному и не содержих классы в исключениях
        StringBuilder currentPackage = new StringBuilder();

        String[] parts = cleanName.split( "\\." );

        // For a class the last segment is the class name and is skipped; for a package the package
        // itself is checked too. Example: "class::a.b.C" checks "a", then "a.b".
        for( int i = 0; i < parts.length - ( isPackage ? 0 : 1 ); i++ ) {
            if( i > 0 ) {
                currentPackage.append( "." );
            }

            currentPackage.append( parts[i] );

            // An ancestor is kept while some excluded class still lies under it, so excluded
            // sibling classes keep their package entry.
            boolean hasClassesInPackage = excludeCompilationClasses.stream().anyMatch(
                cl -> cl.startsWith( "class::" + currentPackage + "." ) );

            if( !hasClassesInPackage ) {
                excludeCompilationPackages.removeIf( p -> p.equals( "package::" + currentPackage ) );
            }
        }
        updateExcludeCompilationResources();
    }

    /**
     * Excludes a class, or a package together with all its subpackages and Java source classes,
     * found by walking the tree node's children.
     */
    private void addToExclude( boolean isPackage, String resourceName, ModTreeNode node ) {
        if( isPackage ) {
            //рекурсивно добавляем классы и подпакеты
            for( int i = 0; i < node.getChildCount(); i++ ) {
                ModTreeNode child = (ModTreeNode)node.getChildAt( i );
                Object type = child.getAttribute( "type" );
                if( type.equals( Integer.valueOf( 1 ) ) ) {
                    // resourceName already carries the "package::" prefix, so each child entry
                    // keeps it.
                    String childPackageName = resourceName + "." + child.getAttribute( "name" );
                    excludeCompilationPackages.add( childPackageName );

                    addToExclude( true, childPackageName, child );
                }
                else if( type.equals( Integer.valueOf( 2 ) ) ) {
                    String name = (String)child.getAttribute( "name" );

                    if( DynamicClass.isJavaSource( name ) ) {
                        // Class entries use only the node name, and only names that
                        // DynamicClass.isJavaSource accepts are added.
                        excludeCompilationClasses.add( "class::" + name );
                    }
                }
            }

            excludeCompilationPackages.add( resourceName );

        }
        else {
            excludeCompilationClasses.add( resourceName );
        }

        updateExcludeCompilationResources();
    }

    /**
     * Sends both sets as one list and rebuilds the tree, so the tree reflects the new state; any
     * failure is only shown in a dialog.
     */
    private void updateExcludeCompilationResources() {
        try {
            dynamicCodeService.updateExcludeCompilationResources(
                Stream.concat( excludeCompilationClasses.stream(), excludeCompilationPackages.stream() ).toList() );

            dynamicCodeTree.recreateTree( dynamicCodeService.getDynamicClasses() );
        }
        catch( Exception ex ) {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    /**
     * Shares one popup menu, which is emptied and refilled on each show.
     */
    protected final static class ResourcesMenu {

        private static final JPopupMenu MENU = new JPopupMenu();

        // show popup menu at point
        public static void show( DynamicCodeTree dynamicCodeTree, int x, int y ) {
            //выбранный узел
            TreePath selected = dynamicCodeTree.getTree().getSelectionPath();
            if( selected == null )
                return;

            ModTreeNode modTreeNode = (ModTreeNode)selected.getLastPathComponent();

            // Nodes with type 1 are handled as packages; every other type is handled as a class.
            boolean isPackage = modTreeNode.getAttribute( "type" ).equals( Integer.valueOf( 1 ) );

            CompilationExcludeResources excludedResources = CompilationExcludeResources.getInstance( dynamicCodeTree );

            String resourceName = isPackage
                ? CompilationExcludeResources.ResourcesMenu.getPackageName( selected )
                : "class::" + modTreeNode.getAttribute( "name" );

            if( resourceName.equals( "/" ) )
                return;

            // Chooses the action by exact membership only: a class excluded just through its
            // package is offered "exclude", not "include".
            boolean addToCompile = excludedResources.excludeCompilationPackages.contains( resourceName )
                || excludedResources.excludeCompilationClasses.contains( resourceName );

            String labelName = addToCompile
                ? "Убрать из исключения на компиляцию"
                : "Добавить в исключения на компиляцию";

            // Clearing first leaves only the single action built for this selection.
            MENU.removeAll();

            MENU.add( new BGUAction( "comp", labelName ) {

                @Override
                public void actionPerformed( ActionEvent e ) {
                    if( addToCompile ) {
                        excludedResources.addToCompile( isPackage, resourceName );
                    }
                    else {
                        excludedResources.addToExclude( isPackage, resourceName, modTreeNode );
                    }
                }
            } );

            MENU.show( dynamicCodeTree, x, y );
        }

        private static String getPackageName( TreePath treePath ) {
            Object[] nodes = treePath.getPath();
            // A path holding only the root yields an empty name.
            if( nodes.length <= 1 )
                return "";

            // for each node except top make string
            return "package::" + Arrays.stream( nodes ).skip( 1 )
                .map( node -> ( (ModTreeNode)node ).getAttribute( "name" ).toString() )
                .collect( Collectors.joining( "." ) );
        }
    }
}
