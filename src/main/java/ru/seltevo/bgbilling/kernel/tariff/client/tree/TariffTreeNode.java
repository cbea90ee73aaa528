/*
 * Contract for every node of the tariff tree. A node is set up by init with its id, module tree
 * id, type, owning tree, config, parent and a map of child elements, and takes its content as a
 * data string. It supplies Swing view, editor, utility and popup components, forms a parent/child
 * hierarchy, and reads and writes itself and its children as DOM elements. The implementations
 * here write their own attributes, then call serializeChildsToXML or loadChildsFromXML.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import seltevo.billing.module.tariff.directory.DirectoriesManager;

import java.awt.Component;
import java.util.List;
import java.util.Map;

import javax.swing.JPopupMenu;
import javax.swing.tree.MutableTreeNode;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;

/**
 * Интерфейс узла дерева тарифа.
 */
public interface TariffTreeNode
    extends Comparable<Object>
{

    public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes );

    public void setData( String data );

    public void changeParent( TariffTreeNode parent );

    public void setDirManager( DirectoriesManager dirManager );

    public void setEditable( boolean editable );

    public boolean getEditable();

    public int getId();

    public int getMTreeId();

    public ModuleTariffConfig getModuleTreeConfig();

    public String getType();

    /**
     * Returns a copy of this node placed under the given parent.
     */
    public TariffTreeNode clone( TariffTreeNode parent );

    public void loadChilds();

    /**
     * Unlike loadChilds, this covers every level below the node.
     */
    public void loadAllDescendant();

    public void addChild( TariffTreeNode child );

    public void removeChild( TariffTreeNode child );

    public MutableTreeNode getViewableTreeNode();

    public Component getEditor()
        throws Exception;

    public Component getUtils();

    public JPopupMenu getRightClickMenu();

    public Component getView()
        throws Exception;

    public TariffTreeNode getParent();

    public List<TariffTreeNode> getChilds();

    public void deleteAction();

    public void setFind( boolean find );

    public boolean wasFind();

    public void serializeToXML( Element el )
        throws Exception;

    public void loadFromXML( Element el )
        throws Exception;

    public void serializeChildsToXML( Element el )
        throws Exception;

    public void loadChildsFromXML( Element el )
        throws Exception;

    /**
     * Validates the node; it may throw.
     */
    public boolean checkNode()
        throws Exception;
}
