/*
 * Keeps the client's registry of billing servers as DBInfo objects keyed by server key, held by a
 * lazily created singleton that loads them on construction from the JSON servers config or, when
 * that config is empty, from ClientSetup properties. connect runs performConnect, which requests
 * the admin MenuAndToolBar document and applies its time zone, user id, window title, menu,
 * toolbar, parameter nodes and plugin list, then copies the server's parameters into ClientSetup.
 * Authorization flags, saved tabs, selected tab indexes and the update mark are kept in maps keyed
 * by server key, so a DBInfo's key must be set before any of these calls. flush writes server
 * lines and credentials to the user config, while saveServersConfig writes the JSON config through
 * BGClientRunnerUtil.
 */
package seltevo.billing.module.common;

import seltevo.billing.module.admin.DBInfo;
import seltevo.billing.module.admin.TransferManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JPanel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.runner.BGClientRunnerCipher;
import ru.seltevo.bgbilling.client.runner.BGClientRunnerUtil;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractTabbedPane;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.client.inpoint.OnStop;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Also acts as the comparator that getInfoLists uses to sort servers by title.
 */
public class DBInfoManager
    implements Comparator<DBInfo>
{
    /**
     * Read from the JSON "param" block and passed back unchanged by saveServersConfig.
     */
    private boolean anySSL = false;
    /**
     * Set by setActiveDBInfo; disconnect clears it only when the server being disconnected has the
     * same key.
     */
    private DBInfo active = null;
    /**
     * Updated whenever a non-null active server is set, and written out by both flush and
     * saveServersConfig.
     */
    private String defaultServerKey = null;
    /**
     * Holds one key at a time, so marking another server with setUpdate replaces the previous
     * mark.
     */
    private String updateServerKey = null;
    /**
     * Stays null until setMenuToolBarData has processed a server response.
     */
    private Set<String> serverPluginSet = null;
    /**
     * Values are always "true"; presence of a key is what marks the server as authorized.
     */
    private Map<String, String> authorizedKeys = new HashMap<String, String>();
    /**
     * Adding a server whose key is already present replaces the earlier entry.
     */
    private Map<String, DBInfo> globalServers = new HashMap<String, DBInfo>();
    private Map<String, List<JPanel>> tabs = new HashMap<String, List<JPanel>>();
    /**
     * May hold null for a key after removeTabs, which loadTabs treats as no saved selection.
     */
    private Map<String, Integer> selectedTabs = new HashMap<String, Integer>();

    private String serversListMode = "all";

    /**
     * Captured when the class loads, before any server response changes the JVM default, so it can
     * be restored for servers that send no time zone.
     */
    private static final TimeZone defaultTimeZone = TimeZone.getDefault();

    private static DBInfoManager manager = null;

    /**
     * The first call builds the instance, and building it parses the servers config, which can
     * show an error dialog.
     */
    public static DBInfoManager getManager()
    {
        if(manager == null)
            manager = new DBInfoManager();
        return manager;
    }

    private DBInfoManager()
    {
        parseServersConfig();
    }

    public DBInfo getInfo(String key)
    {
        return key != null ? globalServers.get(key) : null;
    }

    /**
     * Unlike removeServer, does not persist; a caller must save the config itself.
     */
    public void addServer(DBInfo info)
    {
        globalServers.put(info.getDbServerKey(), info);
    }

    public void removeServer(DBInfo info)
    {
        globalServers.remove(info.getDbServerKey());
        saveServersConfig();
    }

    /**
     * Builds a new list on each call, sorted by the compare method of this class.
     */
    public List<DBInfo> getInfoLists()
    {
        List<DBInfo> result = new ArrayList<DBInfo>();
        for(Map.Entry<String, DBInfo> entry : globalServers.entrySet())
        {
            result.add(entry.getValue());
        }
        Collections.sort(result, this);
        return result;
    }

    /**
     * Both the favorite and non-favorite lists keep the title order of getInfoLists.
     */
    public List<DBInfo> getInfoLists(boolean favorite)
    {
        List<DBInfo> allList = getInfoLists();
        List<DBInfo> result = new ArrayList<DBInfo>();
        if(favorite)
            result.addAll(allList.stream().filter((w)->w.isFavorite()).collect(Collectors.toList()));
        else
            result.addAll(allList.stream().filter((w)->!w.isFavorite()).collect(Collectors.toList()));
        return result;
    }

    /**
     * Установить активную базу данных
     */
    public void setActiveDBInfo(DBInfo dbInfo)
    {
        // Passing null clears the active server but leaves defaultServerKey as it was.
        this.active = dbInfo;
        if(dbInfo != null)
            this.defaultServerKey = dbInfo.getDbServerKey();
    }

    /**
     * Пометка сервера как авторизованого/атворизованные сервера получаем посл. {@link #getAuthList()}
     * @param info
     * @param flag
     */
    public void setAutorized(DBInfo info, boolean flag)
    {
        if(flag)
            authorizedKeys.put(info.getDbServerKey(), "true");
        else
            authorizedKeys.remove(info.getDbServerKey());
    }

    public boolean isAutorized(DBInfo info)
    {
        return authorizedKeys.get(info.getDbServerKey()) != null && authorizedKeys.get(info.getDbServerKey()).equals("true");

    }

    /**
     * Сохраняет параметры, модули и плагины базы в настройках клиента.
     * @param dbInfo
     */
    protected void saveParamsToSetup(DBInfo dbInfo)
    {
        // Removing every "dbinfo." key first keeps parameters from a previously connected server
        // from surviving into this one.
        ClientSetup clientSetup = ClientSetup.getInstance();
        clientSetup.removeAllWithPrefix("dbinfo.");
        clientSetup.putAll(dbInfo.getParamsMap());

        clientSetup.setModulesParametrs(dbInfo.getModulesParamsMap());
        clientSetup.setPluginsParametrs(dbInfo.getPluginsParamsMap());

    }

    /**
     * Hands the stored list to the tabbed pane as it is, which is null when saveTabs was never
     * called for this server; the selected index is restored only when one was saved.
     */
    public List<JPanel> loadTabs(DBInfo info)
    {
        List<JPanel> list = tabs.get(info.getDbServerKey());
        ContractTabbedPane pane = BGClientBase.getFrame().getTabbedPane();
        pane.setTabList(list);
        Integer index = selectedTabs.get(info.getDbServerKey());
        if(index != null)
            pane.setSelectedIndex(index);
        return list;
    }


    /**
     * Clears the stored list in place, so any holder of the same list reference also sees it
     * emptied.
     */
    public void removeTabs(DBInfo info)
    {
        List<JPanel> list = tabs.get(info.getDbServerKey());
        if(list != null)
            list.clear();
        selectedTabs.put(info.getDbServerKey(), null);
    }

    /**
     * Flags are reset before connecting, so a failed attempt or a thrown exception leaves the
     * server marked disconnected and not authorized.
     */
    public boolean connect(DBInfo dbInfo)
        throws Exception
    {
        setAutorized(dbInfo, false);
        dbInfo.setConnected(false);
        if(!performConnect(dbInfo))
            return false;
        dbInfo.setConnected(true);
        setAutorized(dbInfo, true);
        return true;
    }

    /**
     * Setup parameters are copied only after the menu request has succeeded.
     */
    protected boolean performConnect(DBInfo dbInfo)
        throws Exception
    {
        if(!setMenuToolBarData(dbInfo))
            return false;
        saveParamsToSetup(dbInfo);
        return true;
    }

    /**
     * Инициализация меню и тулбара
     */
    public boolean setMenuToolBarData(DBInfo dbInfo) throws Exception
    {
        // The proxy is applied before getMenu sends the request.
        dbInfo.setProxy();
        Document doc = getMenu(dbInfo);
        // getMenu returns null after it has already shown the error dialog.
        if(doc == null)
            return false;

        if(!ClientUtils.checkStatus(doc))
        {
            return false;
        }

        // The server's zone becomes the JVM default; a blank value restores the captured default,
        // so connecting to a server without a zone after one that sent a zone does not keep the
        // earlier zone.
        String timeZone = XMLUtils.selectText(doc, "//data/@timeZone");
        if(Utils.notBlankString(timeZone))
            TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
        else
            TimeZone.setDefault(defaultTimeZone);

        // Passes 0 as the fallback when the userId attribute is absent.
        ClientSetup.getInstance().setUserId(Utils.parseInt(XMLUtils.selectText(doc, "//data/@userId"), 0));

        // Shows "?" in the title when the server sends no client version.
        String serverVersionNumber = XMLUtils.selectText(doc, "//data/@clientversion", "?");
        BGClientBase.getFrame().setTitle("BGBillingClient (вер. " + serverVersionNumber + ")");

        dbInfo.setTimeZone(TimeZone.getDefault());
        dbInfo.setMenuBarNode(XMLUtils.selectNode(doc, "//menuBar") );
        dbInfo.setToolBarNode(XMLUtils.selectNode(doc, "//toolBar") );
        dbInfo.setParamsNode(XMLUtils.selectNode(doc, "//params") );
        dbInfo.setModulesNode(XMLUtils.selectNode(doc, "//moduleParams") );
        dbInfo.setPluginsNode(XMLUtils.selectNode(doc, "//pluginParams") );
        // Root-element attributes that are absent come back as empty strings under the DOM
        // standard.
        dbInfo.setFirmTitle(doc.getDocumentElement().getAttribute("firmTitle"));
        dbInfo.setServerVersion(doc.getDocumentElement().getAttribute("serverversion"));
        dbInfo.setUser(doc.getDocumentElement().getAttribute("user"));

        setPluginSet(doc);
        return true;
    }

    /**
     * OnStop plugins run whenever any server is active, even if the active one is not the server
     * being disconnected.
     */
    public void disconnect(DBInfo info)
    {
        if(getActiveDBInfo() != null)
        {
            for(OnStop p : BGPluginManagerClient.getManager().getInvokeables(OnStop.class, false))
                p.onStop();
        }
        info.setConnected(false);
        setAutorized(info, false);
        removeTabs(info);
        if(getActiveDBInfo() != null && getActiveDBInfo().getDbServerKey().equals(info.getDbServerKey()))
            setActiveDBInfo(null);
    }

    public DBInfo getActiveDBInfo()
    {
        return active;
    }

    public String getDefaultServerKey()
    {
        return defaultServerKey;
    }

    /**
     * Any transfer exception is shown to the user and turned into a null result.
     */
    protected Document getMenu(DBInfo dbInfo)
    {
        Request request = new Request();
        request.setModule("admin");
        request.setAction("MenuAndToolBar");

        Document doc = null;
        try
        {
            doc = TransferManager.getDocument(request, dbInfo);
        }
        catch (Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
        return doc;
    }



    /**
     * Copies the pane's current tabs into a fresh list for this server and records the selected
     * tab index alongside it.
     */
    public void saveTabs(DBInfo info)
    {
        List<JPanel> list = tabs.get(info.getDbServerKey());
        if(list != null)
            list.clear();
        list = new ArrayList<JPanel>();
        ContractTabbedPane pane = BGClientBase.getFrame().getTabbedPane();
        list.addAll(pane.getTabList());
        tabs.put(info.getDbServerKey(), list);
        selectedTabs.put(info.getDbServerKey(), pane.getSelectedIndex());
    }

    /**
     * Looks the key up in ClientSetup first, then in the JVM system property of the same name,
     * then falls back to the given default.
     */
    protected String getSetupValue(ClientSetup setup, String key, String defaultValue)
    {
        return setup.get(key,
            System.getProperty(key, defaultValue)
        );
    }

    /**
     * Order follows the hash map's key iteration; a key with no matching server in globalServers
     * adds a null entry.
     */
    public List<DBInfo> getAuthList()
    {
        List<DBInfo> result = new ArrayList<DBInfo>();

        for(String key : authorizedKeys.keySet())
        {
            result.add(getInfo(key));
        }
        return result;
    }

    /**
     * Reads db.server.0., db.server.1. and so on in sequence and uses the index as the server key;
     * login, password and favorite come only from ClientSetup, not system properties, and any
     * exception ends the scan with the servers collected so far.
     */
    protected List<DBInfo> parseDBInfo()
    {
        List<DBInfo> list = new ArrayList<DBInfo>();

        try
        {
            int i = 0;
            ClientSetup setup = ClientSetup.getInstance();
            while(true)
            {
                String prefix = "db.server." + i + ".";

                DBInfo info = new DBInfo();
                info.setLocalItem(false);
                info.setDbServerKey(String.valueOf(i));
                info.setDbServerTitle(getSetupValue(setup, prefix + "title", null));
                info.setDbServerURL(getSetupValue(setup, prefix + "url", null));
                info.setDbServerProxyHost(getSetupValue(setup, prefix + "proxy.host", ""));
                info.setDbServerProxyPort(getSetupValue(setup, prefix + "proxy.port", ""));
                info.setDbServerLogin(setup.get(prefix + "login", ""));
                info.setDbServerPassword(setup.get(prefix + "password", ""));
                info.setFavorite(Utils.parseBoolean(setup.get(prefix + "favorite", "")));


                // The scan stops at the first index lacking a title or URL, so with servers 0 and
                // 2 defined only server 0 is loaded.
                if(info.getDbServerTitle() == null || info.getDbServerURL() == null)
                    break;

                list.add(info);
                i++;
            }
        }
        catch(Exception e)
        {
        }
        return list;
    }

    protected void setPluginSet(Document doc)
        throws Exception
    {

        // A LinkedHashSet keeps the document order of plugin ids and drops duplicates; with no
        // pluginParams element the set is empty.
        Set<String> serverPlugins = new LinkedHashSet<String>();
        Element pluginList = XMLUtils.selectElement(doc, "//pluginParams");

        if(pluginList != null)
        {
            NodeList plugins = pluginList.getElementsByTagName("plugin");
            int size = plugins.getLength();
            for(int i = 0; i < size; i++)
            {
                Element pluginEl = (Element)plugins.item(i);
                serverPlugins.add(pluginEl.getAttribute("id"));
            }
        }
        setServerPluginSet(serverPlugins);
        BGPluginManagerClient.getManager().setPluginsOnServer(serverPlugins);
    }

    /**
     * For each server, old user-config entries under its key are removed before new ones are
     * written; remote servers get only credentials, and only when saving the account is enabled.
     */
    public void flush()
    {
        ClientSetup clientSetup = ClientSetup.getInstance();

        for(Map.Entry<String, DBInfo> entry : globalServers.entrySet())
        {
            DBInfo info = entry.getValue();

            clientSetup.removeAllWithPrefixFromUserConfig("db.server." + info.getDbServerKey());
            if(!info.isLocalItem() && info.isSaveAccount())
                writeAuth(info);
            else
            if(info.isLocalItem())
            {
                String key = "db.server." + info.getDbServerKey() + ".info";
                // Tab-separated title, URL, proxy host, proxy port and favorite, ending with a
                // tab; loadDBInfoFromProperties splits this line back in the same field order.
                String value = info.getDbServerTitle()+"\t"+info.getDbServerURL()+"\t"+info.getDbServerProxyHost()+ "\t" +
                    info.getDbServerProxyPort() + "\t" + info.isFavorite() + "\t";
                clientSetup.getUserConfig().set(key, value);
                // Credentials of a local server are written only when saving is enabled and a
                // login is present.
                if(info.isSaveAccount() && !Utils.isEmptyString(info.getDbServerLogin()))
                   writeAuth(info);
            }
        }

        // The default key is removed first and written back only when one is set, so a null key
        // leaves no entry.
        clientSetup.removeAllWithPrefixFromUserConfig("db.server.default.key");
        if(defaultServerKey != null)
            clientSetup.getUserConfig().set("db.server.default.key", defaultServerKey);
        if(active != null && Utils.notBlankString(active.getDbServerEmail()))
            clientSetup.set("user.email", active.getDbServerEmail());
        clientSetup.saveUserConfig();
    }

    public void writeAuth(DBInfo info)
    {
        // Tab-separated login, password, email and favorite; the load side reads login and
        // password from fields 0 and 1 and the favorite from field 3.
        String auth =  info.getDbServerLogin() + "\t" + info.getDbServerPassword() + "\t" + info.getDbServerEmail() +
            "\t" + info.isFavorite() + "\t";
        String sauth = BGClientRunnerCipher.cipher(auth, false);
        // When the cipher returns a value it is stored under ".sauth", otherwise the plain line is
        // stored under ".auth".
        String key = "db.server." + info.getDbServerKey() + ( sauth != null ? ".sauth" : ".auth");
        ClientSetup.getInstance().getUserConfig().set(key, sauth != null ? sauth : auth);
    }

    protected void saveServersConfig()
    {
        BGClientRunnerUtil.saveServersConfig(getInfoLists(), getDefaultServerKey(), getServersListMode(), isAnySSL());
    }

    public void setServersListMode(String serversListMode)
    {
        this.serversListMode = serversListMode;
    }

    /**
     * A null mode is reported as "all".
     */
    public String getServersListMode()
    {
        return serversListMode != null ? serversListMode : "all";
    }

    private String getJSONObjectValue(JSONObject jsonObject, String key, String defaultValue)
    {
        // The has check is needed because JSONObject.getString throws on a missing key; a null
        // object yields the default.
        return jsonObject != null && jsonObject.has(key) ? jsonObject.getString(key) : defaultValue;
    }

    /**
     * Loads the numbered servers first, then merges entries from the "db.server." sub-map whose
     * keys end in ".info" or ".title", then applies encrypted credentials in a second pass.
     */
    private void loadDBInfoFromProperties()
    {
        List<DBInfo> serverList = parseDBInfo();

        for(DBInfo info : serverList)
        {
            globalServers.put(info.getDbServerKey(), info);
        }

        ClientSetup clientSetup = ClientSetup.getInstance();

        defaultServerKey = clientSetup.getUserConfig().get("db.server.default.key");

        Set<String> serversKeys = new HashSet<String>();

        // парсим конфигурационные файлы
        {
            ParameterMap serversMap = clientSetup.sub("db.server.");

            // Matches keys such as "3.info" or "main.title", capturing "3" or "main"; keys like
            // "3.auth" are not matched and add no server.
            Pattern pattern = Pattern.compile("^([\\d\\w]+)\\.(info|title)$");

            for(Map.Entry<String, String> entry : serversMap.entrySet())
            {
                Matcher m = pattern.matcher(entry.getKey());

                if(m.find())
                {
                    serversKeys.add(m.group(1));
                }
            }

            for(String key : serversKeys)
            {
                String value = serversMap.get(key + ".info");
                String auth = serversMap.get(key + ".auth");
                String sauth = serversMap.get(key + ".sauth");

                // An encrypted ".sauth" value takes precedence over a plain ".auth" value.
                if(sauth != null)
                    auth = BGClientRunnerCipher.cipher(sauth, true);

                DBInfo info = globalServers.get(key);

                // Servers found only in these keys, not in the numbered list, are created as local
                // items.
                if(info == null)
                {
                    info = new DBInfo();
                    info.setLocalItem(true);
                    globalServers.put(key, info);
                }

                if(value != null)
                {
                    // split without a limit drops trailing empty fields, so "T\tU\t\t\t" yields
                    // two values and proxy and port stay empty, while "T\tU\t\t\ttrue\t" yields
                    // five and the favorite is read from the fifth.
                    String[] values = value.split("\t");
                    int idx = 0;

                    String title = values[idx++];
                    String url = values[idx++];
                    String proxy = "";
                    String port = "";
                    boolean favorite = false;

                    if(idx < values.length)
                        proxy = values[idx++];
                    if(idx < values.length)
                        port = values[idx++];
                    if(idx < values.length)
                        favorite = Utils.parseBoolean(values[idx++]);
                    else
                    {
                        // Lines without a favorite field fall back to a separate
                        // "server.db.<key>.Favorit" user-config entry.
                        String favKey = "server.db." + info.getDbServerKey() + ".Favorit";
                        favorite = Utils.parseBoolean(clientSetup.getUserConfig().get(favKey));
                    }

                    info.setDbServerKey(key);
                    info.setDbServerTitle(title);
                    info.setDbServerURL(url);
                    info.setDbServerProxyHost(proxy);
                    info.setDbServerProxyPort(port);
                    info.setFavorite(favorite);
                }
                if(auth != null)
                {
                    // The -1 limit keeps empty fields, so "user\t\tmail\ttrue\t" gives an empty
                    // password at index 1 rather than shifting later fields.
                    String[] values = auth.split("\t", -1);
                    int idx = 0;

                    String login = values[idx++];
                    String password = values[idx++];

                    info.setDbServerLogin(login);
                    info.setDbServerPassword(password);
                }

                // Any server with a non-empty login is marked to save its account.
                if(!Utils.isEmptyString(info.getDbServerLogin()))
                    info.setSaveAccount(true);
            }

            // Captures the part before ".sauth" only when it contains no dot, so "2.sauth" maps to
            // server "2".
            pattern = Pattern.compile("^([^\\.]+)\\.sauth$");

            // зашифрованные данные авторизации для уже известных серверов
            for(Map.Entry<String, String> entry : serversMap.entrySet())
            {
                String key = entry.getKey();
                if(key.endsWith(".sauth"))
                {
                    String sauth = serversMap.get(key);
                    if(sauth != null)
                    {
                        String serverKey = null;

                        Matcher m = pattern.matcher(key);

                        if(m.find())
                            serverKey = m.group(1);

                        DBInfo info = globalServers.get(serverKey);
                        if(info != null)
                        {
                            String auth = BGClientRunnerCipher.cipher(sauth, true);
                            if(auth != null)
                            {
                                String[] values = auth.split("\t");

                                int idx = 0;
                                String login = values[idx++];
                                String password = values[idx++];
                                boolean favorite = false;
                                // With "u\tp\te\ttrue\t" the split gives four values; idx is 2
                                // after the password, and ++idx skips the email to read "true" at
                                // index 3.
                                if(values.length > 3)
                                    favorite = Utils.parseBoolean(values[++idx]);
                                else
                                {
                                    String favKey = "server.db." + info.getDbServerKey() + ".Favorit";
                                    favorite = Utils.parseBoolean(clientSetup.getUserConfig().get(favKey));
                                }

                                info.setDbServerLogin(login);
                                info.setDbServerPassword(password);
                                info.setFavorite(favorite);

                                if(!Utils.isEmptyString(info.getDbServerLogin()))
                                    info.setSaveAccount(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * A non-empty JSON config is used on its own; the properties are read only when the config
     * string is empty, and any exception is shown in a dialog, leaving whatever was loaded before
     * the failure.
     */
    protected void parseServersConfig()
    {
        try
        {

            String serversConfig = BGClientRunnerUtil.loadServersConfig();

            if(serversConfig.length() > 0)
            {
                JSONObject serversJsonObject = new JSONObject(serversConfig.toString());

                if(serversJsonObject.has("param"))
                {
                    JSONObject serversParamJSONObject = serversJsonObject.getJSONObject("param");
                    // Each missing parameter keeps the field's current value as its default.
                    defaultServerKey = getJSONObjectValue(serversParamJSONObject, "defaultServerKey", defaultServerKey);
                    serversListMode = getJSONObjectValue(serversParamJSONObject, "serversListMode", serversListMode);
                    // Boolean.valueOf gives true only for "true" in any letter case.
                    anySSL = Boolean.valueOf(getJSONObjectValue(serversParamJSONObject, "anySSL", String.valueOf(anySSL)));

                }
                if(serversJsonObject.has("servers"))
                {
                    JSONArray serversJSONArray = serversJsonObject.getJSONArray("servers");

                    // A "servers" array replaces the whole registry, and every server loaded from
                    // it is marked local.
                    globalServers.clear();

                    for(int index = 0; index < serversJSONArray.length(); index++)
                    {
                        JSONObject dbInfoJSONObject = serversJSONArray.getJSONObject(index);
                        DBInfo dbInfo = DBInfo.parseDBInfoFromJson(dbInfoJSONObject);
                        dbInfo.setLocalItem(true);
                        globalServers.put(dbInfo.getDbServerKey(), dbInfo);
                    }
                }
            }
            // Пытаемся загрузить информацию из properties
            else
            {
                loadDBInfoFromProperties();
            }
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    public String getUpdateServerKey()
    {
        return updateServerKey;
    }

    public void clearUpdateKey()
    {
        updateServerKey = null;
    }

    /**
     * False when no server is marked for update.
     */
    public boolean isUpdate(DBInfo dbInfo)
    {
        return updateServerKey != null && updateServerKey.equals(dbInfo.getDbServerKey());
    }

    public void setUpdate(DBInfo dbInfo)
    {
        updateServerKey = dbInfo.getDbServerKey();
    }

    public Set<String> getServerPluginSet()
    {
        return serverPluginSet;
    }

    public void setServerPluginSet(Set<String> serverPluginList)
    {
        serverPluginSet = serverPluginList;
    }

    public boolean isAnySSL()
    {
        return anySSL;
    }

    public void setAnySSL(boolean anySSL)
    {
        this.anySSL = anySSL;
    }

    @Override
    public int compare(DBInfo dbInfo1, DBInfo dbInfo2)
    {
        int result = -1;
        // Titles compare lexicographically; when only the second title is set the result is 1, so
        // titled servers sort before untitled ones.
        if(dbInfo1.getDbServerTitle() != null && dbInfo2.getDbServerTitle() != null)
            result = dbInfo1.getDbServerTitle().compareTo(dbInfo2.getDbServerTitle());
        else
        if(dbInfo2.getDbServerTitle() != null)
            result = 1;
        return result;
    }
}
