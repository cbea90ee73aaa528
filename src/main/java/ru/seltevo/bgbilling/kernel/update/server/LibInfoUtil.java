/*
 * Lists the jar and file sets the server hands out, hashing each file with SHA-256. The client
 * listing scans four classpath directories, keys entries by library name with the version
 * stripped, and folds all hashes into one digest stored as the bg.client.version setup value. The
 * three app getters each parse /data/apps.xml on their first call, and group results by the type
 * attribute of each apps element. One gives lib entries, declared directly or expanded from a lib
 * directory, one gives files matched by glob patterns, and one gives the set of types alone.
 */
package ru.seltevo.bgbilling.kernel.update.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Lazily builds and caches library and app file listings in static fields; the caches are filled
 * on first call and never reset; only the client lib listing guards against concurrent first calls.
 */
public class LibInfoUtil
{
	private static final String SHA_256 = "SHA-256";
	
	private static final int STREAM_BUFFER_LENGTH = 1024;
	
	private static Map<String, LibInfo> clientLibInfos = null;
	private static Map<String, List<LibInfo>> appsLibInfos = null;
	private static Map<String, List<LibInfo>> appsFilesInfos = null;
	
	private static Set<String> appsTypesInfos = null;
	
	private static final Logger logger = LogManager.getLogger();
	
	public static synchronized Map<String, LibInfo> getClientLibInfos()
	{
		// The map is assigned before it is filled, so a failed first call may leave
		// a partial map that later calls return as is.
		if (clientLibInfos == null)
		{
			clientLibInfos = new HashMap<>();
			
			List<LibInfo> list = new ArrayList<>();
			
			// Directories are scanned in this order and the map is keyed by stripped name, so a
			// later jar with the same name replaces an earlier one in the map; the list keeps
			// both, so both hashes feed the version.
			doLibInfos(list, "lib/client");
			doLibInfos(list, "lib/common");
			doLibInfos(list, "lib/ext/client");
			doLibInfos(list, "lib/ext/common");
			
			StringBuilder versions = new StringBuilder();
			// File.listFiles has no guaranteed order, so entries are sorted with a LibInfo
			// comparator before their hashes are joined; a file that failed to hash adds the text
			// null.
			Collections.sort(list, new LibInfo());
			for (LibInfo libInfo : list)
			{
				versions.append(libInfo.getHash());
			}
			// The joined hex string is hashed again as UTF-8 bytes; if that fails, only an error
			// is logged, the version stays unset and the map is still returned.
			try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(versions.toString().getBytes("UTF-8")))
			{
				String clientVersion = LibInfoUtil.sha256Hex(byteArrayInputStream);
				Setup.getSetup().set("bg.client.version", clientVersion);
				logger.debug("Set bg.client.version=" + clientVersion);
			}
			catch (Exception e)
			{
				logger.error("error calc bg.client.version", e);
			}
		}

		return clientLibInfos;
	}
	
	/**
	 * Adds every entry of a classpath directory to both the shared client map and the caller's
	 * list; a missing resource gives a null URL, whose failure is logged as a warning and skipped.
	 */
	private static void doLibInfos(List<LibInfo> list, String dir)
	{
		URI jars = null;
		try
		{
			java.net.URL url = ClassLoader.getSystemResource(dir);
			jars = url.toURI();
			logger.debug("lib dir: {} = {}", dir, jars);
		}
		catch (Exception e)
		{
			logger.warn("error get resource \"{}\" (not found?)", dir);
		}
		if (jars != null)
		{
			Path libsDir = Paths.get(jars);
			if (Files.exists(libsDir) && Files.isDirectory(libsDir))
			{
				for (File libFile : new File(jars).listFiles())
				{
					LibInfo libInfo = new LibInfo();
					libInfo.setFile(libFile);
					// Example: "foo-bar-1.2.jar" becomes the key "foo-bar".
					libInfo.setName(LibInfoUtil.getLibName(libFile.getName()));
					libInfo.setHash(LibInfoUtil.sha256Hex(libFile.getPath()));
					
					clientLibInfos.put(libInfo.getName(), libInfo);
					
					list.add(libInfo);
					
					logger.debug("\t{}", libFile.getPath());
				}
			}
		}
	}

	public static Map<String, List<LibInfo>> getAppsLibInfos()
		throws Exception
	{
		if (appsLibInfos == null)
		{
			// The map is assigned before parsing, so if a BGException is thrown for a missing
			// type, the apps read so far stay cached and are returned by later calls.
			appsLibInfos = new HashMap<>();
			Document appsDocument = getAppsXmlDocument();

			for (Element apps : XMLUtils.selectElements(appsDocument.getDocumentElement(), "/data/apps"))
			{
				String type = apps.getAttribute("type");
				if (Utils.isBlankString(type))
				{
					throw new BGException("/data/apps.xml: missing \"type\"");
				}

				List<LibInfo> list = new ArrayList<>();

				// A lib with name "*" expands to every jar in its dir; otherwise one entry is
				// built, with dir and toDir set to null when absent, while a missing type or name
				// is read as an empty string, as DOM getAttribute gives.
				XMLUtils.selectElements(apps, "lib").forEach(e -> {
					if ("*".equals(e.getAttribute("name")))
					{
						list.addAll(_addAppLib(e.getAttribute("type"), e.getAttribute("dir")));
					}
					else
					{
						list.add(LibInfo.builder()
							.setType(e.getAttribute("type"))
							.setName(e.getAttribute("name"))
							.setDir(e.hasAttribute("dir") ? e.getAttribute("dir") : null)
							.setToDir(e.hasAttribute("toDir") ? e.getAttribute("toDir") : null)
							.build());
					}
				});

				// A repeated apps type replaces the earlier list.
				appsLibInfos.put(type, list);
			}
		}

		return appsLibInfos;
	}
	
	/**
	 * Resolves the jar directory under the lib.dir system property if it is set, or else as the
	 * classpath resource /lib/<subdir>; names lose only ".jar", so "foo-1.2.jar" stays "foo-1.2",
	 * unlike getLibName.
	 */
	private static List<LibInfo> _addAppLib(final String type, final String subdir)
	{
		List<LibInfo> list = new ArrayList<>();
		if (subdir == null)
		{
			return list;
		}
		String libDir = System.getProperty("lib.dir");
		try
		{
			File libAppDir = null;
			if (libDir != null)
			{
				libAppDir = new File(libDir + File.separator + "lib/" + subdir);
			}
			else
			{
				URL url = LibInfoUtil.class.getResource("/lib/" + subdir);
				if (url != null)
				{
					libAppDir = new File(url.toURI());
				}
			}
			if (libAppDir != null && libAppDir.isDirectory())
			{
				// Only an existing directory is listed; a missing one yields no libs.
				for (File libAppFile : libAppDir.listFiles())
				{
					if (libAppFile.exists() && libAppFile.isFile() && libAppFile.getName().endsWith(".jar"))
					{
						String name = libAppFile.getName();
						name = name.substring(0, name.length() - 4);

						list.add(LibInfo.builder()
							.setType(type)
							.setName(name)
							.setDir(subdir)
							.build());
					}
				}
			}
		}
		catch (URISyntaxException e)
		{
			logger.error("error process app lib", e);
		}
		return list;
	}
	
	private static String getLibName(String name)
	{
		if (name.endsWith(".jar"))
		{
			name = name.substring(0, name.length() - 4);
		}
		// strip a trailing "-<version>" suffix
		int index = name.lastIndexOf('-');
		// Only the last hyphen is checked and it needs a digit after it: "foo-1.2-SNAPSHOT" and
		// "foo-" are left unchanged.
		if (index > -1 && index + 1 < name.length())
		{
			if (Character.isDigit(name.charAt(index + 1)))
			{
				name = name.substring(0, index);
			}
		}
		return name;
	}

	/**
	 * Returns null instead of throwing when the file is missing or can't be read.
	 */
	public static String sha256Hex(String fileName)
	{
		try (InputStream is = Files.newInputStream(Paths.get(fileName)))
		{
			return sha256Hex(is);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Reads the stream to its end in 1024-byte chunks and returns the hex form of the digest; the
	 * caller keeps ownership of the stream and closes it.
	 */
	public static String sha256Hex(final InputStream data)
		throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance(SHA_256);

		byte[] buffer = new byte[STREAM_BUFFER_LENGTH];
		int read = data.read(buffer, 0, STREAM_BUFFER_LENGTH);

		while (read > -1)
		{
			digest.update(buffer, 0, read);
			read = data.read(buffer, 0, STREAM_BUFFER_LENGTH);
		}
		return Utils.bytesToHexString(digest.digest());
	}
	
	public static Map<String, List<LibInfo>> getAppsFilesInfos()
		throws Exception
	{
		if (appsFilesInfos == null)
		{
			appsFilesInfos = new HashMap<>();
			Document appsDocument = getAppsXmlDocument();
			
			for (Element apps : XMLUtils.selectElements(appsDocument, "/data/apps"))
			{
				String appType = apps.getAttribute("type");
				if (Utils.isBlankString(appType))
				{
					throw new BGException("/data/apps.xml: missing \"type\"");
				}

				List<LibInfo> list = new ArrayList<>();

				for (Element e : XMLUtils.selectElements(apps, "file"))
				{
					String name = e.getAttribute("name");
					if (Utils.isBlankString(name))
					{
						throw new BGException("/data/apps.xml: type=" + appType + ": missing \"name\"");
					}
					// An absent toDir arrives as an empty string.
					_addAppFiles(list, appType, name, e.getAttribute("toDir"));
				}

				appsFilesInfos.put(appType, list);
			}
		}
		
		return appsFilesInfos;
	}

	private static void _addAppFiles(final List<LibInfo> list, final String appType, final String name, final String toDir)
		throws BGException
	{
		int idx = name.lastIndexOf('/');
		if (idx == -1)
		{
			throw new BGException("/data/apps.xml: type=" + appType + ", name=" + name + ": error root path");
		}
		String fileDir = name.substring(0, idx);
		String fileFile = name.substring(idx + 1);
		if (fileDir.contains("*"))
		{
			throw new BGException("/data/apps.xml: type=" + appType + ", name=" + name + ": error wildcard in middle");
		}
		Path pfileDir = Paths.get(fileDir);
		
		_addAppFilesR(list, appType, pfileDir, fileFile, toDir);
	}
	
	/**
	 * Matches the glob against names directly in dirPath; a matching subdirectory is descended
	 * with "*", so all of its contents are taken. Each file's name is its whole path, e.g.
	 * "conf/sub/a.xml", and all entries share the given toDir. A missing or unreadable directory
	 * only logs a warning, while an I/O error while listing becomes a BGException.
	 */
	private static void _addAppFilesR(final List<LibInfo> list, final String appType, final Path dirPath, final String fileName, final String toDir)
		throws BGException
	{
		if (!Files.isDirectory(dirPath) || !Files.isReadable(dirPath))
		{
			logger.warn("/data/apps.xml: type={}: error directory \"{}\" (not found? no directory?)", appType, dirPath);
			return;
		}
		
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dirPath, fileName))
		{
			for (Path file : stream)
			{
				if (Files.isDirectory(file))
				{
					_addAppFilesR(list, appType, file, "*", toDir);
					continue;
				}
				if (Files.isRegularFile(file))
				{
					LibInfo libInfo = new LibInfo();
					libInfo.setFile(file.toFile());
					libInfo.setName(file.toString());
					libInfo.setHash(LibInfoUtil.sha256Hex(file.toString()));
					libInfo.setType("file");
					libInfo.setToDir(toDir);

					list.add(libInfo);
				}
			}
		}
		catch (IOException e)
		{
			throw new BGException("/data/apps.xml: type=" + appType + ": error directory " + dirPath + ": " + e.toString(), e);
		}
	}
	
	/**
	 * Each app getter parses the document anew on its first call; any failure, including a missing
	 * resource, surfaces as a BGException wrapping the cause.
	 */
	private static Document getAppsXmlDocument()
		throws BGException
	{
		Document appsDocument = null;
		try
		{
			appsDocument = XMLUtils.parseDocument(
				new InputSource(LibInfoUtil.class.getResourceAsStream("/data/apps.xml")),
				XMLUtils.ErrorShowType.EXCEPTION);
		}
		catch (Exception e)
		{
			throw new BGException("error parse /data/apps.xml: " + e.toString(), e);
		}
		return appsDocument;
	}
	
	/**
	 * Repeated types collapse into one set entry.
	 */
	public static Set<String> getAppsTypes()
		throws Exception
	{
		if(appsTypesInfos == null)
		{
			appsTypesInfos = new HashSet<>();
			Document appsDocument = getAppsXmlDocument();
			
			for (Element apps : XMLUtils.selectElements(appsDocument, "/data/apps"))
			{
				String appType = apps.getAttribute("type");
				if (Utils.isBlankString(appType))
				{
					throw new BGException("/data/apps.xml: missing \"type\"");
				}

				appsTypesInfos.add(appType);
			}
		}
		
		return appsTypesInfos;
	}
}
