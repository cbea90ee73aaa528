/*
 * Keeps the documents received from the server on the client, each with the version the server
 * assigned. getVersion supplies the value to send in the cache_directory request. getDocument
 * reads the server's reply, replaces the stored copy when the reply carries another version, and
 * returns the stored document.
 */
package seltevo.billing.common.cache;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.XMLUtils;

public class CacheManagerClient {
	
	private static CacheManagerClient cacheManager = null; 
	private Map<String, CacheItem> cacheMap = new HashMap<String, CacheItem>();
	
	private CacheManagerClient(){
	}
	
	public static CacheManagerClient getCacheManager(){
		if(cacheManager == null){
			cacheManager = new CacheManagerClient();
		}
		return cacheManager;
	}
	
	/**
	 * Возвращает версию документа из кеша
	 * @param key Ключ документа
	 * @return версия документа или 0, если такой документ не загружен в кеш 
	 */
	public long getVersion(String key) {
		CacheItem item = get(key);
		if(item != null){
			return item.getVersion();
		}
		// 0 for an unknown key differs from any clock-based version the server builds, so the
		// server replies with the document.
		return 0;
	}
	
	/**
	 * Удаляет документ из кеша
	 * @param key Ключ документа
	 * @return удален/не удален 
	 */
	public boolean removeDocument(String key) {
		boolean result = false;
		if(key != null){
			CacheItem cacheItem = cacheMap.remove(key);
			result = cacheItem != null;
		}
		return result;
	}
	
	private CacheItem get(String key) {
		CacheItem cacheItem = null;
		if(key != null){
			cacheItem = cacheMap.get(key);
		}
		return cacheItem;
	}
	
	private void put(CacheItem cacheItem) {
		if(cacheItem != null){
			cacheMap.put(cacheItem.getKey(), cacheItem);
		}
	}
	
	
	public Document getDocument(Document doc, String key) throws Exception {
		Document resultDoc = null;
		// Without a reply, the stored copy is returned directly.
		if(doc == null){
			resultDoc = get(key).getDocument();
		}else{
			long ourVersion = getVersion(key);
			// If the reply has no entry for this key, the loop ends without a match and null is
			// returned.
			for (Element item : XMLUtils.selectElements(doc.getDocumentElement(), "cache_directory/document")) {
				String itemKey = item.getAttribute("key");
				if (!itemKey.equals(key)) {
					continue;
				}
				long version = Long.valueOf(item.getAttribute("version"));
				if(ourVersion != version){
					CacheItem cacheItem = new CacheItem();
					cacheItem.setKey(key);
					cacheItem.setVersion(version);
					// The first child of the entry is the "data" root the server appended; it is
					// copied into a fresh document so the reply can be discarded.
					Node cacheData = item.getFirstChild();
					Document cacheDoc = XMLUtils.newDocument(); 
					cacheDoc.appendChild(cacheDoc.importNode(cacheData, true));
					cacheItem.setDocument(cacheDoc);
					put(cacheItem);
				}
				// When the versions match, the reply carries no body and the previously stored
				// copy is returned.
				resultDoc = get(key).getDocument();
				break;
			}
		} 
		return resultDoc;
	}
}
