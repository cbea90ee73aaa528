package ru.seltevo.oss.systems.inventory.resource.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.Date;
import java.util.List;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DevicePortSubscription;

@WebService
public interface DeviceInterfaceService
{
	public List<DeviceInterface> devicePortList( @WebParam(name = "deviceId") int deviceId )
		throws BGException;

	@WebMethod( operationName = "devicePortListWithSubscription" )
	@RequestWrapper( className = "ru.seltevo.oss.systems.inventory.resource.common.service.jaxws.DevicePortListWithSubscription" )
	@ResponseWrapper( className = "ru.seltevo.oss.systems.inventory.resource.common.service.jaxws.DevicePortListWithSubscriptionResponse" )
	public List<DeviceInterface> devicePortList( @WebParam(name = "deviceId") int deviceId, @WebParam(name = "loadSubscription") boolean loadSubscription )
		throws BGException;

	public DeviceInterface devicePort( @WebParam(name = "deviceId") int deviceId, @WebParam(name = "port") int port )
		throws BGException;

	public void devicePortDelete( @WebParam(name = "deviceId") int deviceId, @WebParam(name = "port") int port )
		throws BGException;

	public void devicePortUpdate( @WebParam(name = "port") DeviceInterface port, @WebParam(name = "deviceTypeUpdate") boolean deviceTypeUpdate )
		throws Exception;

	public void devicePortCommentUpdate( @WebParam(name = "deviceInterface") DeviceInterface deviceInterface )
		throws BGException;

	public boolean devicePortSubscribe( @WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "subscriberTitle") String subscriberTitle, @WebParam(name = "deviceId") int deviceId, @WebParam(name = "port") int port, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "isInterfacePersonal") boolean isInterfacePersonal )
		throws BGException;

	public void devicePortUnsubscribe( @WebParam(name = "subscriberId") int subscriberId )
		throws BGException;

	public Result<DevicePortSubscription> devicePortSubscriptionList( @WebParam(name = "deviceId") int deviceId, @WebParam(name = "port") int port, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "page") Page page )
		throws BGException;

	public Integer nextFreeInterface( @WebParam(name = "deviceId") int deviceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo )
		throws BGException;

	public List<DeviceInterface> deviceInterfaceListFree( @WebParam(name = "deviceId") int deviceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "interfaceTitle") String interfaceTitle )
		throws BGException;
}
