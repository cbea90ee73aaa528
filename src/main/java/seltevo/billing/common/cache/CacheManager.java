/*
 * Serves versioned XML documents to clients. The request parameter lists key:version pairs, and
 * for each key the manager returns the version it holds and, when the version sent differs, the
 * document itself. Documents are built on demand by loader classes registered by key at
 * construction, from plugin extensions and from installed modules' server extensions. A loader is
 * instantiated by reflection and fills a "data" root, and the result is cached with the build time
 * as its version. getXML is synchronized and stores the request context in fields that
 * getCacheItem passes on to loaders.
 */
package seltevo.billing.common.cache;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginManagerBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

/**
 * Менеджер клиентского кеша.
 * Структура запроса: 
 * <param name="cache_directory" value="doc_key_1:doc_version_1;doc_key_2:doc_version_2; ... "/>
 */
public class CacheManager extends BGLogger {
	
	/**
	 * Single instance, created lazily by getCacheManager under the class lock.
	 */
	private static CacheManager cacheManager = null; 
	/**
	 * Maps a key to its latest built document; the concurrent map lets removeDocument, which is
	 * not synchronized, run alongside getXML.
	 */
	private Map<String, CacheItem> cacheMap = new ConcurrentHashMap<String, CacheItem>();
	/**
	 * Maps a key to a loader class name and is filled once in the constructor; for the same key a
	 * later entry replaces an earlier one.
	 */
	private Map<String, String> docLoadersMap = new HashMap<String, String>();  //Список подключенных модулей загрузки документов 
	/**
	 * Request context is overwritten by init at the start of each getXML call and read from there
	 * by getCacheItem.
	 */
	Setup setup;
	HttpServletRequest request;
	HttpServletResponse response;
	ServletContext servletContext;
	
	private CacheManager() {
		super();
		try {
			loadDocLoaders();
		} catch (Exception ex) {
			// A failure while reading extensions is only logged, so the loader map may be partial
			// or empty and the affected keys yield no document.
			logError(ex);
		}
	}
	
	private void init(Setup setup, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
		this.setup = setup;
		this.request = request;
		this.response = response;
		this.servletContext = servletContext;
   }
	
	public static synchronized CacheManager getCacheManager(){
		if(cacheManager == null){
			cacheManager = new CacheManager();
		}
		return cacheManager;
	}

	/**
	 * Удаляет документ из кеша
	 * @param key Ключ документа
	 * @return удален/не удален 
	 */
	public boolean removeDocument(String key) {
		boolean result = false;
		if(key != null){
			// The next getXML for this key misses the map and rebuilds the document.
			CacheItem cacheItem = cacheMap.remove(key);
			result = cacheItem != null;
		}
		return result;
	}
	
	private CacheItem getCacheItem(String key, long version) {
		CacheItem cacheItem = get(key);
		// A missing item or any version other than the one sent causes a rebuild. For example,
		// cached 1700 and sent 1600 gives a new build stamped with the current time.
		if (cacheItem == null || !checkVersion(cacheItem, version)) {
			loadDocument(key, setup, request, response, servletContext);
			// Re-read from the map; the value stays null when no loader is registered or the build
			// failed.
			cacheItem = get(key);
		}
		return cacheItem;
	}
	
	public synchronized void getXML(Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
		init(setup, request, response, servletContext);
		String dirList = request.getParameter("cache_directory");
        if (dirList != null) {
        	// For "a:0;b:1700" this gives two entries. An entry without ':' or with a non-numeric
        	// version throws and ends the call, but entries already handled stay appended.
        	String dirs[] = dirList.split(";");
    		Element xml = XMLUtils.createElement(rootNode, "cache_directory");
        	for(int i=0; i<dirs.length; i++){
        		String dir[] = dirs[i].split(":");
        		loadXML(xml, dir[0], Long.valueOf(dir[1]));
        	}
    	}
	}
	
	/**
	 * Keys for which no item could be built are left out of the reply entirely.
	 */
	private void loadXML(Element xml, String key, long version) {
		CacheItem item = getCacheItem(key, version);
		if (item != null) {
			Element docElement = XMLUtils.createElement(xml, "document");
    		docElement.setAttribute("key", key);
			docElement.setAttribute("version", String.valueOf(item.getVersion()));
    		// After a rebuild the version is the build time, so a client with another version gets
    		// the body; a matching version gets only key and version.
    		if(item.getVersion() != version){
    			Document itemDocument = item.getDocument();
    			if(itemDocument != null){
    				Document ownerDocument = docElement.getOwnerDocument();
    				// importNode makes a deep copy in the response document because DOM nodes
    				// cannot move between documents; the cached document stays unchanged.
    				docElement.appendChild(ownerDocument.importNode(itemDocument.getFirstChild(), true));
    			}
    		}
		}
	}
	
	private CacheItem loadDocument(String key, Setup setup, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
		CacheItem cacheItem = null; 
		String className = null; 
		try {
			className = docLoadersMap.get(key);
			if(className != null){
				// The loader class needs a public no-argument constructor, and a new instance is
				// made for every build.
				CacheDocumentLoader loader = (CacheDocumentLoader) Class.forName(className).getConstructor().newInstance();
				Document doc = XMLUtils.newDocument();
	    		Element rootNode = doc.createElement("data");
	    		doc.appendChild(rootNode);
	    		loader.loadDocument(key, setup, rootNode, request, response, servletContext);
				cacheItem = new CacheItem();
				cacheItem.setDocument(doc);
				cacheItem.setKey(key);
				// The version is the build time in milliseconds, so two builds in the same
				// millisecond share a version.
				cacheItem.setVersion(System.currentTimeMillis());
				put(cacheItem);
			 }
		} catch (Exception ex) {
			// Any failure here, whether lookup, cast or the loader's own exception, is logged with
			// this message, nothing is cached and null is returned.
			logError("Class not found [" + className +"]", ex);
		}
		return cacheItem;
	}
	
	private void put(CacheItem cacheItem) {
		if(cacheItem != null){
			cacheMap.put(cacheItem.getKey(), cacheItem);
		}
	}
	
	private CacheItem get(String key) {
		CacheItem cacheItem = null;
		if(key != null){
			cacheItem = cacheMap.get(key);
		}
		return cacheItem;
	}
	
	private long getVersion(String key) {
		CacheItem cacheItem = get(key);
		return getVersion(cacheItem);
	}
	private long getVersion(CacheItem cacheItem) {
		// -1 marks a missing item; getCacheItem tests for null first, so a sent -1 never matches a
		// missing item there.
		long version = -1;
		if(cacheItem != null){
			version = cacheItem.getVersion();
		}
		return version;
	}
	
	/**
	 * Сравнивает версию текущего элемента кеша и версию, поступившую с запросом
	 * @param key Ключ документа
	 * @param version Версия документа, поступившая с запросом
	 * @return true Версии равны, кеш не изменился; false  Версии не равны, кеш изменился, необходимо перегрузить данные из кеша
	 */
	public boolean checkVersion(String key, long version) {
		return (version == getVersion(key));
	}
	/**
	 * Сравнивает версию текущего элемента кеша и версию, поступившую с запросом
	 * @param cacheItem Из кеша
	 * @param version Версия документа, поступившая с запросом
	 * @return true Версии равны, кеш не изменился; false  Версии не равны, кеш изменился, необходимо перегрузить данные из кеша
	 */
	public boolean checkVersion(CacheItem cacheItem, long version) {
		return (version == getVersion(cacheItem));
	}
	
	
	private void loadDocLoaders() throws Exception {
		// Plugin extensions are read first, so module extensions below override them for the same
		// key.
		for (BGPlugInElement extension : BGPluginManagerBase.getManager().getExtensions("seltevo.billing.common.cache.CacheManager", false)) {
			loadDocLoader(extension.getElement());
		}
		for(BGInstalledModule instModule : ModuleCache.getInstance().getInstalledModulesList()) {
			Element extension = instModule.getServerExtensionMap().get("seltevo.billing.common.cache.CacheManager");
            if (extension != null) {
            	loadDocLoader(extension);
            }
        }
	}
	
	private void loadDocLoader(Element element) throws Exception {
		for (Element loader : XMLUtils.selectElements(element, "loader")) {
			String key = loader.getAttribute("key");
			String className = loader.getAttribute("class");
			if (key != null && className != null) {
				docLoadersMap.put(key, className);
			}
		}
	}
}
