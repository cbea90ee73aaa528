package ru.seltevo.bgbilling.client.runner;

import ru.seltevo.bgbilling.client.runner.json.JSONObject;

/**
 * Описание сервера биллинга в списке серверов runner.
 */
public class BGClientRunnerDbInfo {
	private String dbServerKey = null;
	private String dbServerTitle = null;
	private String dbServerURL = null;
	private String dbServerLogin = null;
	private String dbServerPassword = null;
	private String dbServerJavaHome = null;
	private String dbServerProxyHost = null;
	private String dbServerProxyPort = null;
	private String dbServerVMArgs = "";
	private boolean saveAccount = false;
	private boolean favorite = false;

	public BGClientRunnerDbInfo() {
	}

	public String getDbServerKey() {
		return dbServerKey;
	}

	public void setDbServerKey(String dbServerKey) {
		this.dbServerKey = dbServerKey;
	}

	public String getDbServerTitle() {
		return dbServerTitle;
	}

	public void setDbServerTitle(String dbServerTitle) {
		this.dbServerTitle = dbServerTitle;
	}

	public String getDbServerURL() {
		return dbServerURL;
	}

	public void setDbServerURL(String dbServerURL) {
		this.dbServerURL = dbServerURL;
	}

	public String getDbServerLogin() {
		return dbServerLogin;
	}

	public void setDbServerLogin(String dbServerLogin) {
		this.dbServerLogin = dbServerLogin;
	}

	public String getDbServerPassword() {
		return dbServerPassword;
	}

	public void setDbServerPassword(String dbServerPassword) {
		this.dbServerPassword = dbServerPassword;
	}

	public void setDbServerPassword(char[] dbServerPassword) {
		this.dbServerPassword = dbServerPassword != null ? String.valueOf(dbServerPassword) : null;
	}

	public String getDbServerJavaHome() {
		return dbServerJavaHome;
	}

	public void setDbServerJavaHome(String dbServerJavaHome) {
		this.dbServerJavaHome = dbServerJavaHome;
	}

	public String getDbServerProxyHost() {
		return dbServerProxyHost;
	}

	public void setDbServerProxyHost(String dbServerProxyHost) {
		this.dbServerProxyHost = dbServerProxyHost;
	}

	public String getDbServerProxyPort() {
		return dbServerProxyPort;
	}

	public void setDbServerProxyPort(String dbServerProxyPort) {
		this.dbServerProxyPort = dbServerProxyPort;
	}

	public String getDbServerVMArgs() {
		return dbServerVMArgs != null ? dbServerVMArgs : "";
	}

	public void setDbServerVMArgs(String dbServerVMArgs) {
		this.dbServerVMArgs = dbServerVMArgs;
	}

	public boolean isSaveAccount() {
		return saveAccount;
	}

	public void setSaveAccount(boolean saveAccount) {
		this.saveAccount = saveAccount;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	/**
	 * Устанавливает прокси-сервер HTTP(S) клиента для соединений с этим сервером биллинга;
	 * пустой адрес прокси отключает его.
	 */
	public void setProxy() {
		String host = dbServerProxyHost != null ? dbServerProxyHost.trim() : "";
		String port = dbServerProxyPort != null ? dbServerProxyPort.trim() : "";
		String[] schemes = { "http", "https" };
		for (String scheme : schemes) {
			if (host.length() > 0) {
				System.setProperty(scheme + ".proxyHost", host);
				if (port.length() > 0) {
					System.setProperty(scheme + ".proxyPort", port);
				} else {
					System.clearProperty(scheme + ".proxyPort");
				}
			} else {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
	}

	/**
	 * Представление сервера для сохранения в servers.json.
	 * Логин и пароль сохраняются только зашифрованными и только если выбрано их сохранение.
	 */
	public JSONObject toJsonObject() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("key", nvl(getDbServerKey()));
		jsonObject.put("title", nvl(getDbServerTitle()));
		jsonObject.put("url", nvl(getDbServerURL()));
		jsonObject.put("proxyHost", nvl(getDbServerProxyHost()));
		jsonObject.put("proxyPort", nvl(getDbServerProxyPort()));
		jsonObject.put("javaHome", nvl(getDbServerJavaHome()));
		jsonObject.put("vmArgs", nvl(getDbServerVMArgs()));
		jsonObject.put("favorite", String.valueOf(isFavorite()));
		jsonObject.put("safe", String.valueOf(isSaveAccount()));
		if (isSaveAccount() && getDbServerLogin() != null && getDbServerLogin().length() > 0) {
			String auth = BGClientRunnerCipher.cipher(getDbServerLogin() + "\t" + nvl(getDbServerPassword()), false);
			if (auth != null) {
				jsonObject.put("auth", auth);
			}
		}
		return jsonObject;
	}

	/**
	 * Разбор описания сервера из servers.json.
	 */
	public static BGClientRunnerDbInfo fromJsonObject(JSONObject jsonObject) {
		BGClientRunnerDbInfo dbInfo = new BGClientRunnerDbInfo();
		dbInfo.setDbServerKey(jsonObject.optString("key", ""));
		dbInfo.setDbServerTitle(jsonObject.optString("title", ""));
		dbInfo.setDbServerURL(jsonObject.optString("url", ""));
		dbInfo.setDbServerProxyHost(jsonObject.optString("proxyHost", ""));
		dbInfo.setDbServerProxyPort(jsonObject.optString("proxyPort", ""));
		dbInfo.setDbServerJavaHome(jsonObject.optString("javaHome", ""));
		dbInfo.setDbServerVMArgs(jsonObject.optString("vmArgs", ""));
		dbInfo.setFavorite(Boolean.valueOf(jsonObject.optString("favorite", "false")));
		dbInfo.setSaveAccount(Boolean.valueOf(jsonObject.optString("safe", "false")));
		String auth = jsonObject.optString("auth", null);
		if (auth != null) {
			String decoded = BGClientRunnerCipher.cipher(auth, true);
			if (decoded != null) {
				String[] loginPassword = decoded.split("\t", -1);
				dbInfo.setDbServerLogin(loginPassword[0]);
				dbInfo.setDbServerPassword(loginPassword.length > 1 ? loginPassword[1] : "");
			}
		}
		return dbInfo;
	}

	private static String nvl(String value) {
		return value != null ? value : "";
	}

	@Override
	public String toString() {
		return dbServerTitle != null ? dbServerTitle : "";
	}
}
