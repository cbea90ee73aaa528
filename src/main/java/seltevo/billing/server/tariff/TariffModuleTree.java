/*
 * Builds an in-memory tariff tree for one module subtree, identified by tree id and module id, and
 * lets it answer tariff requests. load first calls init, which reads the module's tariff
 * configuration as UTF-8 XML and maps each node type to a class. It then calls loadTree, which
 * fetches the subtree's items as XML, creates one node per item from that map and links children
 * to parents starting at the root. The modification time captured at load is later compared by
 * isActual with the builder's current value, with a 2.2-second window that skips the lookup.
 * processRequest delegates to the root node, so a successful load must come first.
 */
package seltevo.billing.server.tariff;

import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.old.TariffRequest;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public final class TariffModuleTree extends BGLogger
{
    /**
     * Set by loadTree from the item whose parent is 0; it stays null until then, and
     * processRequest then reports an error instead of processing.
     */
    private TariffTreeNode rootNode;
    /**
     * Maps a node type string to its node class; filled from the configuration by
     * loadChildsClasses and read by createNode.
     */
    private HashMap<String, Class<?>> typesClasses;

    private int treeID      = -1;
    private int mid         = -1;
    private String module;
    // время последней модификации дерева
    private long lmTimeAtInit = -1;
    /**
     * Holds the time until which the tree counts as current without asking the builder; load sets
     * it 2200 ms ahead and isActual moves it.
     */
    private long lmTimeAtCheck = -1; //время последней проверки

    public TariffModuleTree(String module, int tree_id, int mid)
    {
        typesClasses    = new HashMap<String, Class<?>>();

        this.module = module;
        this.treeID = tree_id;
        this.mid	= mid;        
    }

    /**
     * Загружает дерево из базы
     */
    public boolean load(TariffTreeBuilder tariffTreeBuilder)
            throws Exception
    {
        boolean result = false;
        // loadTree runs only if the configuration was read and parsed; otherwise load returns
        // false and both timestamps stay -1.
        if(this.init(tariffTreeBuilder, module))
        {
            result = this.loadTree(tariffTreeBuilder, this.treeID, this.mid);
            // Read after the tree is built; isActual treats the tree as current only while the
            // builder keeps returning this same value.
            lmTimeAtInit = tariffTreeBuilder.getLastModificationTimeForTree(
                    treeID, mid);
            // следующие 2,2 с дерево считается актуальным без проверки
            lmTimeAtCheck = System.currentTimeMillis() + 2200L;
        }
        return result;
    }

    public long getTimeAtInit()
    {
        return lmTimeAtInit;
    }

    public boolean hasRootNode()
    {
        return rootNode != null;
    }

    public int getTreeId()
    {
        return treeID;
    }

    public int getMid()
    {
        return mid;
    }

    /**
     * Проверяет актуальность дерева
     */
    public boolean isActual(final TariffTreeBuilder tariffTreeBuilder)
    {
        long timeAtCheck = System.currentTimeMillis();
        // Example: a load at t=1000 sets the deadline to 3200, so a check at 3000 returns true at
        // once while a check at 3300 asks the builder.
        if (lmTimeAtCheck >= timeAtCheck)
            return true;

        boolean actual = lmTimeAtInit == tariffTreeBuilder
                .getLastModificationTimeForTree(treeID, mid);
        // The deadline becomes the current time, so after the first window almost every later
        // check asks the builder again.
        if (actual)
            lmTimeAtCheck = timeAtCheck;
        return actual;
    }

    /**
     * Важно! Функция -- не потокобезопасная
     */
    private boolean init(TariffTreeBuilder tariffTreeBuilder, String module)
    {
        boolean result = false;
        String ref_str = null;
        try {
            // Any failure while reading or decoding the configuration is swallowed, leaving
            // ref_str null so init returns false without logging.
            ref_str = new String(tariffTreeBuilder.getModuleTariffConfig(module), "UTF-8");
        } catch(Exception ex) {}

        if(ref_str != null)
        {
            try{
                // Parse errors reach the catch below and are logged; a class that fails to load is
                // handled per item inside loadChildsClasses and does not make init fail.
                this.loadChildsClasses(XMLUtils.parseDocument(ref_str));
                result = true;
            }catch(Exception ex){
                this.logError(ex);
            }
        }
        return result;
    }

    /**
     * Важно! Функция -- не потокобезопасная
     * Загружает дерево тарифа по tree_id и mid:
     * <br> - создает корневой узел дерева,
     * <br> - подгружает в него дочерние узлы дерева
     */
    private boolean loadTree(TariffTreeBuilder tariffTreeBuilder,
            int treeId, int moduleId)
        throws Exception
    {
        boolean result = false;

        Element tree = XMLUtils.newDocument().createElement("tree");
        // addMTreeItems fills the element with item children; its boolean result decides whether
        // any nodes are built and is what load returns.
        result = tariffTreeBuilder.addMTreeItems(treeId, moduleId, tree, true, 0);
        if(result)
        {
            NodeList nodeList = tree.getElementsByTagName("item");
            int size = nodeList.getLength();

            HashMap<Integer, Vector<TariffTreeNode>> childsByParents = new HashMap<Integer, Vector<TariffTreeNode>>();

            for(int i=0; i<size; i++)
            {
                Element item = (Element)nodeList.item(i);
                // id falls back to -1 when it cannot be parsed, but deep and parent use
                // Integer.parseInt, so a missing or bad value throws NumberFormatException out of
                // load.
                int id = Utils.parseInt(item.getAttribute("id"), -1);
                String type = item.getAttribute("type");
                String data = item.getAttribute("data");
                int deep = Integer.parseInt(item.getAttribute("deep"));
                int parent = Integer.parseInt(item.getAttribute("parent"));
                TariffTreeNode node = this.createNode(type);
                if(node != null)
                {
                    node.init(data, deep, id);
                    // Parent 0 marks the root; if several items have parent 0, the last one read
                    // becomes the root.
                    if(parent == 0)
                    {
                        rootNode = node;
                    }
                    else
                    {
                        // Children are grouped by parent id in item order; for example, items 5
                        // and 7 with parent 3 become the vector [5, 7] under key 3, which
                        // loadChilds then uses.
                        Vector<TariffTreeNode> parentChilds = childsByParents.get(parent);
                        if(parentChilds == null)
                        {
                            parentChilds = new Vector<TariffTreeNode>();
                            childsByParents.put(parent, parentChilds);
                        }
                        parentChilds.add(node);
                    }
                }
                else
                    System.err.println("Не создан узел: "+type);
            }
            // The root gets the whole parent-to-children map; attaching the deeper levels happens
            // inside TariffTreeNode.loadChilds.
            if(rootNode != null)
                rootNode.loadChilds(null, childsByParents);
        }
        return result;
    }

    private void loadChildsClasses(Document doc)
        throws Exception
    {
        if(doc != null)
        {
            // Each selected node element gives a type and, in its class2 attribute, the fully
            // qualified class name passed to Class.forName.
            for(Element item : XMLUtils.selectElements(doc.getDocumentElement(), "/data/tree/node"))
            {
                String type_str = item.getAttribute("type");
                String class_str = item.getAttribute("class2");
                // A class that cannot be loaded only prints a stack trace; its type stays unmapped
                // and createNode returns null for it.
                try{
                    Class<?> clazz = Class.forName(class_str);
                    this.typesClasses.put(type_str, clazz);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    private TariffTreeNode createNode(String type)
    {
        TariffTreeNode result = null;
        Class<?> clazz = this.typesClasses.get(type);
        if(clazz != null)
        {
            try{
                // Needs a no-argument constructor; a failure to construct, or a class that is not
                // a TariffTreeNode, is caught and yields null.
                result = (TariffTreeNode)clazz.getDeclaredConstructor().newInstance();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Выполняет обработку tariff-запроса на построение дерева тарифа.
     * <br> Запускает метод processRequest() корневого узла дерева
     */
    public void processRequest(TariffRequest request)
    {
        // Without a root the request receives an error message rather than an exception.
        if(rootNode != null)
            rootNode.processRequest(request);
        else request.addError("Root node for tariff wasn't found!");
    }
}
