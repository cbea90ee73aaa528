package ru.seltevo.bgbilling.client.runner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.client.runner.json.JSONArray;
import ru.seltevo.bgbilling.client.runner.json.JSONObject;

/**
 * Список серверов runner: загрузка из servers.json (или из конфигурации по умолчанию), добавление, удаление.
 */
public class BGClientRunnerDbInfoManager implements Comparator<BGClientRunnerDbInfo> {
	private static BGClientRunnerDbInfoManager manager = null;

	private boolean anySSL = false;
	private String defaultServerKey = null;
	private String serversListMode = "all";
	private Map<String, BGClientRunnerDbInfo> servers = new LinkedHashMap<>();

	public static synchronized BGClientRunnerDbInfoManager getManager() {
		if (manager == null) {
			manager = new BGClientRunnerDbInfoManager();
		}
		return manager;
	}

	private BGClientRunnerDbInfoManager() {
		parseServersConfig();
	}

	private void parseServersConfig() {
		try {
			String config = BGClientRunnerUtil.loadServersConfig();
			if (config == null || config.trim().length() == 0) {
				config = BGClientRunnerUtil.loadDefaultConfig();
			}
			if ((config == null || config.trim().length() == 0) && System.getProperty("default.config.url") != null) {
				config = BGClientRunnerUtil.loadDefaultHttpConfig(null, null, anySSL);
			}
			if (config == null || config.trim().length() == 0) {
				return;
			}

			JSONObject serversJSONObject = new JSONObject(config);
			if (serversJSONObject.has("param")) {
				JSONObject paramJSONObject = serversJSONObject.getJSONObject("param");
				defaultServerKey = paramJSONObject.optString("defaultServerKey", defaultServerKey);
				serversListMode = paramJSONObject.optString("serversListMode", serversListMode);
				anySSL = Boolean.valueOf(paramJSONObject.optString("anySSL", String.valueOf(anySSL)));
			}
			if (serversJSONObject.has("servers")) {
				JSONArray serversJSONArray = serversJSONObject.getJSONArray("servers");
				for (int index = 0; index < serversJSONArray.length(); index++) {
					BGClientRunnerDbInfo dbInfo = BGClientRunnerDbInfo.fromJsonObject(serversJSONArray.getJSONObject(index));
					if (dbInfo.getDbServerKey() == null || dbInfo.getDbServerKey().length() == 0) {
						dbInfo.setDbServerKey(BGClientRunnerUtil.randomAlphanumeric(10));
					}
					servers.put(dbInfo.getDbServerKey(), dbInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			BGClientRunnerUtil.showError("Ошибка чтения списка серверов - " + e.getMessage());
		}
	}

	public BGClientRunnerDbInfo getBGClientRunnerDbInfo(String key) {
		return key != null ? servers.get(key) : null;
	}

	public List<BGClientRunnerDbInfo> getInfoLists() {
		List<BGClientRunnerDbInfo> result = new ArrayList<>(servers.values());
		Collections.sort(result, this);
		return result;
	}

	public void addServer(BGClientRunnerDbInfo dbInfo) {
		servers.put(dbInfo.getDbServerKey(), dbInfo);
	}

	public void removeServer(BGClientRunnerDbInfo dbInfo) {
		if (dbInfo == null) {
			return;
		}
		servers.remove(dbInfo.getDbServerKey());
		if (dbInfo.getDbServerKey() != null && dbInfo.getDbServerKey().equals(defaultServerKey)) {
			defaultServerKey = null;
		}
		BGClientRunnerUtil.saveServersConfig(getInfoLists(), getDefaultServerKey(), getServersListMode(), isAnySSL());
	}

	public String getDefaultServerKey() {
		return defaultServerKey;
	}

	public void setDefaultServerKey(String defaultServerKey) {
		this.defaultServerKey = defaultServerKey;
	}

	public String getServersListMode() {
		return serversListMode != null ? serversListMode : "all";
	}

	public void setServersListMode(String serversListMode) {
		this.serversListMode = serversListMode;
	}

	public boolean isAnySSL() {
		return anySSL;
	}

	@Override
	public int compare(BGClientRunnerDbInfo dbInfo1, BGClientRunnerDbInfo dbInfo2) {
		String title1 = dbInfo1.getDbServerTitle() != null ? dbInfo1.getDbServerTitle() : "";
		String title2 = dbInfo2.getDbServerTitle() != null ? dbInfo2.getDbServerTitle() : "";
		return title1.compareToIgnoreCase(title2);
	}
}
