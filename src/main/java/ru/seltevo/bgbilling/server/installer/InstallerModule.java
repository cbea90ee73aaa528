/*
 * Installs a module or plugin from a zip package, with all of the work done in the constructor.
 * The package's module.xml is parsed into a ModuleInf. The client jars and the init and uninstall
 * SQL scripts are extracted, and the module is recorded in installed_modules. The init script then
 * runs for each module instance, followed by the declared installation calls; server files are
 * copied and listed libraries removed. Each stage runs only while the previous ones succeeded. The
 * init and uninstall fields are filled during extraction and read by the database update, so
 * extraction must come first. The static SQL helpers run a script's statements at most once per
 * module id by keeping MD5 hashes of executed statements in sql_patches_history.
 */
package ru.seltevo.bgbilling.server.installer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class InstallerModule
{
    protected static final String MESSAGE_ERROR = "ERROR";
    protected static final String MESSAGE_OK = "OK";

    public static final String LIB_APP_DIR = "lib/app";

    /**
     * Text of the zip entry "init", read as UTF-8; stays null when the package has no such entry,
     * and is written to installed_modules and later read back by initModule.
     */
    private String init;
    private String uninstall;

    public InstallerModule(File zip, List<String> replacedFiles)
    {
        this(zip, replacedFiles, false);
    }

    /**
     * Stages run in a fixed order and stop at the first failure. onlyCopyFiles skips the database
     * update, the instance init and the calls, but still extracts client jars and copies server
     * files.
     */
    public InstallerModule(File zip, List<String> replacedFiles, boolean onlyCopyFiles)
    {
        ModuleInf mi = getModuleInf(zip);
        // A null result means module.xml was missing or unreadable. hasErrors means a required
        // attribute was missing or the version is unsupported; the reasons are already printed, so
        // nothing more is reported here.
        if (mi == null || mi.hasErrors())
            return;

        boolean result = true;
        if (result)
        {
            result = takeClientZipAndInit(zip, mi.getName());
            System.out.println("Extract data => " + (result ? MESSAGE_OK : MESSAGE_ERROR));
        }

        if (result && !onlyCopyFiles)
        {
            result = updateBase(mi);
            System.out.println("Base update => " + (result ? MESSAGE_OK : MESSAGE_ERROR));
        }

        if (result && !onlyCopyFiles)
        {
            result = initModules(mi);
            System.out.println("Module Instance init => " + (result ? MESSAGE_OK : MESSAGE_ERROR));
        }

        if (result && !onlyCopyFiles)
        {
            // The calls' outcome never changes result; each call prints its own result, and a
            // failing call does not stop installation.
            executeCalls(mi, Setup.getSetup(), zip, replacedFiles);
            System.out.println("Execute calls => " + (result ? MESSAGE_OK : MESSAGE_ERROR));
        }

        if (result)
        {
            result = copyFiles(zip, replacedFiles, mi);
            System.out.println("File copy => " + (result ? MESSAGE_OK : MESSAGE_ERROR));
        }

        if (result)
        {
            result = removeLibs(mi);
            System.out.println("Remove libs => " + (result ? MESSAGE_OK : MESSAGE_ERROR));
        }

        if (!result)
        {
            System.out.println("Module was not installed.");
        }
        else
        {
            System.out.println("Module " + mi.getName() + " was successfull installed!");
            System.out.println("Please, restart BGBilling server.");
        }
    }

    private static boolean removeLibs(ModuleInf mi)
    {
        // lib_remove is a comma-separated list of file names under lib/ext. Names are not trimmed,
        // so "a.jar, b.jar" looks for " b.jar".
        if (!Utils.isEmptyString(mi.getLibsRemove()))
        {
            String[] removeList = mi.getLibsRemove().split(",");
            for (String lib : removeList)
            {
                File file = new File("lib/ext/" + lib);
                if (file.exists())
                {
                    System.out.println("Removing library  " + file.getAbsolutePath());
                    file.delete();
                }
            }
        }
        // Always true, so a missing or undeletable library never stops installation.
        return true;
    }

    private static ModuleInf getModuleInf(File zip)
    {
        ModuleInf mi = null;

        try
        {
            FileInputStream fis = new FileInputStream(zip);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;

            // Stops at the first entry named exactly "module.xml"; readByBlock reads the bytes of
            // the current entry only.
            while ((ze = zis.getNextEntry()) != null)
            {
                if (ze.getName().equals("module.xml"))
                {
                    mi = new ModuleInf(XMLUtils.parseDocument(Utils.readByBlock(zis)));
                    break;
                }
            }

            if (mi == null)
            {
                System.err.println("Error: module.xml not found in zip " + zip.getAbsolutePath());
            }

            fis.close();
            return mi;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Reached only after an exception; mi is still null unless parsing had already succeeded.
        return mi;
    }

    /**
     * Makes one pass over the package. client.zip is unpacked into client.jars/<name>, which is
     * recreated empty each time, and the "init" and "uninstall" entries are stored in the fields.
     * Returns false on any exception, leaving the fields as far as they were read.
     */
    private boolean takeClientZipAndInit(File zip, String name)
    {
        boolean result = false;

        try
        {
            FileInputStream fis = new FileInputStream(zip);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;

            while ((ze = zis.getNextEntry()) != null)
            {
                if (ze.getName().equals("client.zip"))
                {
                    File clientJarDir = new File("client.jars");
                    if (!clientJarDir.exists())
                    {
                        clientJarDir.mkdir();
                    }

                    File nameJarDir = new File(clientJarDir, name);
                    // удаляет содержимое каталога с дочерними на момент удаления 
                    ServerUtils.deleteDir(nameJarDir);
                    nameJarDir.mkdir();

                    // The nested client.zip is read fully into memory and opened as a second zip
                    // stream.
                    ZipInputStream clientZipInputStream = new ZipInputStream(new ByteArrayInputStream(
                        Utils.readByBlock(zis)));
                    ZipEntry clientZipEntry = null;
                    while ((clientZipEntry = clientZipInputStream.getNextEntry()) != null)
                    {
                        // Only entries ending in ".jar" are written; every other entry in
                        // client.zip is skipped.
                        if (clientZipEntry.getName().endsWith(".jar"))
                        {
                            // Throws for names that resolve outside the directory, such as
                            // "../x.jar", which aborts the whole extraction.
                            File clientJar = resolveEntryFile(nameJarDir, clientZipEntry.getName());
                            try (FileOutputStream fos = new FileOutputStream(clientJar))
                            {
                                fos.write(Utils.readByBlock(clientZipInputStream));
                            }
                        }
                    }
                    clientZipInputStream.close();
                }
                else if (ze.getName().equals("init"))
                    init = new String(Utils.readByBlock(zis), "UTF-8");
                else if (ze.getName().equals("uninstall"))
                    uninstall = new String(Utils.readByBlock(zis), "UTF-8");
            }

            fis.close();
            System.out.println("Data extract finished...");
            result = true;
        }
        catch (Exception ex)
        {
            System.err.println("Data extract error...");
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Unpacks the nested server.zip into lib/ext or lib/app. Both lib/app and webroot/xsl must
     * already exist as directories, although only the library directory is written to.
     */
    private boolean copyFiles(File zip, List<String> replacedFiles, ModuleInf mi)
    {
        boolean result = false;
        String serverZip = "server.zip";
        File libDir = new File(LIB_APP_DIR);
        File xslDir = new File("webroot/xsl");
        String libExtPath = new File("lib/ext").getAbsolutePath();
        // check lib and xsl dirs
        if (libDir.exists() && libDir.isDirectory() && xslDir.exists() && xslDir.isDirectory())
        {
            try
            {
                String libPath = libDir.getAbsolutePath();
                FileInputStream fis = new FileInputStream(zip);
                ZipInputStream zis = new ZipInputStream(fis);
                ZipEntry ze = null;

                while ((ze = zis.getNextEntry()) != null)
                    if (ze.getName().equals(serverZip))
                    {
                        // The whole nested server.zip is loaded into memory before its entries are
                        // read.
                        byte[] serv_zip = Utils.readByBlock(zis);
                        ZipInputStream jarsZip = new ZipInputStream(new ByteArrayInputStream(serv_zip));
                        ZipEntry jarE = null;
                        while ((jarE = jarsZip.getNextEntry()) != null)
                        {
                            FileOutputStream fos = null;

                            // Only the exact value "ext" selects lib/ext; any other value,
                            // including an absent lib_type, selects lib/app.
                            if ("ext".equals(mi.getLibType()))
                            {
                                fos = new FileOutputStream(resolveEntryFile(new File(libExtPath), jarE.getName()));
                            }
                            else
                            {
                                fos = new FileOutputStream(resolveEntryFile(new File(libPath), jarE.getName()));
                            }

                            // Every entry of server.zip is written, whatever its extension.
                            byte[] jarFile = Utils.readByBlock(jarsZip);
                            fos.write(jarFile);
                            fos.close();
                        }
                    }

                fis.close();
                System.out.println("File's copy finished...");
                result = true;

            }
            catch (Exception ex)
            {
                System.err.println("File's copy error.. ");
                ex.printStackTrace();
            }
        }
        else
        {
            System.err.println("Can't find xsl or lib path!");
        }
        return result;
    }

    /**
     * Builds the output file for a zip entry and rejects any whose canonical path is not strictly
     * inside baseDir. With base /srv/lib/app, "x.jar" gives /srv/lib/app/x.jar, while "../x.jar"
     * resolves to /srv/lib/x.jar and throws.
     */
    private static File resolveEntryFile(File baseDir, String entryName)
        throws IOException
    {
        File target = new File(baseDir, entryName);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Adding the separator stops /srv/lib/app2/x.jar from passing as inside /srv/lib/app, and
        // rejects an entry that resolves to the base directory itself.
        if (!targetPath.startsWith(basePath + File.separator))
        {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * Reruns the stored init script against a pooled connection. For type "module" it runs once
     * for each instance that ModuleManager lists under the module name; for "plugin" it runs once
     * with the id that updateBase stored. Any other type runs nothing and returns true.
     */
    private boolean initModules(ModuleInf mi)
    {
        boolean result = false;
        Connection con = Setup.getSetup().getDBConnectionFromPool();

        try
        {
            try
            {
                if (mi.getType().equals("module"))
                {
                    System.out.println("Reinit module instanses");

                    for (BGModule module : (ArrayList<BGModule>) new ModuleManager(con).getModules(mi.getName()))
                    {
                        System.out.println("REINIT module => " + module.getId());
                        initModule(con, mi.getName(), module.getId());
                    }
                }
                else if (mi.getType().equals("plugin"))
                {
                    System.out.println("Reinit plugin id=" + mi.getPluginId());
                    // The plugin id comes from updateBase through mi.setPluginId, so this must run
                    // after the database update.
                    initModule(con, mi.getName(), mi.getPluginId());
                }
            }
            catch (Exception e)
            {
                System.err.println("Error of module reinit...");
                e.printStackTrace();
                // Returns false; the finally block still closes the connection.
                return result;
            }

            result = true;
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }

        return result;
    }

    /**
     * Creates or updates the installed_modules row for this name and stores the row id in mi. The
     * version is written as an empty string and client_zip as an empty byte array. Returns false
     * on any exception.
     */
    private boolean updateBase(ModuleInf mi)
    {
        boolean result = false;
        // A direct connection rather than a pooled one; it is closed in finally whether the update
        // succeeds or fails.
        Connection con = Setup.getSetup().getDBConnection();

        try (PreparedStatement psSelect = con.prepareStatement("SELECT id FROM installed_modules WHERE name=?"))
        {
            String query = null;
            int recordId = 0;

            psSelect.setString(1, mi.getName());
            ResultSet rs = psSelect.executeQuery();

            if (rs.next())
            {
                recordId = rs.getInt(1);
            }
            rs.close();

            if (recordId > 0)// если уже инсталлирова
            {
                // обновляем по name
                query = "UPDATE installed_modules SET version=?, title=?, client_zip=?, init=?, uninstall=?, pack_server=?, pack_client=? WHERE name=?";

                // The existing row keeps its type; only the listed columns change, matched by
                // name.
                PreparedStatement psUpdate = con.prepareStatement(query);
                psUpdate.setString(1, "");
                psUpdate.setString(2, mi.getTitle());
                psUpdate.setBytes(3, new byte[0]);
                psUpdate.setString(4, init);
                psUpdate.setString(5, uninstall);
                psUpdate.setString(6, mi.getPackageServer());
                psUpdate.setString(7, mi.getPackageClient());
                psUpdate.setString(8, mi.getName());
                psUpdate.executeUpdate();

                psUpdate.close();
            }
            else
            // вставляем
            {
                query = "INSERT INTO installed_modules SET name=?, title=?, version=?, "
                        + "pack_server=?, pack_client=?, type=?, " + "client_zip=?, init=?, uninstall=?";

                // The generated key is read back so a new row's id can serve as the plugin id.
                PreparedStatement psInsert = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
                psInsert.setString(1, mi.getName());
                psInsert.setString(2, mi.getTitle());
                psInsert.setString(3, "");
                psInsert.setString(4, mi.getPackageServer());
                psInsert.setString(5, mi.getPackageClient());
                psInsert.setString(6, mi.getType());
                psInsert.setBytes(7, new byte[0]);
                psInsert.setString(8, init);
                psInsert.setString(9, uninstall);
                psInsert.executeUpdate();
                recordId = ServerUtils.lastInsertId(psInsert);
                psInsert.close();
            }

            // Later read by initModules and executeCalls; for an existing row it is the id found
            // by the SELECT.
            mi.setPluginId(recordId);
            System.out.println("Database updated...");

            // security install ticket mechanism
            ServerUtils.removeSetupValue(con, "20");
            ServerUtils.setSetupValue(con, "20", "1");

            System.out.println("Install ticket inserted..");
            result = true;
        }
        catch (Exception ex)
        {
            System.err.println("Error of updating database.");
            ex.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection(con);
        }

        return result;
    }

    /**
     * Runs each class/param pair from module.xml in declaration order. Each class is resolved
     * within this package, needs a no-argument constructor and must implement InstallationCall.
     * Failures are printed and the loop goes on.
     */
    private void executeCalls(ModuleInf moduleInf, Setup setup, File zip, List<String> replacedFiles)
    {
        List<String[]> calls = moduleInf.getCalls();
        for (String[] class_param : calls)
        {
            String callClass = class_param[0];
            String param = class_param[1];
            System.out.println("Executing call " + callClass + "; param: " + param);
            boolean result = false;
            try
            {
                // For a call class "ExecuteSQL" this builds
                // "ru.seltevo.bgbilling.server.installer.ExecuteSQL".
                StringBuffer fullClassName = new StringBuffer(InstallerModule.class.getPackage().getName());
                fullClassName.append(".")
                        .append(callClass);

                // A class that is missing or not an InstallationCall throws here; the exception is
                // caught below, so that call's result prints as false.
                InstallationCall call = (InstallationCall) Class.forName(fullClassName.toString())
                        .getDeclaredConstructor()
                        .newInstance();

                if (call instanceof ExecuteSQL)
                {
                    int id = 0;
                    // Any other type passes id "0".
                    if ("plugin".equals(moduleInf.getType()) || "module".equals(moduleInf.getType()))
                    {
                        id = moduleInf.getPluginId();
                    }
                    ((ExecuteSQL) call).setId(String.valueOf(id));
                }

                call.call(setup, zip, param);
                result = true;
            }
            catch (Exception ex)
            {
                System.err.println(ex.getMessage());
            }
            System.out.println("Result => " + result);
        }
    }

    /**
     * Runs the stored uninstall script for one instance, with "$mid" replaced by mid. Statements
     * are not hash-tracked, so every call runs them all; each failing statement is printed and
     * skipped.
     */
    public static void uninstallModuleInstance(Connection con, String name, int mid)
    {
        String query;
        PreparedStatement ps;
        ResultSet rs;

        try
        {
            query = "SELECT uninstall FROM installed_modules WHERE name=?";
            ps = con.prepareStatement(query);
            ps.setString(1, name);
            rs = ps.executeQuery();

            String uninstall = null;
            if (rs.next() && (uninstall = rs.getString(1)) != null)
            {
                // Splits at every semicolon and swallows the CR/LF after it, so "DROP a;\r\nDROP
                // b;" becomes "DROP a" and "DROP b"; trailing empty pieces are dropped by split.
                String[] queries = uninstall.split(";\r*\n*");
                int size = queries.length;

                Statement st = con.createStatement();

                for (int i = 0; i < size; i++)
                {
                    queries[i] = queries[i].trim();
                    if (queries[i].length() > 0)
                    {
                        // With mid 5, "DROP TABLE $mid_log" becomes "DROP TABLE 5_log".
                        query = queries[i].replaceAll("\\$mid", String.valueOf(mid));
                        try
                        {
                            st.executeUpdate(query);
                        }
                        catch (Exception ex)
                        {
                            System.err.println(ex.getMessage());
                        }
                    }
                }
                st.close();
            }
            rs.close();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the init script and type for name, splits it into statements and substitutes "$mid"
     * with the plain numeric id. It then hands them to executeSqlComands under the history key. A
     * null init column throws a NullPointerException that is caught and printed, so nothing runs.
     */
    public static void initModule(Connection con, String name, int moduleId)
    {
        String query = "SELECT init, type FROM installed_modules WHERE name=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    boolean isModule = "module".equals(rs.getString(2));

                    // The same split as the uninstall script: each semicolon ends a statement, and
                    // the line breaks after it are removed.
                    String[] lines = rs.getString(1).split(";\r*\n*");
                    for (int i = 0; i < lines.length; i++)
                    {
                        lines[i] = lines[i].trim();
                        if (lines[i].length() > 0) lines[i] = lines[i].replaceAll("\\$mid", String.valueOf(moduleId));
                    }

                    // The history key is "m5" for module instance 5 and "5" for plugin id 5, while
                    // "$mid" in the SQL always becomes plain "5".
                    String midStr = (isModule ? "m" : "") + moduleId;

                    executeSqlComands(con, lines, midStr);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Runs script lines with foreign key checks off, skipping any line whose hash is already
     * recorded for midStr. Marker lines switch modes: "#BLOCK#"..."#ENDB#" groups lines hashed as
     * one unit, and "#NOHASH#"..."#ENDNO#" runs lines every time without recording them. Lines
     * containing "$yyyymm" run once for each matching monthly table. The updated hash list is
     * saved at the end.
     */
    public static void executeSqlComands(Connection con, String[] lines, String midStr)
        throws SQLException
    {
        List<String> hashes = getQueryHashes(con, midStr);
        List<String> blockQueries = new ArrayList<>();
        boolean blockStarted = false;
        boolean noHash = false;
        try (Statement st = con.createStatement())
        {
            // The previous setting is kept in a session variable and restored in finally, even
            // when a statement throws.
            st.executeUpdate("SET @OLD_FOREIGN_KEY_CHECKS=@@FOREIGN_KEY_CHECKS, FOREIGN_KEY_CHECKS=0");

            for (int i = 0; i < lines.length; i++)
            {
                String line = lines[i].trim();
                if (!line.isEmpty())
                {
                    // Markers are found with indexOf, so they count anywhere in a line; checks run
                    // in this order, so a line with two markers only acts on the first.
                    if (line.indexOf("#BLOCK#") >= 0)
                    {
                        // blockStarted is set before the branch below, so the "#BLOCK#" line
                        // itself is also added to blockQueries.
                        blockStarted = true;
                    }
                    else if (line.indexOf("#ENDB#") >= 0)
                    {
                        blockStarted = false;
                        tryExecuteBlock(con, blockQueries, hashes, st);
                        blockQueries.clear();
                    }
                    else if (line.indexOf("#NOHASH#") >= 0)
                    {
                        noHash = true;
                    }
                    else if (line.indexOf("#ENDNO#") >= 0)
                    {
                        noHash = false;
                    }

                    if (blockStarted)
                    {
                        blockQueries.add(line);
                    }
                    else if (noHash)
                    {
                        // These lines are not hashed, so they run on every init and failures are
                        // only printed.
                        try
                        {
                            st.executeUpdate(line);
                        }
                        catch (SQLException ex)
                        {
                            printSQLException(ex, line);
                        }
                    }
                    else if (line.indexOf("$yyyymm") > -1) // query for monthly tables, e.g. mid_tmp_$yyyymm
                    {
                        // The greedy prefix backs up to the last space before the table name.
                        // "ALTER TABLE `5_tmp_$yyyymm` ADD c INT" yields "5_tmp_$yyyymm", 13
                        // characters.
                        String tableName = line.replaceFirst("^.* `?(.*\\$yyyymm).*$", "$1");

                        List<String> tableNames = new ArrayList<>();
                        try (ResultSet rs = st.executeQuery("SHOW TABLES"))
                        {
                            while (rs.next())
                            {
                                String name = rs.getString(1).trim();

                                // With pattern "5_tmp_$yyyymm", a table matches if its name has 12
                                // characters, with six replacing the seven of "$yyyymm", and
                                // starts with "5_tmp", which is the pattern minus its last eight
                                // characters.
                                if (name.length() == (tableName.length() - 1) &&
                                    name.startsWith(tableName.substring(0, name.length() - 7)))
                                {
                                    tableNames.add(name);
                                }
                            }

                        }
                        for (String name : tableNames)
                        {
                            // The table name minus its last six characters plus "$yyyymm" rebuilds
                            // the pattern, which is then replaced by the real name, so each
                            // monthly table gets its own statement and hash.
                            String newLine = line.replace(name.substring(0, name.length() - 6) + "$yyyymm", name);
                            hashQueryExecuteUpdate(newLine, hashes, con);
                        }
                    }
                    else
                    {
                        hashQueryExecuteUpdate(line, hashes, con);
                    }
                }
            }
        }
        finally
        {
            try (Statement st = con.createStatement())
            {
                st.executeUpdate("SET FOREIGN_KEY_CHECKS=@OLD_FOREIGN_KEY_CHECKS");
            }
        }
        // Reached only when no SQLException escaped the loop; otherwise the hashes gathered in
        // this run are not saved.
        updateHashes(con, Utils.toString(hashes), midStr);
    }

    /**
     * Runs one statement unless its MD5 hash is already in hashes, using its own Statement.
     */
    private static void hashQueryExecuteUpdate(String line, List<String> hashes, Connection con)
    {
        String hash = getHash(line);
        if (hashes.indexOf(hash) < 0)
        {
            // The hash is added both on success and in the catch, so a failing statement is also
            // treated as done and is not retried on later runs.
            try (Statement st = con.createStatement())
            {
                st.executeUpdate(line);
                hashes.add(hash);
            }
            catch (SQLException ex)
            {
                // Duplicate column name '<column>'
                // Table '<table>' already exists

                hashes.add(hash);
                printSQLException(ex, line);
            }
        }
    }

    private static void printSQLException(SQLException ex, String line)
    {
        // Blank and "--" comment lines are dropped and the rest joined with spaces, so a
        // multi-line statement prints on one line.
        String prepline = Stream.of(line.split("\n"))
                .map(String::trim)
                .filter(line1 -> !line1.isBlank())
                .filter(line1 -> !line1.startsWith("--"))
                .collect(Collectors.joining(" "));

        // 1060 Duplicate column name
        // 1054 Unknown column
        // 1061 Duplicate key name
        // 1091 Can't DROP 'x'; check that column/key exists
        if (ex.getErrorCode() == 1060 ||
            ex.getErrorCode() == 1054 ||
            ex.getErrorCode() == 1061 ||
            ex.getErrorCode() == 1091)
        {
            // expected errors are not reported
        }
        else
        {
            // Any other error code is printed with the code, the message and the cleaned
            // statement.
            System.err.println("(" + ex.getErrorCode() + ") " + ex.getMessage() + " -> " + prepline);
        }
    }

    /**
     * Hashes the whole block as one text and skips it if that hash is recorded. Otherwise each
     * line runs on the shared Statement, with failures printed and the remaining lines still run.
     */
    public static void tryExecuteBlock(Connection con, List<String> linesBlock, List<String> hashes, Statement st)
    {
        // A change to any line of the block changes this hash, so the whole block runs again.
        String hash = getHash(Utils.toString(linesBlock));
        if (hashes.indexOf(hash) < 0)
        {
            for (String line : linesBlock)
            {
                try
                {
                    st.executeUpdate(line);
                    hashes.add(hash);
                }
                catch (SQLException ex)
                {
                    printSQLException(ex, line);
                }
            }
        }
    }

    /**
     * Создание хеша на команду
     * 
     * @param value текст
     * @return хеш строки
     */
    public static String getHash(String value)
    {
        // MD5 digest of the UTF-8 bytes of value, computed by Utils.getDigest.
        return Utils.getDigest(value, "UTF-8", "MD5");
    }

    /**
     * получение хешей выполненных комманд 
     * 
     * @param con
     * @param moduleId
     * @return
     * @throws SQLException
     */
    public static List<String> getQueryHashes(Connection con, String moduleId)
        throws SQLException
    {
        // If the history table is missing, it is created and an empty list is returned, so every
        // statement runs.
        List<String> result = new ArrayList<>();

        if (!ServerUtils.tableExists(con, "sql_patches_history"))
        {
            // create patches history table, no hashes yet
            createSQLPatchesHistoryTable(con);
            return result;
        }

        String query = "SELECT versions FROM sql_patches_history WHERE mid=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setString(1, moduleId);
        ResultSet rs = ps.executeQuery();

        // With no row for this id the list stays empty.
        if (rs.next())
        {
            result = Utils.toList(rs.getString(1));
        }

        rs.close();
        ps.close();

        return result;
    }

    // sql_patches_history
    private static void createSQLPatchesHistoryTable(Connection con)
        throws SQLException
    {
        // IF NOT EXISTS keeps this harmless if the table appears between the existence check and
        // creation. mid is the primary key, limited to 10 characters.
        String sql = "CREATE TABLE IF NOT EXISTS `sql_patches_history` (" +
                "  `mid` varchar(10) NOT NULL," +
                "  `versions` text," +
                "  PRIMARY KEY  (`mid`) " +
                ")";

        try (PreparedStatement ps = con.prepareStatement(sql))
        {
            ps.executeUpdate();
        }
    }

    /**
     * обновление списка хещей выполненых команд 
     * 
     * @param con
     * @param versions строка с хешами комманд
     * @param mid модуль
     * @throws SQLException
     */
    public static void updateHashes(Connection con, String versions, String mid)
        throws SQLException
    {
        // Tries an UPDATE first and inserts a new row only when it reports zero rows affected.
        String query = "UPDATE sql_patches_history SET versions=? WHERE mid=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setString(1, versions);
        ps.setString(2, mid);
        if (ps.executeUpdate() == 0)
        {
            ps.close();

            query = "INSERT INTO sql_patches_history SET versions=?, mid=?";
            ps = con.prepareStatement(query);
            ps.setString(1, versions);
            ps.setString(2, mid);
            ps.executeUpdate();
            ps.close();
        }
    }

    /**
     * Prints nothing for an empty list.
     */
    public static void replacedReport(List<String> replacedFiles)
    {
        if (replacedFiles.size() > 0)
        {
            System.out.println("REPLACED FILES:");
            for (String file : replacedFiles)
            {
                System.out.println(file);
            }
        }
    }

    /**
     * Deleting the row for an id such as "m5" makes every hashed statement run again at that id's
     * next init. If the history table is missing, it is created and nothing is deleted.
     */
    public static void clearHashById(String hashid)
    {
        try (Connection con = Setup.getSetup().getDBConnectionFromPool())
        {
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM sql_patches_history WHERE mid=?"))
            {
                // Checked only after the DELETE has been prepared, inside the same connection.
                if (!ServerUtils.tableExists(con, "sql_patches_history"))
                {
                    // create patches history table, nothing to delete
                    createSQLPatchesHistoryTable(con);
                    return;
                }
                ps.setString(1, hashid);
                ps.executeUpdate();
            }
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }

    }
}
