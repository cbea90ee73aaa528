/*
 * Helpers for a client launcher that keep a per-user settings folder under the home directory,
 * read and write UTF-8 text, fetch default configuration from a classpath resource or over
 * HTTP(S), and save the server list as JSON. A network call runs doRequest, then
 * getHttpURLConnection, then ssl, and readInputStream reads the response body. The class also
 * offers SHA-256 hex hashing, byte helpers, recursive folder deletion, random strings and error
 * dialogs. The only field is the hex digit table, and no method changes it.
 */
package ru.seltevo.bgbilling.client.runner;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.runner.json.JSONArray;
import ru.seltevo.bgbilling.client.runner.json.JSONObject;

public class BGClientRunnerUtil {
	/**
	 * Получение файла настроечного файла runner.
	 * 
	 * @return файл
	 */
	public static File getLocalSettingsFile() {
		// The name comes from the system property local.setting.file.name, or "config" if it is
		// not set. The result may be null because getLocalFile returns null when it fails.
		return getLocalFile(System.getProperty("local.setting.file.name", "config"));
	}

	/**
	 * Получение каталога в котором расположен настроечный файл runner.
	 * 
	 * @return каталог
	 */
	public static File getLocalSettingsDir() {
		String folderName = System.getProperty("local.setting.folder.name", ".bgbilling");

		// For example, a home of /home/u and no property set gives /home/u/.bgbilling. The folder
		// is not created here.
		return new File(System.getProperty("user.home") + File.separator + folderName);
	}

	/**
	 * Получение файла в каталоге настроечного файла runner.
	 *
	 * @param fileName
	 * @return файл
	 */
	public static File getLocalFile(String fileName) {
		try {
			File file = getLocalSettingsDir();
			// mkdir creates only the last level, so this step depends on user.home already
			// existing. If creation fails, the user sees a dialog and the method returns null.
			if (!file.exists() && !file.mkdir()) {
				System.err.println("error create dir " + file.getAbsolutePath());
				showError("Не получилось создать директорию \"" + file.getAbsolutePath() + "\"");
				return null;
			}

			// A plain file with the folder's name also gives null, with no dialog.
			if (!file.isDirectory()) {
				return null;
			}

			file = new File(file.getAbsoluteFile() + File.separator + fileName);
			if (!file.exists()) {
				// The result of createNewFile is ignored. The check below catches a failed
				// creation and also a path that turned out to be a directory.
				file.createNewFile();
			}
			if (!file.exists() || !file.isFile()) {
				showError("Проблема с файлом \"" + file.getAbsolutePath() + "\":\nНе существует/не файл/не удалось создать");
				return null;
			}
			return file;

		} catch (Exception e) {
			// Any exception, such as an IOException from createNewFile, is logged and shown in a
			// dialog, and the method falls through to return null.
			System.err.println("error get local file " + fileName);
			e.printStackTrace();
			showError("Проблема с файлом \"" + fileName + "\": " + e.toString());
		}
		return null;
	}

	/**
	 * Получение/создание подкаталога в каталоге настроечного файла.
	 *
	 * @param fileName
	 * @return каталог
	 */
	public static File getUserFolderForFile(String fileName) {
		// Unlike getLocalFile, mkdirs also creates missing parents, including the settings folder
		// itself. Its result is not checked, so callers get the File even if creation failed.
		File file = new File(getLocalSettingsDir().getAbsolutePath() + File.separator + fileName);
		if (!file.exists()) {
			file.mkdirs();
		}

		return file;
	}

	/**
	 * Получение конфигурации по-умолчанию из ресурса config.json.
	 * 
	 * @return конфигурация
	 * @throws Exception 
	 */
	public static String loadDefaultConfig() throws Exception {
		String config = null;

		// The resource is looked up through the system class loader. If it is absent, the method
		// returns null rather than an empty string.
		URL url = ClassLoader.getSystemResource("config.json");
		if (url != null) {
			config = readInputStream(url.openStream());
		}

		return config;
	}

	/**
	 * Получение конфигурации по-умолчанию из http(s) ресурса.
	 * 
	 * @param defaultConfigURL 
	 * @param anySSL 
	 * @return конфигурация
	 * @throws Exception 
	 */
	public static String loadDefaultHttpConfig(String configURL, String defaultConfigURL, boolean anySSL) throws Exception {
		
		// The URL is chosen in this order: an explicit configURL, then the system property
		// default.config.url, then the defaultConfigURL argument. The literal "none" turns off the
		// fetch, and null is returned.
		String serverURL = configURL != null ? configURL : System.getProperty("default.config.url", defaultConfigURL);

		String config = null;
		if (!"none".equals(serverURL)) {
			config = BGClientRunnerUtil.doRequest(serverURL, null, "GET", null, anySSL);
		}

		return config;
	}
	
	/**
	 * Получение сохраненной конфигурации серверов.
	 * 
	 * @return конфигурация
	 * @throws IOException 
	 */
	public static String loadServersConfig() throws IOException {
		// readFile returns "" both for a null file and for an empty, newly created one, so callers
		// cannot tell these apart.
		return readFile(BGClientRunnerUtil.getLocalFile("servers.json"));
	}
	
	public static String doRequest(String serverUrl, String[][] headers, String requestMethod, String outputText, boolean anySSL) throws Exception {
		HttpURLConnection urlConnection = BGClientRunnerUtil.getHttpURLConnection(serverUrl, headers, requestMethod, outputText, anySSL);
		// getInputStream throws IOException for error status codes such as 404. The exception then
		// propagates and disconnect is skipped.
		String result = BGClientRunnerUtil.readInputStream(urlConnection.getInputStream());
		urlConnection.disconnect();
		return result;
	}

	public static HttpURLConnection getHttpURLConnection(String serverURL, String[][] headers, String requestMethod, String outputText, boolean anySSL) throws Exception {
		// URI.create throws IllegalArgumentException for a malformed URL string.
		URL url = URI.create(serverURL).toURL();
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		// The socket factory must be set before any connection is made, so this runs before the
		// body is written or connect is called.
		ssl(urlConnection, url, anySSL);

		// 3 секунды
		urlConnection.setConnectTimeout(3 * 1000);

		urlConnection.setRequestMethod(requestMethod);

		if (headers != null) {
			for (String[] header : headers) {
				// Header rows with fewer than two entries are skipped, and entries after the
				// second are ignored.
				if (header.length > 1) {
					urlConnection.setRequestProperty(header[0], header[1]);
				}
			}
		}

		// doOutput has to be set before getOutputStream is called. Writing the body already
		// connects, so the later connect call has no effect in that case.
		urlConnection.setDoOutput(outputText != null);
		urlConnection.setDoInput(true);

		if (outputText != null) {
			writeOutputStream(urlConnection.getOutputStream(), outputText);
		}

		// Only the 3-second connect timeout is set, and no read timeout.
		urlConnection.connect();

		return urlConnection;
	}

	private static void ssl(HttpURLConnection urlConnection, URL url, boolean anySSL) throws Exception {
		System.out.println("anySSL = " + anySSL + "; protocol = " + url.getProtocol());

		// The custom context is built only when anySSL is set and the URL is https; otherwise the
		// platform defaults stay. The casts rely on https URLs giving an HttpsURLConnection.
		if (anySSL && "https".equalsIgnoreCase(url.getProtocol())) {
			// The protocol name comes from the property version.tls, or TLSv1.2 by default. The
			// empty KeyManager array means no client certificate is offered.
			final SSLContext sslContext = SSLContext.getInstance(System.getProperty("version.tls", "TLSv1.2"));
			sslContext.init(new KeyManager[0], new TrustManager[] { new BGClientRunnerTrustManager() }, new SecureRandom());
			((HttpsURLConnection)urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
			((HttpsURLConnection)urlConnection).setHostnameVerifier(new BGClientRunnerHostnameVerifier());
		}
	}

	public static String readFile(File file) throws IOException {
		String serversConfig = "";
		if (file != null && file.canRead()) {
			// The stream is closed inside readInputStream through its reader.
			serversConfig = readInputStream(new FileInputStream(file));
		}
		return serversConfig;
	}

	public static void writeOutputStream(OutputStream outputStream, String data) throws IOException {
		// close flushes the buffer and closes the given stream; without it the data could stay
		// buffered and never be sent.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
		bw.write(data.toCharArray());
		bw.close();
	}

	public static String readInputStream(InputStream inputStream) throws IOException {
		StringBuffer serversConfig = new StringBuffer();
		if (inputStream != null) {
			// try-with-resources closes the reader and so the stream passed in, which means
			// callers must not reuse it.
			try (InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");) {
				char[] target = new char[1024];

				int bytes = 0;
				// read returns a count of chars, or -1 at end of stream, which ends the loop.
				while ((bytes = inputStreamReader.read(target)) > -1) {
					serversConfig.append(target, 0, bytes);
				}
			}
		}
		return serversConfig.toString();
	}

	/**
	 * Сохранение в файле конфигурации серверов.
	 * 
	 * @param serverList
	 * @param defaultServerKey
	 * @param serversListMode
	 * @param anySSL
	 */
	public static void saveServersConfig(List<? extends BGClientRunnerDbInfo> serverList, String defaultServerKey, String serversListMode, boolean anySSL) {
		try {
			File file = BGClientRunnerUtil.getLocalFile("servers.json");
			// Nothing is written if the file could not be obtained or is not writable.
			if (file != null && file.canWrite()) {
				JSONObject serversJSONObject = new JSONObject();

				JSONObject paramJSONObject = new JSONObject();
				paramJSONObject.put("defaultServerKey", defaultServerKey);
				paramJSONObject.put("serversListMode", serversListMode);
				// anySSL is stored as the string "true" or "false", not as a JSON boolean.
				paramJSONObject.put("anySSL", String.valueOf(anySSL));

				serversJSONObject.put("param", paramJSONObject);

				JSONArray serversJSONArray = new JSONArray();
				for (BGClientRunnerDbInfo dbInfo : serverList) {
					serversJSONArray.put(dbInfo.toJsonObject());
				}
				serversJSONObject.put("servers", serversJSONArray);

				BGClientRunnerUtil.saveFile(file, serversJSONObject.toString(2));
			}
		} catch (Exception ex) {
			// Failures are only printed, and the caller gets no signal.
			ex.printStackTrace();
		}
	}

	/**
	 * Сохранение данных в файле.
	 * 
	 * @param file
	 * @param outText
	 * @throws IOException
	 */
	public static void saveFile(File file, String outText) throws IOException {
		// FileOutputStream truncates any existing content before writing.
		try (OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");) {
			fileWriter.write(outText);
		}
	}

	/**
	 * Удаление папки. При обнаружении симлинка, просто удаляем его без рекурсии.
	 * 
	 * @param dir
	 * @return
	 */
	public static boolean deleteDir(File dir) {
		// listFiles returns null for a plain file or an unreadable folder, so in those cases only
		// the final delete runs.
		File[] contents = dir.listFiles();
		if (contents != null) {
			for (File f : contents) {
				// A symbolic link is removed as a link, so the folder it points to is not emptied.
				// The results of nested deletes are ignored, and the return value reflects only
				// the top-level delete.
				if (Files.isSymbolicLink(f.toPath())) {
					f.delete();
				} else {
					deleteDir(f);
				}
			}
		}
		return dir.delete();
	}

	public static String checkUnsupportedClassVersionError(String message) {

		// Group need captures the class-file version the code requires and group has the highest
		// one the running JVM accepts. For example, need 61 and has 52 give Java 17 and Java 8.
		Pattern p = Pattern.compile("UnsupportedClassVersionError.+recent.+version\\s+(?<need>\\d+).+up\\s+to\\s+(?<has>\\d+)");
		Matcher m = p.matcher(message);
		if (m.find()) {
			// A parse failure, for example a number too large for int, is swallowed, and the
			// message is returned unchanged.
			try {
				// номер версии class-файла минус 44 даёт версию Java
				int vneed = Integer.parseInt(m.group("need")) - 44;
				int vhas = Integer.parseInt(m.group("has")) - 44;

				return String.format("Для запуска клиента требуется Java %d, а запускается на Java %d\n\n%s", vneed, vhas, message);
			} catch (Exception e) {
			}
		}
		return message;
	}

	/*
	 * Генерация строки из случайных символов.
	 */
	public static String randomAlphanumeric(int count) {
		StringBuilder result = new StringBuilder();
		if (count > 0) {
			final String sym = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM0987654321";

			// java.util.Random picks uniformly from 62 symbols; a count of zero or less gives "".
			Random random = new Random();
			for (int index = 0; index < count; index++) {
				result.append(sym.charAt(random.nextInt(sym.length())));
			}
		}
		return result.toString();
	}

	/**
	 * Отображение окна с сообщение об ошибке.
	 * 
	 * @param errortext
	 */
	public static void showError(String errortext) {
		// The dialog is modal and blocks the calling thread until the user closes it.
		JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), errortext, "Ошибка", JOptionPane.ERROR_MESSAGE);
	}
	
	/*******************************************************************************************************************************************************************************
	 * Методы для расчета хеша данных.
	 ********************************************************************************************************************************************************************************/
	public static String sha256Hex(final InputStream data) throws Exception {
		final MessageDigest digest = MessageDigest.getInstance("SHA-256");

		final byte[] buffer = new byte[1024];
		// The stream is read in 1 KB chunks until read returns -1 and is not closed here. The
		// result is 64 uppercase hex chars.
		int read = data.read(buffer, 0, 1024);
		while (read > -1) {
			digest.update(buffer, 0, read);
			read = data.read(buffer, 0, 1024);
		}

		return bytesToHexString(digest.digest());
	}

	public static final char[] HEX = new char[] {
			'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'
	};

	public static String bytesToHexString(final byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return "";

		final char[] chars = new char[bytes.length * 2];
		int j = 0;
		for (int i = 0; i < bytes.length; i++) {
			// The mask maps a signed byte to 0..255, so byte -1 becomes 255 and gives "FF", and
			// 0x0A gives "0A".
			final int v = bytes[i] & 0xFF;
			chars[j++] = HEX[v >>> 4];
			chars[j++] = HEX[v & 0x0F];
		}
		return new String(chars);
	}
	
	public static String sha256Hex(final File file) throws Exception {
		try (InputStream is = new FileInputStream(file)) {
			return sha256Hex(is);
		}
	}


	public static long bytesToLong(byte[] bytes) {
		// Bytes are read big-endian. More than 8 bytes makes put throw BufferOverflowException,
		// and fewer than 8 makes getLong throw BufferUnderflowException. For example,
		// {0,0,0,0,0,0,1,0} gives 256.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.put(bytes);
		buffer.flip();
		return buffer.getLong();
	}

	public static byte[] getBytes(InputStream inputStream, int len) throws IOException {
		byte[] bytes = new byte[len];
		int n = len;

		// read may return fewer bytes than asked, so the loop continues at the next free offset.
		// For example, with len 8 and a first read of 5, n becomes 3 and the next read starts at
		// offset 5. If the stream ends early, EOFException is thrown; len 0 gives an empty array.
		while (n > 0) {
			int b = inputStream.read(bytes, bytes.length - n, n);
			if (b < 0) {
				throw new EOFException();
			}
			n -= b;
		}
		
		return bytes;
	}
	
	/**
	 * Проверка на валидность строки указывающей на папку Java
	 * 
	 * @param javaHomePath
	 * @return
	 */
	public static boolean isJavaHomeValid(String javaHomePath) {
		// java.exe is checked first, then java. Only the file's existence is tested.
		File java = Paths.get(javaHomePath, "bin", "java.exe").toFile();
		if (!java.exists()) {
			java = Paths.get(javaHomePath, "bin", "java").toFile();
			if (!java.exists()) {
				return false;
			}
		}
		
		return true;
	}
}
