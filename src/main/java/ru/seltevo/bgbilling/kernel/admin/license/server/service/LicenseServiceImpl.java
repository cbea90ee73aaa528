/*
 * Manages license data for a web service endpoint. One license lives in a properties file on disk,
 * and others come from a local database table and from a list fetched from a remote source. init
 * hashes the file with SHA-256 and uses that hash to find and activate the matching stored or
 * remote entry, and licenseDataList merges local and remote entries around the file license.
 * Loading by id fetches JSON text remotely and stores it locally; activation writes its encrypted
 * payload over the file, reloads file caches and reinitialises Temp. aboutGet builds a JSON report
 * of modules, server and databases, tracking the newest build time to warn when the server started
 * before it.
 */
package ru.seltevo.bgbilling.kernel.admin.license.server.service;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.Server;
import seltevo.billing.server.util.FileUtils;

import jakarta.jws.WebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseDataDTO;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseItemData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.Storage;
import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.bgbilling.kernel.admin.license.server.bean.LicenseLocalDao;
import ru.seltevo.bgbilling.kernel.admin.license.server.bean.LicenseRemoteDao;
import ru.seltevo.bgbilling.kernel.admin.license.server.bean.Temp;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService")
public class LicenseServiceImpl extends AbstractService implements LicenseService {
    /**
     * Relative path, so it resolves against the process working directory; init reads it and
     * licenseDataActivate overwrites it.
     */
    private static final String FILE_LICENSE = "data" + File.separatorChar + "lic.properties";

    /**
     * Static and shared by all instances: init replaces it, and licenseDataActivate and init flip
     * the active flags of its items in memory only.
     */
    private static List<LicenseData> remoteList = new ArrayList<>();
    /**
     * Describes the license currently in the file; null until init runs, replaced by the activated
     * record after licenseDataActivate.
     */
    private static LicenseData fileLicenseData = null;
    /**
     * Newest build time seen by checkLastBuildTime; it is an instance field that is never reset,
     * so it keeps growing across aboutGet calls.
     */
    private Date maximumBuildTime = null;

    @Override
    public void init() throws Exception {
        LicenseRemoteDao licenseRemoteDao = new LicenseRemoteDao();
        boolean setActive = false;
        
        File file = new File(FILE_LICENSE);
        // The whole file is buffered into memory; a missing file makes the FileInputStream
        // constructor throw, so init fails.
        FileInputStream fileInputStream = new FileInputStream(file);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int bytesRead = 0;
        while ((bytesRead = fileInputStream.read(buf)) > -1) {
            byteArrayOutputStream.write(buf, 0, bytesRead);
        }
        fileInputStream.close();
        
        // The hash covers the raw file bytes and is the identity used to match stored and remote
        // records.
        String hash = Utils.bytesToHexString(Utils.getDigestBytes(byteArrayOutputStream.toByteArray(), "SHA-256"));
        // Count is the number of newline-separated lines minus two, decoded with the platform
        // charset; a file of five lines gives 3, and split drops trailing empty strings first.
        fileLicenseData = LicenseData.builder()
                .setActive(true)
                .setCreateDate(new Date(file.lastModified()))
                .setCount(new String(byteArrayOutputStream.toByteArray()).split("\n").length - 2)
                .setStorage(Storage.FILE)
                .setHash(hash)
                .build();
        
        LicenseLocalDao licenseLocalDao = new LicenseLocalDao(getConnection());
        // Only the first local record whose hash equals the file hash is used; activating it calls
        // licenseDataActivate, which rewrites the file with that record's encrypted data.
        for (LicenseData licenseData : licenseLocalDao.getLicenseDataList()) {
            if (!licenseData.getHash().equals(hash)) {
                continue;
            }
            
            if (!licenseData.isActive()) {
                licenseDataActivate(licenseData.getId());
            }
            
            // Set whether or not activation was needed, so a local match suppresses the remote
            // flagging below.
            setActive = true;
            break;
        }

        // The remote list is fetched after the local pass and replaces the static list wholesale.
        remoteList = licenseRemoteDao.list();

        // Only when no local record matched are remote entries with the file hash flagged active;
        // nothing is persisted.
        if (!setActive) {
            remoteList.stream().filter(item -> item.getHash().equals(hash)).forEach(item -> item.setActive(true));
        }
    }

    @Override
    public List<LicenseDataDTO> licenseDataList() throws Exception {
        List<LicenseDataDTO> list = new ArrayList<>();
        boolean activeFound = false;
        
        LicenseLocalDao licenseLocalDao = new LicenseLocalDao(getConnection());
        // Local records come first so they take precedence over remote ones with the same id.
        list.addAll(licenseLocalDao.getLicenseDataList().stream().map(LicenseData::toLicenseDataDTO).toList());
        
        List<LicenseData> rList = remoteList;
        List<LicenseDataDTO> added = new ArrayList<>();
        for (LicenseData licenseData : rList) {
            // A remote entry is skipped when any local entry already has its id, so the local copy
            // wins; the check rescans the list for each remote entry.
            if (!list.stream().anyMatch(item -> item.getId() == licenseData.getId())) {
                added.add(licenseData.toLicenseDataDTO());
            }
        }
        list.addAll(added);
        // Sorted descending by the DTO's own ordering before the file license is considered.
        Collections.sort(list, Collections.reverseOrder());

        if (fileLicenseData != null) {
            // The first entry whose hash equals the file hash counts as the file license;
            // activating it rewrites the file, but the DTO in this list keeps its old flag.
            for (LicenseDataDTO licenseData : list) {
                if (!fileLicenseData.getHash().equals(licenseData.getHash())) {
                    continue;
                }
                
                if (!licenseData.isActive()) {
                    licenseDataActivate(licenseData.getId());
                }
                
                activeFound = true;
                break;
            }
            
            // With no matching entry the file license is inserted at index 0, so it is listed
            // first.
            if (!activeFound) {
                list.add(0, fileLicenseData.toLicenseDataDTO());
            }
        } else {
            System.out.println("fileLicenseData = " + fileLicenseData);

            return list;
        }
        
        return list;
    }

    @Override
    public LicenseData licenseDataGet(int licenseId) throws Exception {
        // Local storage is tried first; on a miss the remote load also saves the record locally.
        LicenseData licenseData = new LicenseLocalDao(getConnection()).getLicenseData(licenseId);
        
        if (licenseData == null) {
            licenseData = licenseDataLoad(licenseId);
        }

        return licenseData;
    }

    @Override
    public LicenseData licenseDataLoad(int licenseId) throws Exception {
        LicenseData licenseData = null;
        String licenseText = null;
        
        LicenseRemoteDao licenseRemoteDao = new LicenseRemoteDao();
        licenseText = licenseRemoteDao.getLicenseText(licenseId);

        // The text must start with "{"; null or anything else falls through to the exception,
        // which quotes the received text, printing "null" when there was none.
        if (licenseText != null && licenseText.startsWith("{")) {
            JSONObject licenseJson = new JSONObject(licenseText);
            // Without a "license" key nothing is stored and null is returned.
            if (licenseJson.has("license")) {
                JSONArray licenseItems = licenseJson.getJSONArray("license");
                // The "encrypt" field is Base64-decoded to a UTF-8 string, and the stored hash is
                // computed over that string.
                String encryptData = new String(Base64.getDecoder().decode(licenseJson.getString("encrypt").getBytes("UTF-8")), "UTF-8");
                licenseData = LicenseData.builder()
                    .setId(licenseId)
                    .setActive(false)
                    .setCreateDate(new Date(licenseJson.optLong("date")))
                    .setCount(licenseItems.length())
                    .setPlainData(licenseItems.toString())
                    .setEncryptData(encryptData)
                    .setStorage(Storage.DATABASE)
                    .setHash(Utils.getDigest(encryptData, "UTF-8", "SHA-256"))
                    .build();
                 // Persisted as inactive, so a later licenseDataGet for this id is served locally.
                 new LicenseLocalDao(getConnection()).update(licenseData);
            }
            return licenseData;
        }

        throw new BGMessageException("Сбой при загрузке данных лицензии, получено:\n\n" + licenseText);
    }

    @Override
    public void licenseDataDelete(int licenseId) throws Exception {
        // Only the local record is removed; the remote list, the file and fileLicenseData stay as
        // they are.
        new LicenseLocalDao(getConnection()).deleteLicenseData(licenseId);
    }

    @Override
    public void licenseDataActivate(int licenseId) throws Exception {
        // This may fetch and store the license remotely if it is not in the local table.
        LicenseData licenseData = licenseDataGet(licenseId);

        // A null result, from remote JSON without a "license" key, makes activation a no-op.
        if (licenseData != null) {
            LicenseLocalDao licenseLocalDao = new LicenseLocalDao(getConnection());

            licenseLocalDao.activateLicenseData(licenseId);
            List<LicenseData> rList = remoteList;
            // Every remote entry is marked inactive in memory, since the file will now hold this
            // record.
            rList.stream().forEach(item -> item.setActive(false));

            // The file is overwritten with the encrypted payload encoded as Cp1251, and
            // try-with-resources closes it before the reload below reads it.
            try (FileOutputStream fileOutputStream = new FileOutputStream(FILE_LICENSE)) {
                fileOutputStream.write(licenseData.getEncryptData().getBytes("Cp1251"));
                fileOutputStream.flush();
            }
            // Order matters: file written, file caches reloaded, then Temp reinitialised, so each
            // step sees the new content.
            FileUtils.getInstance().reload();

            Temp.getTemp().init();

            licenseData.setActive(true);
            licenseData.setStorage(Storage.FILE);
            // The file license becomes this record, switched to FILE storage and keeping the hash
            // computed at load time.
            fileLicenseData = licenseData;
        }
    }

    @Override
    public List<LicenseItemData> currentLicenseList() throws Exception {
        List<LicenseItemData> list = new ArrayList<>();
        Temp temp = Temp.getTemp();

        // One item per name in Temp; count reads "current:max", so 12 used of 50 gives "12:50",
        // and the date is formatted dd.MM.yyyy.
        for (String name : temp.getMName()) {
            list.add(LicenseItemData.builder()
                .setTitle(name)
                .setCount(
                    temp.getMCurrContract(name)
                    + ":"
                    + temp.getMMaxContract(name)
                )
                .setDate(
                    temp.getMDateAvail(name)
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                )
                .build()
            );
        }

        return list;
    }

    @Override
    public String aboutGet() throws Exception {
        JSONObject client = new JSONObject();

        JSONObject server = new JSONObject();
        JSONArray modules = new JSONArray();
        // Modules and plugins in alphabetical order; each one's build time also feeds
        // checkLastBuildTime.
        String query = "SELECT name FROM installed_modules WHERE type IN ('module', 'plugin') ORDER BY name";
        try (Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery(query)) {
            while(rs.next()) {
                String name = rs.getString(1);
                VersionInfo moduleVersionInfo = VersionInfo.getVersionInfo(name);

                JSONObject module = new JSONObject();
                module.put("name", name);
                module.put("version", moduleVersionInfo.getVersion());
                module.put("build.time", moduleVersionInfo.getBuildTime());
                module.put("build.number", moduleVersionInfo.getBuildNumber());
                module.put("versionstring", moduleVersionInfo.getVersionString());

                checkLastBuildTime(moduleVersionInfo.getBuildTime());

                modules.put(module);
            }
        }
        
        // The boolean selects the short and the full OS and Java description.
        server.put("server", Utils.getOsJavaVersion(false));
        server.put("serverfull", Utils.getOsJavaVersion(true));

        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm z Z");
        server.put("servertime", df.format(new Date()) + " (" + TimeZone.getDefault().getID() + ")");

        server.put("memory", Utils.memoryStatusShort());

        server.put("serverlocale", Locale.getDefault().toString());
        server.put("servercharset", Charset.defaultCharset().toString());

        server.put("serverdbtime", getDbInfos());

        server.put("serverdbcharset", getDbCharsets());

        server.put("uptimestatus", ServerUtils.uptimeStatus(Server.START_TIME).replace('\t', ' '));
        // checkJava reports problems as a multi-line BGException; each line is appended to the
        // "server" value as a warning instead of failing the call.
        try {
            Utils.checkJava();
        } catch (BGException e) {
            for (String line : Utils.toList(e.getMessage(), "\n")) {
                server.put("server", server.getString("server") + "\n    ВНИМАНИЕ: " + line);
            }
        }

        VersionInfo versionInfo = VersionInfo.getVersionInfo("kernel");
        server.put("version", versionInfo.getVersion());
        server.put("build.time", versionInfo.getBuildTime());
        server.put("build.number", versionInfo.getBuildNumber());
        server.put("versionstring", versionInfo.getVersionString());
        
        checkLastBuildTime(versionInfo.getBuildTime());

        // The client block reads the same "kernel" version info as the server block, so both carry
        // the same values.
        VersionInfo clientVersionInfo = VersionInfo.getVersionInfo("kernel");

        if (clientVersionInfo != null) {
            client.put("version", clientVersionInfo.getVersion());
            client.put("build.time", clientVersionInfo.getBuildTime());
            client.put("build.number", clientVersionInfo.getBuildNumber());
            client.put("versionstring", clientVersionInfo.getVersionString());
            checkLastBuildTime(clientVersionInfo.getBuildTime());
        }
        // When the newest build time seen exceeds the server start time, a restart warning is
        // added.
        if (maximumBuildTime != null && maximumBuildTime.after(Server.START_TIME)) {
            server.put("uptimestatus_warning", "Кажется, сервер не перезагружался после обновления");
        }
        
        // The result has three top-level keys: modules, server and client.
        return new JSONObject().put("modules", modules).put("server", server).put("client", client).toString();
    }

    /**
     * Queries the master, then every slave and trash database, closing each pooled connection
     * after use.
     */
    private String getDbInfos() throws Exception {
        StringBuilder sb = new StringBuilder();
        Set<String> allvalues = new HashSet<>();
        String dbNow = getDbNow(getConnection());
        sb.append("master: ").append(dbNow);
        allvalues.add(dbNow);

        for (String id : getSetup().getSlaveBaseId()) {
            try (Connection baseCon = getSetup().getSlaveConnectionFromPool(id)) {
                dbNow = getDbNow(baseCon);
                sb.append(", ").append("slave@" + id + ": ").append(dbNow);
                allvalues.add(dbNow);
            }
        }

        for (String id : getSetup().getTrashBaseId()) {
            try (Connection baseCon = getSetup().getTrashConnectionFromPool(id)) {
                dbNow = getDbNow(baseCon);
                sb.append(", ").append("trash@" + id + ": ").append(dbNow);
                allvalues.add(dbNow);
            }
        }
        // Any difference between strings gives a set size above one; master and slave clocks a
        // minute apart, or one error text, trigger the warning.
        if (allvalues.size() != 1) {
            sb.append("\n    ВНИМАНИЕ: в некоторых БД поплыло время");
        }
        return sb.toString();        
    }

    /**
     * Reads the database clock to the minute plus its time zone, using the system zone when the
     * session zone is SYSTEM; any exception's text is returned in place of the time.
     */
    private static String getDbNow(Connection con) {
        String serverdbtime = "?";
        String query = "SELECT DATE_FORMAT(NOW(),'%d.%m.%Y %H:%i'), IF(@@session.time_zone = 'SYSTEM', @@system_time_zone, @@session.time_zone)";
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
            if (rs.next())
                serverdbtime = rs.getString(1) + " " + rs.getString(2);
        } catch (Exception ex) {
            serverdbtime = ex.toString();
        }
        return serverdbtime;
    }

    private String getDbCharsets() throws Exception {
        String serverdbcharsets = "?";
        // Compares connection and database character sets and collations; "?" remains when no row
        // comes back.
        String query = "SELECT @@character_set_connection, @@collation_connection, @@character_set_database, @@collation_database";
        try (Statement st = getConnection().createStatement();
                ResultSet rs = st.executeQuery(query);) {
            if (rs.next()) {
                String character_set_connection = rs.getString(1);
                String collation_connection = rs.getString(2);
                String character_set_database = rs.getString(3);
                String collation_database = rs.getString(4);
                serverdbcharsets = "connection: " + character_set_connection + "(" + collation_connection + "), "
                    + "database: " + character_set_database + "(" + collation_database + ")";
                // A warning is appended when either the charset pair or the collation pair
                // differs.
                if (!character_set_connection.equals(character_set_database) || !collation_connection.equals(collation_database)) {
                    serverdbcharsets += "\n    ВНИМАНИЕ: кодировки в коннекшене к БД не соответствуют кодировкам БД";
                }
            }
        }
        return serverdbcharsets;
    }

    /**
     * Build times are parsed in the Asia/Yekaterinburg zone with pattern dd.MM.yyyy HH:mm:ss; a
     * null result is ignored, and only a strictly later date replaces the stored maximum.
     */
    private void checkLastBuildTime(String buildTime) {
        Date date = TimeUtils.parseDate(buildTime, "dd.MM.yyyy HH:mm:ss", TimeZone.getTimeZone("Asia/Yekaterinburg"));
        if (date != null && (maximumBuildTime == null || date.after(maximumBuildTime))) {
            maximumBuildTime = date;
        }
    }
}
