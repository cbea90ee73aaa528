/*
 * Stores string settings in a map that is either concurrent or a plain HashMap, and optionally a
 * second map for objects. Settings are loaded at construction from a bundle file, a URL, a
 * delimited string, another map, or a module's row in the database. Every text source passes
 * through loadDataEntry. It skips lines starting with '#', splits each other line at its first
 * '=', drops a leading '@' from the key, and replaces {@name} with entries that were loaded
 * earlier. A JVM system property with the same key overrides the loaded value.
 */
package ru.seltevo.common;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * JAXB reads and writes the fields directly, without getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Preferences extends ParameterMap
{
	protected String bundleName;
	
	protected final Map<String, String> data;
	
	@Override
	public String get(String key, String def)
	{
		// A key mapped to null, which is possible only in the HashMap form, also yields def.
		String result = data.get(key);
		return result != null ? result : def;
	}
	
	@Override
	public Set<Map.Entry<String, String>> entrySet()
	{
		return data.entrySet();
	}
	
	@Override
	protected void extract(final Map<String, String> data)
	{
		// Copies every entry into the caller's map; the two maps stay separate.
		data.putAll(this.data);
	}
	
	public void set(String key, String value)
	{
		// ConcurrentHashMap rejects null values, so null removes the key there, while a HashMap
		// stores the null and get then returns its default.
		if(value == null && data instanceof ConcurrentHashMap<?, ?>) {
			data.remove(key);
			return;
		}
		data.put(key, value);
	}
	
	public Preferences()
	{
		this(true, true);
	}
	
	public Preferences(boolean concurrent, boolean objectMap)
	{
		data = concurrent ? new ConcurrentHashMap<String, String>() : new HashMap<String, String>();
		// Left null when objectMap is false; the object methods below then throw
		// NullPointerException.
		this.objectMap = objectMap ? (concurrent ? new ConcurrentHashMap<String, Object>() : new HashMap<String, Object>()) : null;
	}
	
	public Preferences(String bundleName)
	{
		this(true, true);
		this.bundleName = bundleName;
		// bundleName must be set before loadBundle, which builds the file path from it.
		loadBundle(data);
	}
	
	public Preferences(URL url)
	{
		this(true, true);
		try {
			if(url != null) {
				// The URL's path is kept as the bundle name; a null URL leaves the settings empty,
				// and read errors are only logged.
				bundleName = url.getFile();
				loadFromInputStream(url.openStream(), data);
			}
		} catch (Exception ex) {
			BGLogger.error(ex);
		}
	}
	
	public Preferences(String data, String delim)
	{
		this((ParameterMap) null, data, delim);
	}

	public Preferences(ParameterMap setup, String data, String delim)
	{
		this(setup, data, delim, true, true);
	}
	
	public Preferences(ParameterMap setup, String data, String delim, boolean concurrent, boolean objectMap)
	{
		this(concurrent, objectMap);
		// Setup entries are copied first, so entries parsed from data override them and can refer
		// to them in {@name}.
		if (setup != null)
			for(Map.Entry<String, String> e : setup.entrySet())
				set(e.getKey(), e.getValue());
		loadData(data, delim, this.data);
	}
	
	public Preferences(Map<String, String> data)
	{
		this(data, true, true);
	}

	public Preferences(Map<String, String> data, boolean concurrent, boolean objectMap)
	{
		this(concurrent, objectMap);
		// Values are copied as given, with no variable replacement and no system property
		// override.
		this.data.putAll(data);
	}

	/**
	 * Map для хранения объектов; null, если объект создан без objectMap.
	 */
	private final Map<String, Object> objectMap;

	public final void putObject(String key, Object val)
	{
		if(val == null && objectMap instanceof ConcurrentHashMap<?, ?>) {
			objectMap.remove(key);
			return;
		}
		objectMap.put(key, val);
	}
	
	public final Object getObject(String key, Object def)
	{
		Object result = objectMap.get(key);
		return result != null ? result : def;
	}
	
	public final Object getObject(String key)
	{
		return objectMap.get(key);
	}
	
	public final Object removeObject(String key)
	{
		return objectMap.remove(key);
	}
	
	protected void loadBundle(Map<String, String> data)
	{
		try
		{
			// Dots become path separators relative to the working directory, so bundle "a.b" is
			// looked for as "a/b.xml" and then "a/b.properties".
			File file = new File(bundleName.replace('.', '/') + ".xml");
			if(file.exists(  ))
			{
				Document doc = XMLUtils.parseDocument(new InputSource(new FileInputStream(file)), XMLUtils.ErrorShowType.EXCEPTION);
				
	            NodeList nodes = doc.getDocumentElement().getChildNodes();
	    		int length = nodes.getLength();
	    		for(int i = 0; i < length; i++)
	    		{
	    			Node node = nodes.item(i);
	    			if(node.getNodeType() == Node.ELEMENT_NODE && "param".equals(node.getNodeName()))
	    			{
	    				Element paramElement = (Element) node;
		                String name = paramElement.getAttribute("name");
		                // A value attribute takes precedence over the element's trimmed text;
		                // {@name} replacement is not applied to XML bundles.
		                String value = paramElement.hasAttribute("value") ? paramElement.getAttribute("value") : paramElement.getTextContent().trim();
		                data.put(name, System.getProperty(name, value));
	    			}
	    		}
			}
			else
			{
				file = new File(bundleName.replace('.', '/') + ".properties");
				if(file.exists(  ))
				{
					loadFromInputStream(new FileInputStream(file), data);
				}
				else
				{
					BGLogger.error("not found config bundle \"" + bundleName + "\"");
				}
			}
		}
		catch (Exception ex)
		{
			// Errors are logged and not thrown, so a bad bundle leaves whatever was read before
			// the failure.
			BGLogger.error("error load bundle \"" + bundleName + "\"", ex);
		}
	}
	
	protected void loadFromInputStream(InputStream inputStream, Map<String, String> data) throws IOException
	{
		// Read as UTF-8; each line is trimmed, so an indented '#' still marks a comment.
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		String line = null;
		while((line = reader.readLine()) != null)
		{
			loadDataEntry(data, line.trim());
		}
		
		inputStream.close();
	}
	
	private void loadData(String conf, String delim, Map<String, String> data)
	{
		// StringTokenizer treats every character of delim as a separator and skips empty tokens,
		// so blank entries disappear.
		StringTokenizer st = new StringTokenizer(Utils.maskNull(conf), delim);
		while(st.hasMoreTokens())
		{
			loadDataEntry(data, st.nextToken().trim());
		}
	}
	
	public void loadData(String conf, String delim)
	{
		loadData(conf, delim, data);
	}
	
	/**
	 * загрузка строки key=value, обработка возможных переменных
	 * 
	 * @param data
	 * @param line
	 */
	private void loadDataEntry(Map<String, String> data, String line)
	{
		if(line.startsWith("#"))
		{
			return;
		}
		
		int pos = line.indexOf('=');
		if(pos > -1)
		{
			String key = line.substring(0, pos);
			String value = line.substring(pos + 1);

			if(key.startsWith("@"))
			{
				key = key.substring(1);
			}
			
			// Example: after "host=h", the line "@db.url={@host}:5432" stores key "db.url" with
			// value "h:5432", unless the system property db.url is set. Lines without '=' are
			// ignored.
			data.put(key, System.getProperty(key, insertVariablesValues(value, data)));
		}
	}
	
	private static final Pattern variablePattern = Pattern.compile("\\{@([\\w\\.]+)\\}");
	
	/**
	 * подстановка в значение переменных вида {@var}
	 * 
	 * @param value
	 * @param data
	 * @return
	 */
	private String insertVariablesValues(String value, Map<String, String> data)
	{
		// Names may contain word characters and dots, as in {@db.host}.
		Matcher m = variablePattern.matcher(value);
		if(m.find())
		{
			StringBuffer newValue = new StringBuffer(value.length() + 16);
			String varName = m.group(1);
			String var = data.get(varName);
			if(var != null)
			{
				// Quoting keeps '$' or '\' in a value from being read as group references.
				var = Matcher.quoteReplacement(var);
				m.appendReplacement(newValue, var);
			}
			
			while(m.find())
			{
				var = data.get(m.group(1));
				if(var != null)
				{
					var = Matcher.quoteReplacement(var);
					m.appendReplacement(newValue, var);
				}
			}
			
			// A variable with no entry is never replaced, so appendTail or the next
			// appendReplacement copies its {@name} text into the result unchanged.
			m.appendTail(newValue);
			
			return newValue.toString();
		}
		
		return value;
	}
	
	protected void loadModuleSetup(Connection con, int moduleId, Map<String, String> data)
	{
		String query = "SELECT config FROM module_config WHERE mid=? AND active=1 LIMIT 1";
		try (PreparedStatement ps = con.prepareStatement(query)) {
			ps.setInt(1, moduleId);
			try (ResultSet rs = ps.executeQuery()) {
				if(rs.next()) {
					// The stored configuration text is parsed one line per entry, the same way as
					// a properties file.
					loadData(rs.getString(1), "\n", data);
				}
			}
		}
		catch (Exception ex) {
			BGLogger.error("error load module setup (moduleId=" + moduleId + ")", ex);
		}
	}
	
	protected void updateData(Map<String, String> data)
	{
		this.data.putAll(data);
		// After the two steps this map holds exactly the keys of the given map with its values;
		// any other keys are removed.
		this.data.keySet().retainAll(data.keySet());
	}

	@Override
	public Map<String, String> getMap() {
		// Returns the live map, so changes made through it change these settings.
		return data;
	}
}
