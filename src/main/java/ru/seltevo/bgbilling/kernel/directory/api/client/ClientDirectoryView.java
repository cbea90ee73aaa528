/*
 * Implements Directory by sending every call through a CachedDirectory, with the given service as
 * its backing source. When cached is true, the cache is the shared, versioned one from
 * ClientDirectoryInfo for the module. Otherwise the view gets a private cache starting at version
 * 0 that lives only as long as the view.
 */
package ru.seltevo.bgbilling.kernel.directory.api.client;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.ws.common.WSLinkedClient;
import ru.seltevo.bgbilling.kernel.directory.api.common.CachedDirectory;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.model.Id;

class ClientDirectoryView<K extends Id> implements Directory<K>
{
	private final Directory<K> service;
	private final CachedDirectory<K> cache;

	public ClientDirectoryView(WSLinkedClient context, ClientDirectoryInfo<K> info, int moduleId, Directory<K> service, boolean cached) throws Exception
	{
		this.service = service;
		if (cached)
		{
			cache = info.getCache(context, moduleId);
		}
		else
		{
			cache = new CachedDirectory<>(new AtomicLong());
		}
	}

	// implements Directory<K>
	public K get(int id) throws BGException
	{
		try
		{
			// Any exception from the cache or service is wrapped, because this method may only
			// throw BGException.
			return cache.get(service, id);
		}
		catch (Exception ex)
		{
			throw new BGException(ex);
		}
	}

	// implements Directory<K>
	public K get(String title) throws BGException
	{
		return cache.get(service, title);
	}

	// implements Directory<K>
	public List<K> list() throws Exception
	{
		return cache.list(service);
	}

	// implements Directory<K>
	public void update(K k) throws Exception
	{
		cache.update(service, k);
	}

	// implements Directory<K>
	public int delete(int id) throws Exception
	{
		return cache.delete(service, id);
	}
}
