/*
 * Removes billing contracts from the database and can first archive each one as a zipped XML
 * snapshot. It also lists, shows, restores and clones contracts from those archives. The
 * constructor loads a map from module id to server package and picks an archive subfolder under a
 * relative "archive" directory; every archive operation does nothing useful unless that folder
 * resolved. removeContract asks event listeners for approval, optionally saves through
 * serializeContract and saveContract, and then calls deleteContract. Delete statements are cached
 * per query text on the shared connection and released by close, so instances belong in
 * try-with-resources.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.ContractUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractPluginConfigDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.contract.period.server.bean.ContractPeriodDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.SerializeContract;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.XMLDatabaseSerializer;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.ZipUtils;

/**
 * Holds one connection plus cached statements and DAOs for its whole life, so a single instance
 * can remove many contracts in a row; close releases the statements and DAOs.
 */
public class ContractRemover extends BGLogger implements AutoCloseable {
    
    /**
     * Shared by every query, DAO and module serializer here; close never closes it, so the caller
     * still owns it.
     */
    private Connection con;
    /**
     * Keyed by module.id as text; the value is null for a module with no installed_modules row,
     * because of the LEFT JOIN.
     */
    private Map<String, String> modulesPackages = new HashMap<String, String>();
    /**
     * Keyed by service id as text, holding the service's module id.
     */
    private Map<String, Integer> serviceModules = new HashMap<String, Integer>();
    private ContractUtils _cu;
    /**
     * The "archive" directory relative to the working directory, or null when it does not exist,
     * in which case currentFolder stays null too.
     */
    private File archiveFolder;
    /**
     * Folder that every save, list, restore and view call works in; null when the archive is
     * missing, the chosen path leaves the archive, or the folder could not be created.
     */
    private File currentFolder;
    private ContractPeriodDao contractPeriodDao;
    private ContractModuleConfigDao contractModuleConfigDao;
    private ContractPluginConfigDao contractPluginConfigDao;
    

    /**
     * Keyed by exact SQL text, so each distinct delete query is prepared once and reused for every
     * later contract.
     */
    private Map<String, PreparedStatement> psCach = new HashMap<String, PreparedStatement>();
    
    /**
     * initServerPackages runs before the DAOs are built, so a failing module or service query
     * aborts construction with an SQLException.
     */
    public ContractRemover(Connection con, String folder) throws SQLException {
        this.con = con;
        _cu = new ContractUtils(con);
        initServerPackages();
        initFolders(folder);
        contractPeriodDao = new ContractPeriodDao(con);
        contractModuleConfigDao = new ContractModuleConfigDao(con, 0);
        contractPluginConfigDao = new ContractPluginConfigDao(con, 0);
    }
    
    /**
     * Example: folder "old" gives "<absolute archive>/old/", while null, "", "/" or "\\" give the
     * archive root itself. A value such as "../x" fails the isInside check and leaves
     * currentFolder null. mkdir creates only the last level, so a nested name whose parent is
     * missing also ends with null.
     */
    private void initFolders( String folder ) {
        archiveFolder = new File("archive");
        if( !archiveFolder.exists() || !archiveFolder.isDirectory() ) {
            archiveFolder = null;
            return;
        } else {
            String currentFolderPath = archiveFolder.getAbsolutePath()+File.separator;
            if( folder != null && !folder.equals("/") && !folder.equals("\\") && folder.length() > 0 ) {
                currentFolderPath += folder+File.separator;
            }
            currentFolder = new File( currentFolderPath );
            if( !isInside(archiveFolder, currentFolder) ) {
                currentFolder = null;
                return;
            }
            if( !currentFolder.exists() || !currentFolder.isDirectory() ) {
                if( !currentFolder.mkdir() ) {
                    currentFolder = null;
                }
            }
        }
    }
    
    /**
     * Canonical paths resolve ".." and links before comparing. The separator appended to the
     * prefix keeps "/srv/archive2" from matching base "/srv/archive". An IOException counts as
     * outside.
     */
    private static boolean isInside( File base, File file ) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.equals(basePath) || path.startsWith(prefix);
        } catch(IOException ex) {
            return false;
        }
    }
    
    /**
     * Both maps are filled once here and are not refreshed, so modules installed later are unknown
     * to this instance.
     */
    private void initServerPackages() throws SQLException {
        String query = "SELECT module.id, im.pack_server FROM module LEFT JOIN installed_modules im ON module.name=im.name";
        try(PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery()) {
            while( rs.next() ) {
                modulesPackages.put(rs.getString(1), rs.getString(2));
            }
        }
        
        query = "SELECT id, mid FROM service";
        try(PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery()) {
            while( rs.next() ) {
                serviceModules.put(rs.getString(1), rs.getInt(2));
            }
        }
    }
    
    /**
     * Each contract is handled independently, and every failure adds one line naming its id. An
     * empty string means all succeeded. An exception from removeContract ends the loop, and
     * contracts already removed stay removed.
     */
    public String removeContracts( List<Integer> cids, boolean save ) throws Exception {
        StringBuilder result = new StringBuilder();
        for( Integer cid : cids ) {
            String error = removeContract(cid, save);
            if( Utils.notBlankString(error) ) {
                result.append("Контракт с id=").append(cid)
                    .append(" не удален! ").append(error).append("\n");
            }
        }
        return result.toString();
    }
    
    /**
     * Uses user id 0 for the delete events.
     */
    public String removeContract( int contractId, boolean save ) throws Exception {
        return removeContract(contractId, save, 0);
    }
    
    /**
     * Returns null on success, because deleteContract returns null when nothing fails. When save
     * is true, deletion happens only after the archive file was written.
     */
    public String removeContract(int cid, boolean save, int userId) throws Exception {
        String error = null;
        // The true flag makes this a check request; a listener that sets an error vetoes removal,
        // and nothing has been saved or deleted at that point.
        ContractDeleteEvent checkEvent = new ContractDeleteEvent(0, userId, cid, true);
        checkEvent = EventProcessor.getInstance().request(checkEvent);
        if (checkEvent.getError() != null) {
            error = checkEvent.getError();
        } else if( save ) {
            if( saveContract(cid) ) {
                error = deleteContract(userId, cid);
            } else {
                error = "Ошибка сохранения договора!";
            }
        } else {
            error = deleteContract(userId, cid);
        }
        return error;
    }
    
    public String deleteContract(int cid) {
        return deleteContract(0, cid);
    }
    
    /**
     * The non-check event goes out first, and the title is read before the contract row is
     * deleted. Each delete runs as its own statement and nothing is rolled back here, so an
     * exception midway leaves the earlier tables already cleared. The message is returned in place
     * of null.
     */
    public String deleteContract(int userId, int contractId) {
        try {
            EventProcessor.getInstance().request(new ContractDeleteEvent(0, userId, contractId, false));
            ContractPatternDao.removeContractTitleFromLastTitles(_cu.getContractTitle(contractId));
            executeDelete("DELETE FROM contract WHERE id=?", contractId);
            executeDelete("DELETE FROM contract_service WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_status WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_status_log WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_module WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_payment WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_payment_deleted WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_charge WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_tariff WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_tariff_option WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_tariff_group WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_tariff_vars WHERE contract_tariff_id IN ( SELECT id FROM contract_tariff WHERE cid=? )", contractId);

            executeDelete("DELETE FROM contract_balance WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_account WHERE cid=?", contractId);
            try(Statement statement = con.createStatement()) {
                String tmpTableName = "tmp_contract_account_detail_ids";
                // The contract row is already gone, so the temporary table collects this
                // contract's id together with any other account-detail contract ids that have no
                // contract. MySQL does not let a DELETE read its own table in a subquery, which is
                // why the ids are copied to a temporary table first and the table is dropped at
                // the end.
                statement.executeUpdate("CREATE TEMPORARY TABLE "+tmpTableName+" AS SELECT DISTINCT contract_id AS id FROM contract_account_detail AS d LEFT JOIN contract AS c ON c.id=d.contract_id WHERE c.id IS NULL");
                statement.executeUpdate("DELETE FROM contract_account_detail WHERE contract_id="+contractId+" OR contract_id IN ( SELECT id FROM "+tmpTableName+" )");
                statement.executeUpdate("DROP TABLE IF EXISTS "+tmpTableName);
            }

            executeDelete("DELETE FROM contract_comment WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_script WHERE cid=?", contractId);
            executeDelete("DELETE FROM contract_label_link WHERE contract_id=?", contractId);


            try(Statement statement = con.createStatement()) {
                String tmpTableName = "tmp_contract_web_menu_ids";
                // The same orphan query as above; it removes menu rows for this contract and for
                // any other contract id that no longer exists.
                statement.executeUpdate("CREATE TEMPORARY TABLE "+tmpTableName+" AS SELECT contract_id AS id FROM contract_web_menu AS m LEFT JOIN contract AS c ON c.id=m.contract_id WHERE c.id IS NULL");
                statement.executeUpdate("DELETE FROM contract_web_menu WHERE contract_id IN ( SELECT id FROM "+tmpTableName+" )");
                statement.executeUpdate("DROP TABLE IF EXISTS "+tmpTableName);
            }

            // These DAOs were built once in the constructor and are reused for every contract.
            contractPeriodDao.deleteForContract(contractId);
            contractModuleConfigDao.deleteForContract(contractId);
            contractPluginConfigDao.deleteForContract(contractId);

            // Parameter types 1 to 9 and 11 are cleared. The manager is closed by
            // try-with-resources even when a delete fails.
            try(ContractParameterManager contractParameterManager = new ContractParameterManager(con)) {
                contractParameterManager.deleteParamForContractByType(1, contractId);
                contractParameterManager.deleteParamForContractByType(2, contractId);
                contractParameterManager.deleteParamForContractByType(3, contractId);
                contractParameterManager.deleteParamForContractByType(4, contractId);
                contractParameterManager.deleteParamForContractByType(5, contractId);
                contractParameterManager.deleteParamForContractByType(6, contractId);
                contractParameterManager.deleteParamForContractByType(7, contractId);
                contractParameterManager.deleteParamForContractByType(8, contractId);
                contractParameterManager.deleteParamForContractByType(9, contractId);
                contractParameterManager.deleteParamForContractByType(11, contractId);
            }

            // The returned list serves as the ids of the deleted objects, and each one's
            // parameter-value rows are then removed.
            List<String> objects = ServerUtils.deleteRowsFromTable(con, "object", "cid", String.valueOf(contractId), "id");
            for(String objectId : objects){
                ServerUtils.deleteRowsFromTable(con, "object_param_value_address","object_id",objectId, null);
                ServerUtils.deleteRowsFromTable(con, "object_param_value_date","object_id",objectId, null);
                ServerUtils.deleteRowsFromTable(con, "object_param_value_list","object_id",objectId, null);
                ServerUtils.deleteRowsFromTable(con, "object_param_value_text","object_id",objectId, null);
            }

            // The returned tree ids drive the cascade: each tree row goes, then its module trees,
            // then the nodes of each module tree.
            List<String> perTariffs = ServerUtils.deleteRowsFromTable(con, "contract_tree_link", "cid", String.valueOf(contractId), "tree_id");
            for(String treeId : perTariffs){
                ServerUtils.deleteRowsFromTable(con, "tariff_tree","id",treeId, null);
                List<String> mtreeIdList = ServerUtils.deleteRowsFromTable(con, "module_tariff_tree","tree_id",treeId, "id");
                for(String mtreeId : mtreeIdList){
                    ServerUtils.deleteRowsFromTable(con, "mtree_node","mtree_id",mtreeId, null);
                }
            }
            executeDelete( "DELETE FROM `customer_link` WHERE `contract_id`=?", contractId );
        } catch(Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }
        return null;
    }
    
    /**
     * The id is bound only when it is positive, and every cached query has exactly one
     * placeholder. Statements stay open in psCach until close.
     */
    private void executeDelete( String query, int contractId) throws SQLException {
        PreparedStatement ps = psCach.get(query);
        if( ps == null ) {
            ps = con.prepareStatement(query);
            psCach.put(query, ps);
        }
        if( contractId > 0 ) {
            ps.setInt(1, contractId);
        }
        ps.executeUpdate();
    }
    
    /**
     * Builds a "tables" root on doc, which must still be empty because the root is appended, and
     * adds one child per copied row. The contract row goes first, which restoreContractClone
     * relies on. Modules listed in contract_module and every SerializeContract plugin then write
     * their own data under the same root through StAX writers. Any exception is logged and gives
     * false.
     */
    private boolean serializeContract( Document doc, int cid) {
        boolean result = false;
        try {
            String cidStr = String.valueOf(cid);
            Element tables = doc.createElement("tables");
            doc.appendChild( tables );
            
            ServerUtils.addItemsFromRS(con, tables, "contract", "id", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_service", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_status", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_account", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_balance", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_payment", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_payment_deleted", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_charge", "cid", cidStr, null, false, null, null);
            
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_1", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_2", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_3", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_4", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_5", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_6", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_7", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_8", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_phone", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_phone_item", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_multilist", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_parameter_type_multilist_item", "cid", cidStr, null, false, null, null);

            ServerUtils.addItemsFromRS(con, tables, "user_dispatch", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_tariff", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_comment", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_tariff_option", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_script", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_status_log", "cid", cidStr, null, false, null, null);
            ServerUtils.addItemsFromRS(con, tables, "contract_tariff_group", "cid", cidStr, null, false, null, null);
            // The returned list serves as the ids of the copied objects, and their parameter
            // values are added next; trees below follow the same pattern.
            List<String> objects = ServerUtils.addItemsFromRS(con, tables, "object", "cid", cidStr, "id", false, null, null);
            for(String objectId : objects){
                ServerUtils.addItemsFromRS(con, tables, "object_param_value_address","object_id",objectId, null, false, null, null);
                ServerUtils.addItemsFromRS(con, tables, "object_param_value_date","object_id",objectId, null, false, null, null);
                ServerUtils.addItemsFromRS(con, tables, "object_param_value_list","object_id",objectId, null, false, null, null);
                ServerUtils.addItemsFromRS(con, tables, "object_param_value_text","object_id",objectId, null, false, null, null);
            }


            List<String> perTariffs = ServerUtils.addItemsFromRS(con, tables, "contract_tree_link", "cid", cidStr, "tree_id", false, null, null);
            for(String treeId : perTariffs){
                ServerUtils.addItemsFromRS(con, tables, "tariff_tree", "id", treeId, null, false, null, null);
                List<String> mtreeIdList = ServerUtils.addItemsFromRS(con, tables, "module_tariff_tree", "tree_id", treeId, "id", false, null, null);
                for(String mtreeId : mtreeIdList){
                    ServerUtils.addItemsFromRS(con, tables, "mtree_node", "mtree_id", mtreeId, null, false, null, null);
                }
            }
            // module serialize
            XMLOutputFactory factory = XMLOutputFactory.newInstance();

            List<String> mids = ServerUtils.addItemsFromRS(con, tables, "contract_module", "cid", cidStr, "mid", false, null, null);
            for (String mid : mids) {
                // resolve the module's server package
                String packageServer = modulesPackages.get(mid);
                if (packageServer != null) {
                    ApplicationModule am = getModule(packageServer);
                    if (am != null) {
                        // Each module gets a fresh writer over a DOMResult on the same root
                        // element, so its output sits beside the kernel rows.
                        am.serializeContract( con, cid, Utils.parseInt(mid), factory.createXMLStreamWriter(new DOMResult(tables)), false);
                    }
                }                
            }
            //plugin serialize
            for(SerializeContract p: BGPluginManagerServer.getManager().getInvokeables( SerializeContract.class, false )) {
            	p.serializeContract( con, cid, factory.createXMLStreamWriter(new DOMResult(tables)), false);
            }
            
            result = true;
        } catch(Exception ex) {
            logError(ex);
        }
        
        return result;
    }
    
    /**
     * Loads the class named "<package>.Module" by reflection and calls its public no-argument
     * constructor, creating a new instance per call. Any failure is logged and gives null, so that
     * module is left out of the archive without failing the save.
     */
    private ApplicationModule getModule(String packageServer) {
        ApplicationModule result = null;
        try {
            result = (ApplicationModule) Class.forName(packageServer+".Module").getConstructor().newInstance();
        } catch(Exception ex) {
            logError(ex);
        }
        return result;
    }
    
    /**
     * The document is built even when currentFolder is null, but the method then returns false,
     * which makes removeContract refuse the deletion. Example: contract 42 with title "A/B" is
     * written as "42$A_B.zip" in currentFolder.
     */
    private boolean saveContract( int contractId ) throws Exception {
        Document doc = XMLUtils.newDocument();
        boolean result = serializeContract( doc, contractId );
        if( result ) {
            if( currentFolder != null ) {
                try {
                    String title = _cu.getContractTitle(contractId, true);
                    // Titles longer than 100 characters are cut to keep file names short.
                    if( title.length() > 100 ) {
                        title = title.substring(0, 100);
                    }
                    // save to file
                    FileOutputStream fos = new FileOutputStream(
                            currentFolder.getAbsolutePath()+File.separator+contractId+"$"+title.replace('\\', '_').replace('/', '_')+".zip");
                    // The title's slashes and backslashes become underscores so the file cannot
                    // land in another directory.
                    ZipOutputStream zos = new ZipOutputStream(fos);
                    zos.putNextEntry( new ZipEntry("archive.xml") );
                    // The single entry "archive.xml" holds the document encoded as UTF-8.
                    XMLUtils.serialize(doc, zos, "UTF-8");                    
                    zos.closeEntry();
                    zos.close();
                    fos.flush();
                    fos.close();
                } catch(Exception ex) {
                    logError("error save/serialize contract #"+contractId, ex);
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * The filter is a case-insensitive substring, so "$ab" matches "42$AB.zip", and null matches
     * every file. Subdirectories are skipped. The result is empty with a console message when
     * currentFolder is null.
     */
    public List<File> getContractsFromArchive(String fileFilter) {
        List<File> result = new ArrayList<File>();
        if( currentFolder != null ) {
            File[] list = currentFolder.listFiles();
            File arch;
            int size = list.length;
            for(int i=0; i<size; i++) {
                arch = list[i];
                if( arch.isFile() ) {
                    if( fileFilter == null || arch.getName().toLowerCase().indexOf(fileFilter.toLowerCase()) >= 0 ) {
                        result.add(arch);
                    }
                }
            }
        } else {
            System.err.println("No archive folder find!");
        }
        
        return result;
    }
    
    /**
     * Re-inserts every archived row with its original ids, including rows written by modules and
     * plugins. An empty result means success.
     */
    public String restoreContract( String fileName  ) {
        String result = "";
        if( currentFolder != null ) {
            try {
                File zipFile = new File(currentFolder.getAbsolutePath()+File.separator+fileName);
                // Rejects names such as "../x" that resolve outside currentFolder, reporting them
                // as not found.
                if( !isInside(currentFolder, zipFile) ) {
                    throw new FileNotFoundException(fileName);
                }
                if( zipFile.exists() ) {
                    FileInputStream fileInputStream = new FileInputStream(zipFile);
                    byte xml[] = ZipUtils.getEntry(fileInputStream, null);
                    if( xml != null ) {
                        Document doc = XMLUtils.parseDocument(xml);
                        // A failing table is logged and added to the result, and the loop goes on
                        // with the next element, so a partial restore is possible.
                        for(Element node : XMLUtils.selectElements(doc, "/tables/*")) {
                            try {
                                XMLDatabaseSerializer.insertElementToBase(node, con);
                            } catch(Exception ex) {
                                logError("error restoreContract.insertElementToBase", ex);
                                result = result+"\nОшибка вставки в таблицу "+node.getNodeName()+": "+ex.toString();
                            } 
                        }
                    } else {
                        result = "XML в файле "+zipFile.getAbsolutePath()+" не найден?";
                    }
                    fileInputStream.close();
                    // The archive file is deleted only when every insert succeeded, so a failed
                    // restore can be inspected or retried.
                    if( Utils.isBlankString(result)) {
                        // удаляем файл
                        if( !zipFile.delete() ) {
                            result = "Archive delete error!";
                        }
                    }
                } else {
                    result = "Не найден файл:"+fileName+"("+zipFile.getAbsolutePath()+")";
                }
            } catch(Exception ex) {
                logError("error restoreContract", ex);
                result = ex.toString();
            }
        } else {
            result = "Not found archive folder!";
        }
        return result;
    }
    
    /**
     * Creates a new contract from an archive instead of restoring the old one. The contract
     * element loses its id, and the key returned by insertElementToBase becomes the new cid. The
     * archive file is kept.
     */
    public String restoreContractClone( String fileName ) {
        String result = "";

        if( currentFolder != null ) {
            try {
                File zipFile = new File(currentFolder.getAbsolutePath()+File.separator+fileName);
                if( !isInside(currentFolder, zipFile) ) {
                    throw new FileNotFoundException(fileName);
                }
                if( zipFile.exists() ) {
                    FileInputStream fileInputStream = new FileInputStream(zipFile);
                    byte xml[] = ZipUtils.getEntry(fileInputStream, null);
                    if( xml != null ) {
                        Document doc = XMLUtils.parseDocument(xml);
                        String tableName;
                        Set<String> kernelTables = getKernelTables();
                        int cid = 0;
                        for(Element node : XMLUtils.selectElements(doc, "/tables/*")) {
                            try {
                                tableName = node.getNodeName();
                                // This works only because serializeContract writes the contract
                                // row first; elements met before it are skipped while cid is still
                                // 0.
                                if( tableName.equals("contract") ) {
                                    node.removeAttribute("id");
                                    cid = XMLDatabaseSerializer.insertElementToBase(node, con);
                                } else if( kernelTables.contains(node.getNodeName()) && cid != 0 ) {
                                    node.setAttribute("cid", String.valueOf(cid));
                                    node.removeAttribute("id"); // сбрасываем id при вставке
                                    XMLDatabaseSerializer.insertElementToBase(node, con);
                                }
                            } catch(Exception ex) {
                                logError("error restoreContractClone.insertElementToBase", ex);
                                result = result+"\nОшибка вставки в таблицу "+node.getNodeName()+": "+ex.toString();
                            } 
                        }
                    } else {
                        result = "XML в файле "+zipFile.getAbsolutePath()+" не найден?";
                    }
                    fileInputStream.close();
                } else {
                    result = "Не найден файл:"+fileName+"("+zipFile.getAbsolutePath()+")";
                }
            } catch(Exception ex) {
                logError("error restoreContractClone", ex);
                result = ex.toString();
            }
        } else {
            result = "No archive folder find!";
        }
        return result;
    }
    
    /**
     * A new set is built on every call, so callers can change it freely.
     */
    private static Set<String> getKernelTables() {
        Set<String> result = new HashSet<String>();
        
        result.add("contract_account");
        result.add("contract_balance");
        result.add("contract_payment");
        result.add("contract_charge");
        result.add("contract_parameter_type_1");
        result.add("contract_parameter_type_2");
        result.add("contract_parameter_type_3");
        result.add("contract_parameter_type_4");
        result.add("contract_parameter_type_5");
        result.add("contract_parameter_type_6");
        result.add("contract_parameter_type_7");
        result.add("contract_parameter_type_phone");
        result.add("contract_parameter_type_phone_item");
        result.add("contract_tariff");
        
        result.add("contract_service");
        
        result.add("contract_tariff_group");

        return result;
    }
    
    /**
     * "/" stands for the archive root and comes first, followed by each subdirectory name; these
     * values suit the folder argument of the constructor. The list is empty when there is no
     * archive folder.
     */
    public List<String> getFolders() {
        List<String> result = new ArrayList<String>();
        
        if( archiveFolder != null ) {
            File[] files = archiveFolder.listFiles();
            result.add("/");
            for(int i=0; i<files.length; i++) {
                if( files[i].isDirectory() ) {
                    result.add(files[i].getName());
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns the archived XML as text for display, or an empty string when the folder or file is
     * missing or reading fails.
     */
    public String getArchiveContent( String fileName ) {
        String result = "";
        if( currentFolder != null ) {
            try {
                File zipFile = new File(currentFolder.getAbsolutePath()+File.separator+fileName);
                if( !isInside(currentFolder, zipFile) ) {
                    throw new FileNotFoundException(fileName);
                }
                if( zipFile.exists() ) {
                    FileInputStream fis = new FileInputStream(zipFile);
                    byte xml[] = ZipUtils.getEntry(fis, null);
                    if( xml != null ) {
                        // It is decoded as UTF-8 first; the ASCII encoding declaration can still
                        // be found in that text and triggers a re-decode as cp1251.
                        result = new String(xml, "UTF-8");
                        if( result.indexOf("encoding=\"WINDOWS-1251\"") != -1 ) {
                            result = new String(xml, "cp1251");
                        }
                    } 
                    fis.close();
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        // A line break is put between adjacent tags so that one-line XML becomes readable.
        result = result.replace("><", ">\n<");
        return result;
    }
    
    /**
     * Closes the cached statements and two DAOs but not the connection or the period DAO. The
     * first exception is logged and the remaining resources are skipped.
     */
    @Override
    public void close() {
        try {
            for(PreparedStatement ps : psCach.values()) {
                ps.close();
            }
            contractModuleConfigDao.close();
            contractPluginConfigDao.close();
        } catch(Exception ex) {
            logError(ex);
        }
    }
}
