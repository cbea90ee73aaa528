package ru.seltevo.oss.systems.inventory.service.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.Date;
import java.util.List;
import java.util.Set;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;

@WebService
public interface ServiceService
{
	public List<ServiceSpec> serviceSpecList( @WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "title") String title )
		throws Exception;

	public ServiceSpec serviceSpecTree( @WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "title") String title )
		throws Exception;

	public ServiceSpec serviceSpecGet( @WebParam(name = "id") int id )
		throws BGException;

	public int serviceSpecUpdate( @WebParam(name = "serviceSpec") ServiceSpec serviceSpec )
		throws BGException;

	public void serviceSpecDelete( @WebParam(name = "id") int id )
		throws BGException;

	public void serviceSpecMove( @WebParam(name = "id") int id, @WebParam(name = "ids") Set<Integer> ids )
		throws Exception;

	public List<Service> serviceList( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId )
		throws Exception;

	public int serviceUpdate( @WebParam(name = "service") Service service )
		throws BGException;

	public void serviceDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "id") int id )
		throws BGException;

	public void serviceDeleteByProduct( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId )
		throws BGException;
}
