/*
 * Exposes service specifications and contract services through a web-service endpoint, mapping
 * each call onto a directory, a DAO or both. Specification reads go to the shared ServiceSpec
 * directory unless a filter is supplied, in which case a fresh ServiceSpecDao queries the
 * database; writes and deletes always go through the directory. Contract services use one
 * ServiceDao that is created lazily on the first call and kept afterwards. init must have run
 * before any specification call, because it fills serviceSpecDir. Failures in update and delete
 * methods are rethrown wrapped in BGException.
 */
package ru.seltevo.oss.systems.inventory.service.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Node;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;
import ru.seltevo.oss.systems.inventory.service.server.bean.ServiceDao;
import ru.seltevo.oss.systems.inventory.service.server.bean.ServiceSpecDao;

/**
 * Реализация сервиса управления услугами.
 */
@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.service.common.service.ServiceService")
public class ServiceServiceImpl extends AbstractService
		implements ServiceService
{
	/**
	 * Created lazily by getServiceDao and then reused, so every later service call uses the
	 * connection obtained on the first call.
	 */
	private ServiceDao serviceDao;

	/**
	 * Set only in init and read by the specification list, get, update and delete methods.
	 */
	private Directory<ServiceSpec> serviceSpecDir;

	/**
	 * Builds the DAO on the first call only; later calls return the same instance.
	 */
	private ServiceDao getServiceDao()
	{
		if(serviceDao==null)
		{
			serviceDao = new ServiceDao(getConnection());
		}
		return serviceDao;
	}

	/**
	 * Runs after construction, and it needs the inherited context to be ready before it can fetch
	 * the directory.
	 */
	@PostConstruct
	void init() throws BGException
	{
		serviceSpecDir = context.getDirectory(ServiceSpec.class, 0);
	}

	/**
	 * A null moduleId falls back to the instance's own moduleId when that is positive. Because &&
	 * binds tighter than ||, the database is queried when any one filter is present; otherwise the
	 * whole directory is returned. Example: moduleId null, this.moduleId 0 and no dates or title
	 * gives serviceSpecDir.list(), while moduleId 3 gives a DAO query for module 3.
	 */
	public List<ServiceSpec> serviceSpecList(Integer moduleId, Date dateFrom, Date dateTo, String title) throws Exception
	{
		if(moduleId==null && this.moduleId>0)
			moduleId = this.moduleId;
		
		if( moduleId!=null && moduleId.intValue()>=0 || dateFrom!=null || dateTo!=null || !Utils.isBlankString(title) )
			return new ServiceSpecDao(getConnection(), 0).list(moduleId!=null ? moduleId.intValue() : -1, dateFrom, dateTo, title, null);
		else
			return serviceSpecDir.list();
	}

	public ServiceSpec serviceSpecTree(Integer moduleId, Date dateFrom, Date dateTo, String title) throws Exception
	{
		// Takes the same filters as serviceSpecList, so filtered and unfiltered trees come from
		// different sources.
		List<ServiceSpec> list = serviceSpecList(moduleId, dateFrom, dateTo, title);
		ServiceSpec model = new ServiceSpec();
		model.setTitle( "Сервисы" );
		// The new ServiceSpec with its fixed title serves as the root node under which TreeUtils
		// arranges the listed specs.
		return TreeUtils.tree( list, (Node)model );
	}

	public ServiceSpec serviceSpecGet(int id) throws BGException
	{
		return serviceSpecDir.get(id);
	}

	public int serviceSpecUpdate(ServiceSpec serviceSpec) throws BGException
	{
		try {
			serviceSpecDir.update(serviceSpec);
			// Returns the id as read from the bean after the directory update.
			return serviceSpec.getId();
		} catch(Exception ex) {
			throw new BGException(ex);
		}
	}

	public void serviceSpecDelete(int id) throws BGException
	{
		try {
			serviceSpecDir.delete(id);
		} catch(Exception ex) {
			throw new BGException(ex);
		}
	}

	public void serviceSpecMove(int id, Set<Integer> ids) throws Exception
	{
		// The try-with-resources block closes the DAO after the move, whether or not the move
		// succeeds.
		try(ServiceSpecDao dao = new ServiceSpecDao(getConnection(), 0)) {
			dao.move(id, ids);
		}
	}

	@Override
	public List<Service> serviceList(int contractId, int productId) throws Exception {
		return getServiceDao().list(contractId, productId);
	}

	@Override
	public int serviceUpdate(Service service) throws BGException {
		try {
			getServiceDao().update(service);
			return service.getId();
		} catch(Exception ex) {
			throw new BGException(ex);
		}
	}

	@Override
	public void serviceDelete(int contractId, int id) throws BGException {
		try {
			getServiceDao().delete(contractId, id);
		} catch(Exception ex) {
			throw new BGException(ex);
		}
	}

	@Override
	public void serviceDeleteByProduct(int contractId, int productId) throws BGException {
		try {
			getServiceDao().deleteByProduct(contractId, productId);
		} catch(Exception ex) {
			throw new BGException(ex);
		}
	}

}
