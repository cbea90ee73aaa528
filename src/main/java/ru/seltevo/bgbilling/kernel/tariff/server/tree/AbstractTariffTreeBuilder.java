/*
 * Builds an in-memory tariff tree for a module from database rows. addMTreeItems resolves a tree
 * id to a module tree and first loads its parent trees recursively, then appends its own
 * mtree_node rows as "item" elements to a temporary XML "tree" element. loadTariffModuleTree turns
 * those items into TreeNode records grouped by parent id. loadChild then walks them from the root,
 * creating each node by reflection from a type-to-class map. That map is read from the module's
 * tariff.xml and cached per module in _typesClasses.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class AbstractTariffTreeBuilder
    extends BGLogger
{
    /**
     * Узел дерева, прочитанный из БД: id, родитель, глубина, тип и конфигурация
     */
    protected class TreeNode
    {
        /**
         * Node id from the "id" attribute; it is later packed into the low 32 bits of the holder
         * id and used as the key for finding this node's children.
         */
        int id;
        // id родителя
        int parent;
        // место в дереве
        int deep;
        // определитель типа
        String type;
        // конфигурация узла
        Map<String, String> data;
    }

    /**
     * Per-module cache of type-to-class maps, filled lazily by getTypesClasses. A module whose
     * config could not be read is never stored, so every later call tries to read it again.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Class<?>>> _typesClasses = new ConcurrentHashMap<>();

    /**
     * Возвращает поток с шаблоном тарифной сетки для указынного модуля.
     * Конфигурация типов деревьев находится в файле /tariff.xml каждого модуля
     * @param module
     * @return
     */
    public InputStream getModuleTariffConfigIS(String module)
    {
        // Class.getResourceAsStream returns null when the resource does not exist; getTypesClasses
        // logs that case and caches nothing.
        return AbstractTariffTreeBuilder.class.getResourceAsStream("/ru/seltevo/bgbilling/modules/"+module+"/common/tariff.xml");
    }

    /**
     * Возвращает типы мест в тарифной сетке и их соответствие классам автомата
     * @param module
     * @return
     */
    protected ConcurrentHashMap<String, Class<?>> getTypesClasses(String module)
    {
        // The lookup and the put are not atomic, so two threads that both miss the cache may each
        // parse the file, and the later put replaces the earlier map.
        ConcurrentHashMap<String, Class<?>> result = _typesClasses.get(module);
        if (result == null) {
            try (InputStream inputStream = getModuleTariffConfigIS(module)) {
                if (inputStream != null) {
                    result = loadChildsClasses(module, XMLUtils.parseDocument(new InputSource(inputStream), XMLUtils.ErrorShowType.EXCEPTION));
                    _typesClasses.put(module, result);
                } else
                    getLogger().error("getTypesClasses: inputStream is null for module={}", module);
            }
            catch (IOException ex) {
                logError("getTypesClasses: io error module tariff config module="+module, ex);
            }
            catch (Exception ex) {
                logError("getTypesClasses: error module tariff config module="+module, ex);
            }
        }
        // Null when the resource is missing or reading or parsing failed; loadTariffModuleTree
        // logs this and produces no tree.
        return result;
    }

    /**
     * Maps the "type" attribute of every /data/tree/node element to the class named in its
     * "class2" attribute. A class that cannot be loaded is logged and skipped, so its type gets no
     * entry, and loadChild later drops nodes of that type together with their subtrees.
     */
    private ConcurrentHashMap<String, Class<?>> loadChildsClasses(String module, Document doc) throws Exception
    {
        ConcurrentHashMap<String, Class<?>> result = new ConcurrentHashMap<>();
        if(doc != null)  {
            for(Element item : XMLUtils.selectElements(doc, "/data/tree/node")) {

                String type = item.getAttribute("type");
                String className = item.getAttribute("class2");
                try {
                    result.put(type, Class.forName(className));
                }
                catch (Exception ex) {
                    logError(ex);
                }
            }
        }
        return result;
    }

    /**
     * Загружает тариффную сетку с учетом ее истории
     * @param con
     * @param treeId
     * @param moduleId
     * @param tree
     * @param editable
     * @param deep
     * @return
     * @throws BGException
     */
    protected boolean addMTreeItems(Connection con, int treeId, int moduleId, Element tree, boolean editable, int deep) throws BGException {
        // нахождение id модульного дерева и родительского дерева по treeId
        getLogger().debug("addMTreeItems: treeId={}; moduleId={}", treeId, moduleId);
        // A value of 0 means no module_tariff_tree row matched; in that case the method returns
        // false without touching the tree element.
        int mtree = 0;
        int mtreeParent = 0;
        boolean result = false;

        String query = "SELECT id, parent_tree FROM module_tariff_tree WHERE mid=? AND tree_id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, moduleId);
            ps.setInt(2, treeId);
            try (ResultSet rs = ps.executeQuery())
            {
                // Only the first matching row is used.
                if (rs.next()) {
                    mtree = rs.getInt(1);
                    mtreeParent = rs.getInt(2);
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }

        getLogger().debug("addMTreeItems: mtree={}; mtreeParent={}", mtree, mtreeParent);
        if (mtree > 0) {
            // When the module tree row names no parent, the parent is taken from tariff_tree for
            // the same treeId instead.
            if (mtreeParent == 0) {
                query = "SELECT parent_tree FROM tariff_tree WHERE id=?";
                try (PreparedStatement ps = con.prepareStatement(query)) {
                    ps.setInt(1, treeId);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            mtreeParent = rs.getInt(1);
                        }
                    }
                } catch (Exception ex) {
                    throw new BGException(ex);
                }
            }

            getLogger().debug("addMTreeItems: mtreeParent={}", mtreeParent);
            // Parent trees are loaded before this tree's own rows, with editable=false and deep+1.
            // Inherited items therefore come first in document order and carry larger depths: the
            // requested tree gets 0, its parent 1, the grandparent 2. The recursive call's return
            // value is ignored.
            if(mtreeParent != 0) {
                addMTreeItems(con, mtreeParent, moduleId, tree, false, deep + 1);
            }
            // задаем id дерева
            tree.setAttribute("id", String.valueOf(mtree));
            // Ordering by pos gives the sibling order that loadTariffModuleTree keeps when it
            // groups children.
            query = "SELECT id, type, parent_node, data FROM mtree_node WHERE mtree_id=? ORDER BY pos";
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, mtree);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Element item = XMLUtils.createElement(tree, "item");
                        item.setAttribute("id", rs.getString(1));
                        item.setAttribute("type", rs.getString(2));
                        item.setAttribute("parent", rs.getString(3));
                        item.setAttribute("data", rs.getString(4));
                        // Only the top-level call from getTreeElement passes true, so only the
                        // requested tree's own items are marked editable.
                        item.setAttribute("editable", String.valueOf(editable));
                        item.setAttribute("deep", String.valueOf(deep));
                    }
                }
            } catch (Exception ex) {
                throw new BGException(ex);
            }

            // True as soon as a module tree row was found, even if it has no node rows.
            result = true;
        }

        return result;
    }

    /**
     * Разбирает строку вида key&value%key1&value1%..., создаёт из неё HashMap.
     * Те же даные записываются под ключом "", для возможности загрузки из них строки до распарсивания.
     * @param _data
     * @return
     */
    protected final HashMap<String, String> getDataInHash(String _data) {
        // Pairs are split on '%' and then on '&'; a pair is kept only when it yields exactly two
        // tokens. Example: "a&1%b&2%c" gives a=1 and b=2, while "c" is dropped. StringTokenizer
        // skips empty tokens, so "a&&1" also gives a=1.
        HashMap<String, String> result = new HashMap<>();
        StringTokenizer pairsSt = new StringTokenizer(_data, "%");
        while (pairsSt.hasMoreTokens()) {
            String pair = pairsSt.nextToken();
            StringTokenizer key_value = new StringTokenizer(pair, "&");
            if (key_value.countTokens() == 2) {
                String key = key_value.nextToken();
                String value = key_value.nextToken();
                result.put(key, value);
            }
        }
        // Added after the loop, so the raw string is always present under "" whatever the pairs
        // contained.
        result.put("", _data);
        return result;
    }

    /**
     * Builds a fresh document whose root is "tree". Returns null when addMTreeItems finds no
     * module tree row, which is how loadTariffModuleTree recognises a missing tree.
     */
    private Element getTreeElement(Connection con, int treeId, int moduleId) throws Exception
    {
        Document doc = XMLUtils.newDocument();
        Element tree = doc.createElement("tree");
        doc.appendChild(tree);
        /**
         * пытаеться загрузить тариффную сетку с учетом ее истории
         */
        return addMTreeItems(con, treeId, moduleId, tree, true, 0) ? tree : null;
    }

    /**
     * Грузит дерево из БД.
     *
     * @param con
     * @param treeId
     * id дерева в таблице module_tariff_tree
     * @param moduleId
     * @param module
     * @return
     * @throws Exception
     */
    protected TariffModuleTree loadTariffModuleTree(Connection con, int treeId, int moduleId, String module) throws Exception {
        Element tree = getTreeElement(con, treeId, moduleId);

        getLogger().debug("loadTariffModuleTree: module = {}; moduleId = {}; treeId = {}; tree = {}", module, moduleId, treeId, tree);

        TariffTreeNodeHolder root = null;

        if (tree != null) {
            // <parentId, childs>, построение дерева в памяти.
            Map<Integer, List<TreeNode>> childsByParents = new HashMap<>();
            // корневой узел
            TreeNode rootNode = null;

            // getElementsByTagName lists items in document order, so inherited trees' items come
            // before the requested tree's items.
            NodeList nodeList = tree.getElementsByTagName("item");
            int size = nodeList.getLength();
            for (int i = 0; i < size; i++) {
                Element item = (Element) nodeList.item(i);

                TreeNode node = new TreeNode();
                node.id = Utils.parseInt(item.getAttribute("id"), -1);
                node.type = item.getAttribute("type");
                node.data = getDataInHash(item.getAttribute("data"));
                // Integer.parseInt throws NumberFormatException on a non-numeric attribute, and
                // the exception propagates out of this method.
                node.deep = Integer.parseInt(item.getAttribute("deep"));
                node.parent = Integer.parseInt(item.getAttribute("parent"));

                // Every item with parent 0 overwrites rootNode, so the last one in document order
                // wins. Because the requested tree's rows are appended last, its root is chosen
                // over any inherited root.
                if (node.parent == 0)
                    rootNode = node;
                else {
                    // Lists keep insertion order, so children stay in pos order within each tree.
                    List<TreeNode> childs = childsByParents.get(node.parent);
                    if (childs == null) {
                        childs = new ArrayList<>();
                        childsByParents.put(node.parent, childs);
                    }
                    childs.add(node);
                }
            }

            if(getLogger().isDebugEnabled())
                getLogger().debug("loadTariffModuleTree: rootNode={}; childsByParents.size()={}", rootNode, childsByParents.size());

            // With no root the method returns null; with a root but no type map it logs and also
            // returns null.
            if (rootNode != null) {
                ConcurrentHashMap<String, Class<?>> typesClasses = getTypesClasses(module);
                if (typesClasses != null)
                    root = loadChild(treeId, typesClasses, rootNode, childsByParents, con, moduleId);
                else
                    getLogger().error("loadTariffModuleTree error: typesClasses = null for module = {}", module);
            }
        }
        if (root == null) {
            getLogger().debug("loadTariffModuleTree: Root of tree not found for treeId: " + treeId + "; moduleId: " + moduleId);
            return null;
        }

        return new TariffModuleTree(root, treeId, moduleId, module);
    }

    /**
     * Builds children depth-first before the node itself. The child list is removed from the map
     * so it is consumed once, and nodes not reachable from the root stay in the map unused. A
     * child that returns null is skipped, and its whole subtree goes with it.
     */
    private TariffTreeNodeHolder loadChild(final int treeId, ConcurrentHashMap<String, Class<?>> typesClasses, TreeNode node,
            Map<Integer, List<TreeNode>> childsByParents, final Connection con, final int moduleId)
    {
        List<TreeNode> children = childsByParents.remove(node.id);
        List<TariffTreeNodeHolder> childrenNodes = null;
        if (children != null) {
            childrenNodes = new ArrayList<>();
            for (TreeNode child : children) {
                TariffTreeNodeHolder n = loadChild(treeId, typesClasses, child, childsByParents, con, moduleId);
                if (n != null)
                    childrenNodes.add(n);
            }
        }

        // A type missing from the map yields null for this node and its subtree.
        Class<?> clazz = typesClasses.get(node.type);
        if (clazz != null) {
            try {
                TariffTreeNode<?, ?, ?, ?> result = null;
                try {
                    // The (int, ParameterMap) constructor is tried first. If it is absent, the
                    // (Connection, int, int, ParameterMap) constructor is tried with the
                    // connection and module id. With neither constructor, result stays null and
                    // the node is dropped.
                    Constructor<?> constr = clazz.getConstructor(int.class, ParameterMap.class);
                    // A class that is not a TariffTreeNode fails this cast; the exception is
                    // caught below, logged, and the node becomes null.
                    result = (TariffTreeNode<?, ?, ?, ?>) constr.newInstance(node.id, new ParameterMap.DefaultParameterMap(node.data));
                }
                catch (NoSuchMethodException ex) {
                    try {
                        Constructor<?> constr = clazz.getConstructor(Connection.class, int.class, int.class, ParameterMap.class);
                        result = (TariffTreeNode<?, ?, ?, ?>) constr.newInstance(con, moduleId, node.id, new ParameterMap.DefaultParameterMap(node.data));
                    }
                    catch (NoSuchMethodException e)
                    {}
                }
                if (result != null)
                {
                    // The array is null when the node had no child list, and empty when children
                    // existed but all of them failed.
                    TariffTreeNodeHolder[] ch = (childrenNodes != null) ? childrenNodes.toArray(new TariffTreeNodeHolder[childrenNodes.size()]) : null;
                    // старшие 32 бита - id дерева, младшие - id узла
                    long treeNodeId = ~0xffffffffL & ((long)treeId << 32) | 0xffffffffL & node.id;
                    return new TariffTreeNodeHolder(treeNodeId, node.deep, result, ch);
                }
            }
            catch (Exception ex) {
                getLogger().error("loadChild: error tree node type = {}; class = {}", node.type, clazz, ex);
            }
        }
        return null;
    }
}
