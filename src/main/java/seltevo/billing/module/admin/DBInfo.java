/*
 * Describes one billing server connection on the client. It holds the inherited key, title, URL,
 * proxy and credentials, plus an email, flags, server details and DOM nodes (menu bar, tool bar,
 * params, modules, plugins) received from the server. getTransferData builds the transport from
 * the URL and credentials on first use, and setConnected rebuilds or drops it. The parameter nodes
 * are turned into fresh maps on every call. parseDBInfoFromJson builds an instance from a JSON
 * entry.
 */
package seltevo.billing.module.admin;

import seltevo.billing.module.common.TransferData;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.runner.BGClientRunnerCipher;
import ru.seltevo.bgbilling.client.runner.BGClientRunnerDbInfo;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.GuiTitlable;

public class DBInfo extends BGClientRunnerDbInfo implements GuiTitlable {
	private String dbServerEmail = null;
	
	/**
	 * Null until getTransferData or setConnected(true) is called; setConnected(false) sets it back
	 * to null.
	 */
	private TransferData transferData = null;
	private Node menuBarNode = null;
	private Node toolBarNode = null;
	private Node paramsNode = null;
	private Node modulesNode = null;
	private Node pluginsNode = null;
	
	private TimeZone timeZone = null;
	
	private boolean localItem = false;
	private boolean saveAccount = false;
	
	private String firmTitle;
	private String serverVersion;
	private String user;
	
	public DBInfo() {
		super();
	}

	/**
	 * Copies the connection fields and flags. timeZone, firmTitle, serverVersion and user start as
	 * null in the copy.
	 */
	public DBInfo(DBInfo dbInfo) {
		super();
		
		this.setDbServerKey(dbInfo.getDbServerKey());
		this.setDbServerTitle(dbInfo.getDbServerTitle());
		this.setDbServerURL(dbInfo.getDbServerURL());
		this.setDbServerProxyHost(dbInfo.getDbServerProxyHost());
		this.setDbServerProxyPort(dbInfo.getDbServerProxyPort());
		this.setDbServerLogin(dbInfo.getDbServerLogin());
		this.setDbServerPassword(dbInfo.getDbServerPassword());
		
		this.dbServerEmail = dbInfo.dbServerEmail;
		
		// Both instances reference the same TransferData object and nodes until either calls
		// setConnected.
		this.transferData = dbInfo.transferData;
		this.menuBarNode = dbInfo.menuBarNode;
		this.toolBarNode = dbInfo.toolBarNode;
		this.paramsNode = dbInfo.paramsNode;
		this.modulesNode = dbInfo.modulesNode;
		this.pluginsNode = dbInfo.pluginsNode;
		
		this.setLocalItem(dbInfo.isLocalItem());
		this.saveAccount = dbInfo.saveAccount;
		
		this.setFavorite(dbInfo.isFavorite());
	}

	public TransferData getTransferData() {
		if (transferData == null) {
			createTransferData();
		}
		return transferData;
	}
	public void setConnected(boolean connected){
		if(connected){
			// true always builds a new TransferData, replacing any earlier one.
			createTransferData();
		} else {
			transferData = null;
		}
	}
	
	private void createTransferData() {
		try {
			// If URI.create or the constructor throws, the exception is swallowed and the field
			// keeps its previous value (null on first use), so getTransferData can return null.
			transferData = new TransferData(URI.create(getDbServerURL()).toURL());
			transferData.setUser(getDbServerLogin(), getDbServerPassword());
		} catch (Exception e) {
		}
    }
	
	public void setMenuBarNode(Node node) {
		this.menuBarNode = node;
	}
	
	public Node getMenuBarNode() {
		return this.menuBarNode;
	}
	
	public void setToolBarNode(Node node) {
		this.toolBarNode = node;
	}
	
	public Node getToolBarNode() {
		return this.toolBarNode;
	}
	
	public void setParamsNode(Node paramsNode) {
		this.paramsNode = paramsNode;
	}
	
	public String getDbServerEmail() {
		return dbServerEmail;
	}

	public void setDbServerEmail(String dbServerEmail) {
		this.dbServerEmail = dbServerEmail;
	}

	//это параметры того что подключено к БД
	public Map<String, String> getParamsMap() {
		final Map<String, String> map = new HashMap<String, String>();
		final Element paramElement = (Element) paramsNode;
		// getElementsByTagName searches all descendants. For example, <param key="x" value="1"/>
		// becomes "dbinfo.x" → "1", and with duplicate keys the last one wins.
		if (paramsNode != null && paramsNode.hasChildNodes()) {
			NodeList list = paramElement.getElementsByTagName("param");
			for (int index = 0; index < list.getLength(); index++) {
				final Element element = (Element) list.item(index);
				map.put("dbinfo." + element.getAttribute("key"), element.getAttribute("value"));
			}
		}
		return map;		
	}
	
	//это параметры модулей который подключены к базе (системные)
	public Map<String, Preferences> getModulesParamsMap() {
		return getModulesParamsMap(true);
	}
	
	//это параметры плагинов, (не системные)
	public Map<String, Preferences> getPluginsParamsMap() {
		return getModulesParamsMap(false);
	}
	
	private Map<String, Preferences> getModulesParamsMap(boolean isModule) {
		// One routine serves both modules and plugins; only the source node and the element name
		// differ.
		final Node node = isModule ? modulesNode : pluginsNode;
		String elementsByTagName = isModule ? "module" : "plugin"; 
		final Map<String, Preferences> resultMap = new HashMap<String, Preferences>();
		final Element modulesElement = (Element) node;
		if (node != null && node.hasChildNodes()) {
			NodeList list = modulesElement.getElementsByTagName(elementsByTagName);
			for (int index = 0; index < list.getLength(); index++) {
				final NodeList listParam = ((Element) list.item(index)).getElementsByTagName("param");
				final Map<String, String> paramsMap = new HashMap<String, String>();
				for (int paramIndex = 0; paramIndex < listParam.getLength(); paramIndex++) {
					final Element element = (Element) listParam.item(paramIndex);
					paramsMap.put(element.getAttribute("key"), element.getAttribute("value"));
				}
				// Keyed by the id attribute. For example, <module id="5"><param key="a"
				// value="b"/></module> gives "5" → {a=b}, and a repeated id replaces the earlier
				// entry.
				resultMap.put(((Element)list.item(index)).getAttribute("id"), new Preferences(paramsMap));
			}
		}			
		return resultMap;		
	}
	
	@Override
	public boolean isSaveAccount() {
		return saveAccount;
	}

	@Override
	public void setSaveAccount(boolean saveAccount) {
		this.saveAccount = saveAccount;
	}
		
	public boolean isLocalItem() {
		return localItem;
	}

	public void setLocalItem(boolean localItem) {
		this.localItem = localItem;
	}

	public String getFirmTitle() {
		return firmTitle;
	}

	public void setFirmTitle(String firmTitle) {
		this.firmTitle = firmTitle;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone( TimeZone timeZone )
    {
        this.timeZone = timeZone;
    }

    public void setModulesNode(Node modulesNode) {
		this.modulesNode = modulesNode;
	}

	public void setPluginsNode(Node pluginsNode) {
		this.pluginsNode = pluginsNode;
	}

	public static DBInfo parseDBInfoFromJson( JSONObject dbInfoJSONObject ) {
		DBInfo dbInfo = null;
		if ( dbInfoJSONObject != null ) {
			dbInfo = new DBInfo();
			dbInfo.setDbServerKey( dbInfoJSONObject.optString( "key", "" ) );
			dbInfo.setDbServerTitle( dbInfoJSONObject.optString( "title", "" ) );
			dbInfo.setDbServerURL( dbInfoJSONObject.optString( "url", "" ) );
			dbInfo.setDbServerProxyHost( dbInfoJSONObject.optString( "proxyHost", "" ) );
			dbInfo.setDbServerProxyPort( dbInfoJSONObject.optString( "proxyPort", "" ) );
			dbInfo.setDbServerJavaHome(dbInfoJSONObject.optString("javaHome", ""));
			// Boolean.valueOf yields true only for "true" in any letter case; any other text gives
			// false.
			dbInfo.setSaveAccount(Boolean.valueOf(dbInfoJSONObject.optString("safe", "false")));

			// auth is optional; without it, login and password stay unset.
			String auth = dbInfoJSONObject.optString( "auth", null );
			if ( auth != null ) {
				// The cipher result is split on a tab with limit -1, so an empty password after
				// the tab is kept; text without a tab leaves index 1 out of range.
				final String[] loginPassword = BGClientRunnerCipher.cipher( auth, true ).split( "\t", -1 );
				dbInfo.setDbServerLogin( loginPassword[0] );
				dbInfo.setDbServerPassword( loginPassword[1] );
			}
		}
		return dbInfo;
	}

	@Override
	public String getGuiTitle() {
		return getDbServerTitle();
	}
}
