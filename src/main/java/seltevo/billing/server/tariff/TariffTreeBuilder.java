/*
 * Stores and edits tariff trees through one JDBC connection handed in by the caller. A tariff_tree
 * row owns per-module module_tariff_tree rows, and each of those owns mtree_node rows that form a
 * parent/child hierarchy ordered by pos within each parent. Tariff trees are attached to tariff
 * plans or contracts, and a module tree may name a parent tree whose items addMTreeItems renders
 * first as read-only XML. Node edits queue their module tree id in a static map with a delay, and
 * one shared background thread later writes the lm timestamp and carries it down to descendant
 * trees over pooled connections. Other helpers collect modification events for descendant trees
 * and publish a personal tree update for the contract a tree is linked to.
 */
package seltevo.billing.server.tariff;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.events.PersonalTariffTreeUpdateEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.event.TariffTreeModifiedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Every query in an instance runs on the connection given to the constructor, and only
 * addMTreeItems is synchronized. The timestamp updater state below is static, so it is shared by
 * every instance in the process.
 */
public class TariffTreeBuilder extends BGLogger {
    /**
     * Mode value for linkTree that attaches a tree to a row of tariff_plan.
     */
    public final static int TREE_FOR_TP = 1;
    /**
     * Mode value for linkTree that attaches a tree to a contract through contract_tree_link.
     */
    public final static int TREE_FOR_CID = 2;
    /**
     * Never closed here; the caller owns it and its transaction. The updater thread does not use
     * it and takes its own connections from the pool.
     */
    private Connection con;
    
    public TariffTreeBuilder(Connection con) {
        this.con = con;
    }

    /**
     * Возвращает XML файл описания тарифа модуля.
     * 
     * @param module - название модуля
     * @return XML дерево в виде массива байт
     */
    public byte[] getModuleTariffConfig(String module) {
        try {
            // The resource path is built from the module name, for example module "abc" reads
            // /ru/seltevo/bgbilling/modules/abc/common/tariff.xml from the classpath.
            try(InputStream is = TariffTreeBuilder.class.getResourceAsStream("/ru/seltevo/bgbilling/modules/"+ module +"/common/tariff.xml");) {
                return Utils.readByBlock(is);
            }
        } catch(Exception ex) {
            // Any exception while opening or reading is logged, and null is returned to the caller
            // instead of being thrown.
            logError("error get module "+ module +" tariff xml", ex);
            return null;
        }
    }

    /**
     * The meaning of id and param depends on mode: for TREE_FOR_TP, param is the tree id and id is
     * the tariff plan id; for TREE_FOR_CID, param is the cid and id is the tree id. Only these two
     * modes are handled.
     */
    public void linkTree(int id, int mode, int param) throws Exception {
        String query = null;
        if(mode == TREE_FOR_CID) {
            // Existing links of the contract are removed first, so after the insert the contract
            // has exactly one link row.
            String delQuery = "DELETE FROM contract_tree_link WHERE cid=?";
            try(PreparedStatement psDel = con.prepareStatement(delQuery)) {
                psDel.setInt(1, param);
                psDel.executeUpdate();
            }
            query = "INSERT INTO contract_tree_link ( cid, tree_id ) VALUES ( ?, ? )";
        } else if(mode == TREE_FOR_TP) {
            query = "UPDATE tariff_plan SET tree_id=? WHERE id=?";
        }
        // Both statements bind param first and id second. Example: TREE_FOR_TP with id=5, param=12
        // sets tree_id=12 on plan 5; TREE_FOR_CID with id=12, param=7 links cid 7 to tree 12.
        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, param);
            ps.setInt(2, id);
            ps.executeUpdate();   
        }
    }

    public int createTree() throws Exception {
        // The empty column list inserts a row made only of defaults, and its generated key is read
        // back through ServerUtils.lastInsertId. Any SQL error propagates to the caller.
        int tree_id = -1;
        String query = "INSERT INTO tariff_tree () VALUES () ";
        try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            ps.executeUpdate();
            tree_id = ServerUtils.lastInsertId(ps);
        }
        return tree_id;
    }

    /**
     * Добавляет элементы дерева к XML.
     * 
     * @param treeId id записи таблицы <code>tariff_tree</code>
     * @param moduleId id модуля
     * @param tree XML элемент, к которому будут добавлены элементы
     * @param editable если <code>true</code>, то дерево становится доступным для редактирования
     * @param deep глубина рекурсии
     * @return <code>true</code>, если дерево модуля найдено
     */
    public synchronized boolean addMTreeItems(int treeId, int moduleId, Element tree, boolean editable, int deep) {
        // The method is synchronized, so concurrent calls on the same instance are serialized.
        // Recursive calls reenter the lock they already hold.
        boolean result = false;
        try {
            int mtree=0, mtreeParent=0;
            PreparedStatement ps = con.prepareStatement("SELECT id, parent_tree FROM module_tariff_tree WHERE mid=? AND tree_id=?");
            ps.setInt(1, moduleId);
            ps.setInt(2, treeId);
            ResultSet rs = ps.executeQuery();
            // If several rows match the module and tree, the last one read wins. When none match,
            // mtree stays 0 and the method returns false without touching the XML.
            while(rs.next()) {
                mtree = rs.getInt(1);
                mtreeParent = rs.getInt(2);
            }
            rs.close();
            ps.close();

            if(mtree>0) {
                // The parent chain is rendered first, with editable forced to false and deep
                // increased by one. Example: tree 10 with parent tree 3, called with deep=0,
                // appends tree 3's items with deep=1 and editable=false, then tree 10's own items
                // with deep=0.
                if(mtreeParent!=0) {
                    addMTreeItems(mtreeParent, moduleId, tree, false, deep+1);
                }

                // These attributes are set after the recursive call, so the outermost call
                // overwrites them and the element ends up carrying the requested tree's module
                // tree id.
                tree.setAttribute("id", String.valueOf(mtree));
                tree.setAttribute("moduleId", String.valueOf(moduleId));

                // Rows come back in pos order, so siblings keep their stored order. The parent
                // attribute lets the reader rebuild the hierarchy from this flat list.
                ps = con.prepareStatement("SELECT id, type, parent_node, data FROM mtree_node WHERE mtree_id=? ORDER BY pos");
                ps.setInt(1, mtree);
                rs = ps.executeQuery();
                while(rs.next()) {
                    Element item = XMLUtils.createElement(tree, "item");

                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("type", rs.getString(2));
                    item.setAttribute("parent", rs.getString(3));
                    item.setAttribute("data", rs.getString(4));
                    item.setAttribute("editable", String.valueOf(editable));
                    item.setAttribute("deep", String.valueOf(deep));
                }
                rs.close();
                ps.close();

                // True only means the requested tree has its own module tree row. It is reported
                // whatever the recursive calls for parents returned.
                result = true;
            }
        } catch(Exception ex) {
            // Errors are only logged and the method returns false, but items appended before the
            // failure stay in the XML element.
            logError("error addMTreeItems", ex);
        }

        return result;
    }

    /**
     * Удаляет дерево параметров.
     * 
     * @param treeId - id записи таблицы <code>tariff_tree</code>
     */
    public String deleteTree(int treeId) {

        // Deletion is refused while any module tree names this tree as its parent_tree. In that
        // case a message is returned and nothing is deleted.
        String query = "SELECT COUNT(*) FROM module_tariff_tree WHERE parent_tree=?";
        try {
            try(PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, treeId);
                try(ResultSet rsCount = ps.executeQuery()) {
                    if (rsCount.next() && rsCount.getInt(1) > 0) {
                        return "У дерева имеются потомки!";
                    }
                }
            }
        } catch(Exception ex) {
            logError(ex);
        }

        // For each module tree of the tariff tree, its nodes are deleted before the module tree
        // row itself. The tariff_tree row is removed last.
        query = "SELECT id FROM module_tariff_tree WHERE tree_id=?";
        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, treeId);

            query = "DELETE FROM mtree_node WHERE mtree_id=?";
            PreparedStatement psDeleteNodes = con.prepareStatement(query);
            query = "DELETE FROM module_tariff_tree WHERE id=?";
            PreparedStatement psDeleteModuleTree = con.prepareStatement(query);
            query = "DELETE FROM tariff_tree WHERE id=?";
            PreparedStatement psDeleteTariffTree = con.prepareStatement(query);

            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                int mtreeId = rs.getInt(1);

                psDeleteNodes.setInt(1, mtreeId);
                psDeleteNodes.executeUpdate();

                psDeleteModuleTree.setInt(1, mtreeId);
                psDeleteModuleTree.executeUpdate();
            }
            ps.close();

            psDeleteTariffTree.setInt(1, treeId);
            psDeleteTariffTree.executeUpdate();

            psDeleteNodes.close();
            psDeleteModuleTree.close();
            psDeleteTariffTree.close();
        } catch(Exception ex) {
            logError("error delete tariff tree", ex);
        }

        // Null signals that no refusal message was produced. Errors during deletion are only
        // logged.
        return null;
    }

    /**
     * Удаляет дерево и все узлы по заданому идентификатору параметра модуля.
     * 
     * @param treeId идентификатор записи таблицы <code>tariff_tree</code>
     * @param moduleId идентификатор модуля
     */
    public String deleteMtree(int treeId, int moduleId) {
        // An empty report means the module tree was deleted or did not exist. A non-empty report
        // holds either the descendant that blocked deletion or an exception message.
        StringBuffer report = new StringBuffer();
        try {
            String query = "SELECT id FROM module_tariff_tree WHERE tree_id=? AND mid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, treeId);
            ps.setInt(2, moduleId);

            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                int mtreeId = rs.getInt(1);
                ps.close();

                // Only descendants of the same module block deletion. LIMIT 1 is used because the
                // report names just one descendant, described by getTreeRef as the plan or
                // contract it is attached to.
                query = "SELECT tree_id FROM module_tariff_tree WHERE parent_tree=? AND mid=? LIMIT 1";
                ps = con.prepareStatement(query);
                ps.setInt(1, treeId);
                ps.setInt(2, moduleId);
                rs = ps.executeQuery();

                // проверяем, есть ли потомки у дерева
                if(rs.next() && rs.getInt(1)>0) {
                    report.append("У поддерева имеется потомок: "+ getTreeRef(rs.getInt(1)));
                    rs.close();
                    ps.close();
                }
                else {
                    ps.close();

                    // Nodes are removed before their module tree row, so no node is left pointing
                    // at a deleted module tree.
                    query = "DELETE FROM mtree_node WHERE mtree_id=?";

                    ps = con.prepareStatement(query);
                    ps.setInt(1, mtreeId);
                    ps.executeUpdate();
                    ps.close();

                    query = "DELETE FROM module_tariff_tree WHERE id=?";
                    ps = con.prepareStatement(query);
                    ps.setInt(1, mtreeId);
                    ps.executeUpdate();
                    ps.close();
                }
            }
            rs.close();
            ps.close();
        }
        catch(Exception ex) {
            logError("error deleteMtree treeId="+ treeId +", moduleId="+ moduleId, ex);
            report.append(ex.getMessage());
        }

        return report.toString();
    }

    /**
     * Проверяет наличие параметров модуля по заданному идентификатору дерева.
     * 
     * @param treeId идентификатор записи таблицы <code>tariff_tree</code>
     * @param moduleId идентификатор модуля
     */
    public boolean checkMtree(int treeId, int moduleId) throws Exception {
        // True when at least one module tree row exists for the tree and module. The rows
        // themselves are not read.
        boolean result = false;

        String query = "SELECT * FROM module_tariff_tree WHERE tree_id=? AND mid=?";

        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, treeId);
            ps.setInt(2, moduleId);

            result = ps.executeQuery().next();
        }

        return result;
    }

    /**
     * Создает параметры модуля и устанавливает связь с родительским деревом.
     * 
     * @param treeId id записи таблицы <code>tariff_tree</code>
     * @param moduleId id модуля
     * @param parentTreeId id родительского дерева
     */
    public void createMtree(int treeId, int moduleId, int parentTreeId) {
        try {
            // Works as an upsert: it first updates parent_tree on the existing row, and only when
            // no row was affected does it insert a new one. Example: createMtree(10, 3, 0) with no
            // row inserts (10, 3, 0), and addMTreeItems treats parent 0 as having no parent.
            // Errors are logged, not thrown.
            String query = "UPDATE module_tariff_tree SET parent_tree=? WHERE tree_id=? AND mid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, parentTreeId);
            ps.setInt(2, treeId);
            ps.setInt(3, moduleId);
    
            if(ps.executeUpdate()==0) {
                ps.close();
    
                query = "INSERT INTO module_tariff_tree (tree_id, mid, parent_tree) VALUES (?, ?, ?)";
                ps = con.prepareStatement(query);
                ps.setInt(1, treeId);
                ps.setInt(2, moduleId);
                ps.setInt(3, parentTreeId);
                ps.executeUpdate();
            }
            ps.close();
        } catch(Exception ex) {
            logError("error createMtree treeId="+ treeId +", moduleId="+ moduleId +", parentTreeId="+ parentTreeId, ex);
        }
    }

    /**
     * Создает новую ветвь в дереве параметров.
     * 
     * @param mtree - id дерева параметров
     * @param parent - id родительсого узла
     * @param type - тип потомка
     * 
     */
    public int createMtreeNode(int mtree, int parent, String type) {
        // getMaxPosIntNode returns -1 for a parent with no children, so the first child gets pos
        // 0. If the highest sibling pos is 4, the new node gets 5. The maximum is taken over every
        // node with that parent_node, whatever its mtree_id.
        int pos = getMaxPosIntNode(parent);

	pos++;

        int result=-1;

        // This uses the MySQL INSERT ... SET form. The new node starts with empty data, and
        // updateMtreeNode fills it later.
        String query = "INSERT INTO mtree_node SET parent_node=?, mtree_id=?, type=?, pos=?, data=''";
        try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, parent);
            ps.setInt(2, mtree);
            ps.setString(3, type);
            ps.setInt(4, pos);
            ps.executeUpdate();
            result = ServerUtils.lastInsertId(ps);
            updateMTreeModifTime(mtree);
        } catch(Exception ex) {
            logError("error createMtreeNode mtree="+ mtree +", parent="+ parent +", type="+ type, ex);
        }

        // Returns the generated node id, or -1 if the insert failed. A failure is logged, and in
        // that case no timestamp update is queued.
        return result;
    }

    /**
     * Сохраняет параметры узла.
     * 
     * @param id идентификатор записи таблицы <code>mtree_node</code>
     * @param data списов параметров узла
     */
    public void updateMtreeNode(int id, String data) throws Exception {
        // The module tree is looked up after the update, by node id. The refresh of its lm
        // timestamp is only queued here and is written later by the updater thread.
        String query = "UPDATE mtree_node SET data=? WHERE id=?";

        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setString(1, data);
            ps.setInt(2, id);
            ps.executeUpdate();
            updateMTreeModifTime(getMtreeIdForNode(id));
        }
    }

    /**
     * Удаляет узел дерева.
     * 
     * @param code id узла, который требуется удалить
     */
    public void deleteMtreeNode(int code) throws Exception {
        // The module tree is queued before anything is deleted, because once the node row is gone
        // getMtreeIdForNode could no longer find its module tree.
        updateMTreeModifTime(getMtreeIdForNode(code));

        String query = "SELECT id FROM mtree_node WHERE parent_node=?";
        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, code);
            try (ResultSet rs = ps.executeQuery()) {
                // рекурсивно удаляем всех детей
                while (rs.next()) {
                    // Deletion is depth-first, so every descendant is deleted before its parent.
                    // Each recursive call queues the same module tree again, which only moves its
                    // deadline in the map.
                    deleteMtreeNode(rs.getInt(1));
                }
            }
        }

        query = "DELETE FROM mtree_node WHERE id=?";
        try(PreparedStatement ps = con.prepareStatement(query)) {
            // удаляем сам узел
            ps.setInt(1, code);
            ps.executeUpdate();
            ps.close();
        }
    }

    /**
     * Guards the lazy creation of the updater thread, so concurrent first edits start only one
     * thread.
     */
    private static final Object CREATE_UPDATER_MUTEX = new Object();
    private static volatile Thread updaterThread;
    /**
     * Maps a module tree id to the earliest time in milliseconds at which its lm should be
     * written. Each new put replaces the deadline, so a burst of edits to one tree leads to a
     * single database write.
     */
    private static Map<Integer, Long> treeUpdateTime = new ConcurrentHashMap<Integer, Long>();

    /**
     * With these two values an entry is written roughly 8 to 17 seconds after its last edit.
     * Example: put at t sets the deadline t+8000; a check at t+7999 skips it, and the next check
     * comes about 9000 ms later.
     */
    private final static long UPDATE_TIMEOUT = 8000L; // таймаут на обновление времени
    private final static long CHECK_INTERVAL = 9000L; // таймаут на сон для потока, обновляющего время

    private static void createUpdaterThread() {
        // Every caller enters the synchronized block and tests for null inside it, so exactly one
        // thread is created for the life of the class.
        synchronized(CREATE_UPDATER_MUTEX) {
            if(updaterThread==null) {
                updaterThread = new Thread() {
                    static Logger logger = LoggerFactory.getLogger("TariffTreeBuilderUpdaterThread");

                    public void run() {
                        // The outer loop restarts scanning after an exception escapes the inner
                        // loop and has been logged, so one failure does not end the thread.
                        while(true) {
                            try{
                                while(true) {
                                    long current = System.currentTimeMillis();
                                    // ConcurrentHashMap iteration tolerates the puts and removes
                                    // that happen during the scan. Each due entry gets its own
                                    // pooled connection, which the finally block closes.
                                    for(Map.Entry<Integer, Long> me : treeUpdateTime.entrySet()) {
                                        if(me.getValue() < current) {
                                            Connection con = Setup.getSetup().getDBConnectionFromPool();
                                            try {
                                                int mtreeId = me.getKey();
                                                if(logger.isDebugEnabled()) {
                                                    logger.debug("Update modif time for mtree: "+ mtreeId);
                                                }
                                                updateMTreeModifTimeInBase(con, mtreeId, logger);
                                                // updateMTreeModifTimeInBase catches its own
                                                // exceptions, so the entry is removed even when its
                                                // write failed.
                                                treeUpdateTime.remove(mtreeId);
                                            } finally {
                                                ServerUtils.closeConnection(con);
                                            }
                                        }
                                    }

                                    // The anonymous class extends Thread, so this is Thread.sleep
                                    // for the whole check interval.
                                    sleep(CHECK_INTERVAL);
                                }
                            }
                            catch(Exception ex) {
                                logger.error(ex.getMessage(), ex);
                            }
                        }
                    };
                };
                updaterThread.start();
            }
        }
    }

    /**
     * Resolves the tree and module of the module tree, then starts the recursive timestamp update.
     * If no row is found, nothing is written.
     */
    private static void updateMTreeModifTimeInBase(Connection con, int mtree_id, Logger logger) {
        try {
            String query = "SELECT tree_id, mid FROM module_tariff_tree WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, mtree_id);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                int tree_id = rs.getInt(1);
                int mid = rs.getInt(2);

                updateMTreeModifTime(con, mtree_id, tree_id, mid, logger);
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            logger.error("error updateMTreeModifTimeInBase mtree_id="+ mtree_id, ex);
        }
    }

    /**
     * Sets lm to the current time in milliseconds, then recurses along two links. The first is
     * tariff trees whose tariff_tree.parent_tree is this tree, taking their module tree for the
     * same mid. The second is module trees of any module whose parent_tree is this tree. A tree
     * reachable by both links is stamped twice.
     */
    private static void updateMTreeModifTime(Connection con, int mtree_id, int tree_id, int mid, Logger logger) {
        try {
            // обновляем время для mtree_id
            String query = "UPDATE module_tariff_tree SET lm=? WHERE id=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setLong(1, System.currentTimeMillis());
            ps.setInt(2, mtree_id);
            ps.executeUpdate();
            ps.close();
            // Вызываем обновление для дочерних деревьев
            query = "SELECT id FROM tariff_tree WHERE parent_tree=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, tree_id);
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                int child_tree_id = rs.getInt(1);

                query = "SELECT id FROM module_tariff_tree WHERE tree_id=? AND mid=?";
                PreparedStatement ps2 = con.prepareStatement(query);
                ps2.setInt(1, child_tree_id);
                ps2.setInt(2, mid);
                ResultSet rsMtreeData = ps2.executeQuery();
                if(rsMtreeData.next()) {
                    int child_mtree_id = rsMtreeData.getInt(1);
                    updateMTreeModifTime(con, child_mtree_id, child_tree_id, mid, logger);
                }
                
                rsMtreeData.close();
                ps2.close();
            }
            rs.close();
            ps.close();
            
            // Вызываем обновление для дочерних modules
            query = "SELECT id, tree_id, mid FROM module_tariff_tree WHERE parent_tree=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, tree_id);
            rs = ps.executeQuery();
            while(rs.next()) {
                int childMtreeId = rs.getInt(1);
                int childTreeId = rs.getInt(2);
                int childMid = rs.getInt(3);

                updateMTreeModifTime(con, childMtreeId, childTreeId, childMid, logger);
            }
            rs.close();
            ps.close();

        } catch (Exception ex) {
            logger.error("error updateMTreeModifTime mtree_id="+ mtree_id+", tree_id="+ tree_id+", mid="+ mid, ex);
        }
    }

    /**
     * Starts the updater on first use, then records a deadline UPDATE_TIMEOUT ms from now. The
     * actual lm write therefore happens later, on another connection and outside the caller's
     * transaction.
     */
    private void updateMTreeModifTime(int mtree_id) {
        createUpdaterThread();
        if(getLogger().isDebugEnabled()) {
            getLogger().debug("Set mtree: "+mtree_id+" on update.");
        }
        treeUpdateTime.put(mtree_id, System.currentTimeMillis()+UPDATE_TIMEOUT);
    }

    public void getMtreeModifiedEvents(int mtreeId, int userId, List<TariffTreeModifiedEvent> events) throws BGException {
        // Adds one event for the module tree's own tree, then one for each descendant tree of the
        // same module via the private overload. A missing row adds nothing. SQLException is
        // wrapped in BGException.
        try {
            // добавляем событие для дерева mtreeId
            String query = "SELECT tree_id, mid FROM module_tariff_tree WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, mtreeId);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                int treeId = rs.getInt(1);
                int moduleId = rs.getInt(2);
                // Example: module tree 40 is tree 10 of module 3, and module 3 has trees 11 and 12
                // with parent_tree 10. The list then gets events for trees 10, 11 and 12, each
                // followed by that tree's own descendants.
                events.add(new TariffTreeModifiedEvent(moduleId, treeId, userId));
                // добавляем события для всех дочерних деревьев с таким же moduleId
                getMtreeModifiedEvents(treeId, moduleId, userId, events);
            }
            rs.close();
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    private void getMtreeModifiedEvents(int parentTreeId, int mid, int userId, List<TariffTreeModifiedEvent> events) throws BGException {
        // Walks only module_tariff_tree.parent_tree within one module, depth-first, so each
        // child's descendants are added before its next sibling. The timestamp update also follows
        // tariff_tree.parent_tree, which this walk does not.
        try {
            String query = "SELECT tree_id FROM module_tariff_tree WHERE parent_tree=? AND mid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, parentTreeId);
            ps.setInt(2, mid);
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
                int treeId = rs.getInt(1);
                events.add(new TariffTreeModifiedEvent(mid, treeId, userId));
                getMtreeModifiedEvents(treeId, mid, userId, events);
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    private int getMtreeIdForNode(int node_id) {
        // Returns -1 when the node does not exist or the query fails. The failure is printed to
        // standard error rather than passed to logError.
        int result = -1;
        try {
            String query = "SELECT mtree_id FROM mtree_node WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, node_id);

            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                result = rs.getInt(1);
            }
            ps.close();
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public long getLastModificationTimeForTree(int treeId, int mid) {
        // Two lookups: first the module tree id for the module and tree, then its lm. Returns 0
        // when there is no module tree, when lm is SQL NULL (JDBC getLong reads it as 0), or on
        // error. Edits still waiting in treeUpdateTime are not reflected yet.
        long result = 0L;
        try {
            String query = "SELECT id FROM module_tariff_tree WHERE mid=? AND tree_id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, mid);
            ps.setInt(2, treeId);

            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                int mtree_id = rs.getInt(1);
                ps.close();

                query = "SELECT lm FROM module_tariff_tree WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, mtree_id);

                rs = ps.executeQuery();
                if(rs.next()) {
                    result = rs.getLong(1);
                }
            }
            rs.close();
            ps.close();
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Устанавливает позицию узла.
     * 
     * @param code id узла, для которого установливается позиция
     * @param pos позиция
     */
    public void setNodePos(int code, int pos) throws Exception {
        // Only this node's pos changes and siblings are not shifted, so two siblings can end up
        // with the same pos. checkOrderChildren detects that and fixOrder renumbers.
        String query = "UPDATE mtree_node SET pos=? WHERE id=?";
        try(PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, pos);
            ps.setInt(2, code);

            ps.executeUpdate();
            updateMTreeModifTime(getMtreeIdForNode(code));
        }
    }
    
    /**
     * возвращает позицию узла.
     * 
     * @param code id узла
     * @return pos позиция
     */
    public int getNodePos(int code) {
        // getObject tells SQL NULL apart from 0, so both a missing node and a NULL pos give -1.
        int result = -1;
        try {
            String query = "SELECT pos FROM mtree_node WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, code);

            ResultSet rs = ps.executeQuery();
            if(rs.next() && rs.getObject(1)!=null) {
                result = rs.getInt(1);
            }
            rs.close();

            ps.close();
        }catch(Exception ex) {
            logError("error get node pos code="+ code, ex);
        }
        return result;
    }

    /**
     * возвращает наибольшую позицию узла на уровне.
     * 
     * @param code id родительского узла
     * @return pos позиция
     */
    private int getMaxPosIntNode(int code) {
        // -1 is returned for a parent without children, or when the maximum is NULL, so callers
        // that add one start numbering at 0.
        int result = -1;
        try {
            String query = "SELECT MAX(pos) FROM mtree_node WHERE parent_node=?";
            PreparedStatement ps = con.prepareStatement(query);

            ps.setInt(1, code);

            ResultSet rs = ps.executeQuery();
            if(rs.next() && rs.getObject(1)!=null) {
                result = rs.getInt(1);
            }
            rs.close();

            ps.close();
        }catch(Exception ex) {
            logError("error get max pos int node code="+ code, ex);
        }
        return result;
    }

    /**
     * изменяет родительский узел.
     * 
     * @param id id узла
     * @param new_parent id нового родительского узла
     */
    public void changeParent(int id, int new_parent) {
        try {
            // The maximum is read before the move, so the node goes to the end of its new
            // siblings. This also holds when new_parent is already its parent: siblings at 0 and 1
            // move the node to 2. Its subtree follows, since children point to it by id.
            int pos = getMaxPosIntNode(new_parent);

            // mtree_id is left as it is, so the node keeps its module tree even under a parent
            // from another one. checkOneTree compares the module trees of two nodes.
            String query = "UPDATE mtree_node SET parent_node=?, pos=? WHERE id=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, new_parent);
            pos++;
            ps.setInt(2, pos);
            ps.setInt(3, id);

            ps.executeUpdate();
            updateMTreeModifTime(getMtreeIdForNode(id));

            ps.close();
        }catch(Exception ex) {
            logError("error change parent id="+ id, ex);
        }
    }

    /**
     * клонирует узел.
     * 
     * @param id id узла
     * @param parent_id id будущего родительского узла
     */
    public int cloneNode(int id, int parent_id) {
        // Copies only the single row, not its children, keeping the source's mtree_id, type and
        // data. The copy goes after the last child of parent_id. Returns the new id, or -1 if the
        // source is missing or an error is logged.
        int result = -1;
        try {
            String query = "SELECT mtree_id, type, data, pos FROM mtree_node WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);

            ps.setInt(1, id);

            ResultSet rs = ps.executeQuery();
            int pos = getMaxPosIntNode(parent_id);

            if(rs.next()) {
                query = "INSERT INTO mtree_node ( parent_node, mtree_id, type, data, pos ) "+
                        "VALUES ( ?, ?, ?, ?, ? )";
                PreparedStatement psInsert = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
                psInsert.setInt(1, parent_id);
                psInsert.setInt(2, rs.getInt("mtree_id"));
                psInsert.setString(3, rs.getString("type"));
                psInsert.setString(4, rs.getString("data"));
                pos++;
                psInsert.setInt(5, pos);

                psInsert.executeUpdate();

                result = ServerUtils.lastInsertId(psInsert);
                updateMTreeModifTime(rs.getInt("mtree_id"));
                psInsert.close();
            }
            rs.close();

            ps.close();
        }catch(Exception ex) {
            logError("error clone node id="+ id, ex);
        }
        return result;
    }

    /**
     * проверяет соответствуют ли поля позиций элементов в дереве родитель-потомки их реальной позиции среди однородных элементов.
     * 
     * @param parentId id родительского узла
     * @param treeId id дерева
     */
    public boolean checkOrderChildren(int parentId, int treeId) throws BGException {
        // treeId is compared with mtree_id. Because the rows are sorted, equal pos values are
        // adjacent, so only duplicates are caught and gaps pass: 0,2,5 gives true, while 0,1,1,3
        // gives false at the second 1. No children or a single child gives true.
        try{
            String query = "SELECT pos, mtree_id FROM mtree_node WHERE parent_node=? AND mtree_id=? ORDER BY pos";
            PreparedStatement ps = con.prepareStatement(query);

            ps.setInt(1, parentId);
            ps.setInt(2, treeId);

            ResultSet rs = ps.executeQuery();
            int previous=0;
            if(rs.next()) {
                previous = rs.getInt(1);
                while(rs.next()) {
                    if(previous==rs.getInt(1)) {
                        rs.close();
                        ps.close();
                        return false;
                    }
                    previous = rs.getInt(1);
                }
                rs.close();
                ps.close();
                return true;
            }
            else {
                rs.close();
                ps.close();
                return true;
            }
        }catch(Exception ex) {
            // Any failure is reported as a BGException created without the original exception.
            throw new BGException();
        }
    }

    /**
     * фиксит поля позиций элементов в дереве родитель-потомки под их реальное положение среди однородных элементов.
     * 
     * @param parentId id родительского узла
     * @param treeId id дерева
     */
    public void fixOrder(int parentId, int treeId) throws BGException {
        // Renumbers the children 0..n-1 in their current pos order, for example 0,1,1,3 becomes
        // 0,1,2,3. The order of tied rows is whatever the database returns. Each setNodePos call
        // queues the module tree for a timestamp update.
        try{
            String query = "SELECT id FROM mtree_node WHERE parent_node=? AND mtree_id=? ORDER BY pos";
            PreparedStatement ps = con.prepareStatement(query);

            ps.setInt(1, parentId);
            ps.setInt(2, treeId);

            ResultSet rs = ps.executeQuery();
            int pos=0;
            while(rs.next()) {
                setNodePos(rs.getInt(1), pos++);
            }
            rs.close();
            ps.close();
        }catch(Exception ex) {
            throw new BGException();
        }
    }

    /**
     * Проверяют принадлежат ли ноды одному дереву
     * @param node1 - id первой ноды
     * @param node2 - id второй ноды
     * @throws BGException 
     */
    public boolean checkOneTree(int node1, int node2) throws BGException {
        try{
            // Both nodes are resolved to their module tree id. Two missing nodes both resolve to
            // -1 and compare as equal.
            if(getMtreeIdForNode(node1) == getMtreeIdForNode(node2)) {
                return true;
            }
            else {
                return false;
            }
        }catch(Exception ex) {
            throw new BGException();
        }
    }

    /**
     * Выводит информацию о точке прикрепления дерева
     * @param tree_id - id дерева
     * @throws SQLException
     */
    public String getTreeRef(int tree_id) throws SQLException {
        // A tariff plan attachment is checked first, and the contract link only when no plan uses
        // the tree. The result names the plan title, or the link title together with the contract
        // title. It is an empty string when neither exists.
        String ref = "";
        String query = "SELECT title FROM tariff_plan WHERE tree_id=?";

        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, tree_id);

        ResultSet rs = ps.executeQuery();
        if(rs.next()) {
            ref = "Тарифный план '"+ rs.getString(1) +"'";
            rs.close();
            ps.close();
        }
        else {
            ps.close();

            // The SQL error of either query propagates to the caller, because this method has no
            // catch.
            query = "SELECT t1.title, t2.title FROM contract AS t1, contract_tree_link AS t2 "+
                    "WHERE t2.tree_id=? AND t2.cid=t1.id";
            ps = con.prepareStatement(query);
            ps.setInt(1, tree_id);

            rs = ps.executeQuery();
            if(rs.next()) {
                ref = "Тариф '"+ rs.getString(2) +"' для договора '"+ rs.getString(1) +"'";
            }
            rs.close();
            ps.close();
        }
        return ref;
    }
    
    public int getCidForNode(int nodeId) {
        int result = -1;
        try {
            // The LEFT JOINs keep the node row even when its tree is not linked to a contract, so
            // cid is SQL NULL and getInt yields 0. A missing node yields -1 and a failure is
            // logged with -1 returned.
            String query = "SELECT contract_tree_link.cid "+
                    "FROM mtree_node "+
                    "LEFT JOIN module_tariff_tree ON module_tariff_tree.id= mtree_node.mtree_id "+
                    "LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id "+
                    "WHERE mtree_node.id =?";
            PreparedStatement ps = con.prepareStatement(query);

            ps.setInt(1, nodeId);

            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        }
        catch(Exception ex) {
            logError("error get cid for node nodeId="+nodeId, ex);
        }

        return result;
    }
    
    /**
     * As in getCidForNode, this returns 0 for a module tree whose tree has no contract link, and
     * -1 when the module tree row is missing or the query fails.
     */
    public int getCidForMTree(int mTreeId) {
        int result = -1;
        try {
            String query = "SELECT contract_tree_link.cid "+
                    "FROM module_tariff_tree "+
                    "LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id "+
                    "WHERE module_tariff_tree.id =?";
            PreparedStatement ps = con.prepareStatement(query);

            ps.setInt(1, mTreeId);

            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            ps.close();
        }
        catch(Exception ex) {
            logError("error get cid for MTree mTreeId="+mTreeId, ex);
        }

        return result;
    }
    
    public void createPersonalTariffTreeUpdateEvent(int userId, int nodeId, int mTreeId, int treeId, ServerContext context) throws SQLException, BGException {
        
        // Zero is kept as the "not found" value for both ids, so an unlinked tree, whose LEFT JOIN
        // columns read as 0, publishes nothing.
        int cid = 0;
        int ptid = 0;
        PreparedStatement ps = null;

        // The first argument that is not -1 chooses the lookup, checked in the order nodeId,
        // mTreeId, treeId. When all three are -1, no query runs.
        if ( nodeId != -1 ) {
            String query = "SELECT contract_tree_link.id, contract_tree_link.cid "
                    + "FROM mtree_node LEFT JOIN module_tariff_tree ON module_tariff_tree.id= mtree_node.mtree_id "
                    + "LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id WHERE mtree_node.id =?";
            ps = con.prepareStatement(query);
            ps.setInt(1, nodeId);

        } else if( mTreeId != -1 ) {
            String query = "SELECT contract_tree_link.id, contract_tree_link.cid "
                    + "FROM module_tariff_tree LEFT JOIN contract_tree_link ON contract_tree_link.tree_id= module_tariff_tree.tree_id WHERE module_tariff_tree.id =?";
            ps = con.prepareStatement(query);
            ps.setInt(1, mTreeId);

        } else if( treeId != -1 ) {
            String query = "SELECT contract_tree_link.id, contract_tree_link.cid "
                    + "FROM contract_tree_link WHERE contract_tree_link.tree_id =?";
            ps = con.prepareStatement(query);
            ps.setInt(1, treeId);

        }

        if ( ps != null ) {
            ResultSet rs = ps.executeQuery();
            // Only the first matching link row is used.
            if(rs.next()) {
                ptid = rs.getInt(1);
                cid = rs.getInt(2);
            }
            ps.close();
        }
        if ( ptid != 0 && cid !=0 ) {
            // The event is handed to the context to publish after the transaction commits, so it
            // is not delivered if the transaction does not commit.
            context.publishAfterCommit(new PersonalTariffTreeUpdateEvent(userId, cid, ptid));
        }

    }

}
