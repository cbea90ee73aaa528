package ru.seltevo.oss.systems.inventory.resource.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

import java.util.List;
import java.util.Set;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.ConfigParameter;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceManagerMethod;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceTreeFilter;

@WebService
public interface DeviceService<D extends Device<D, T>, T extends DeviceType>
{
	public DeviceGroup deviceGroupGet( @WebParam(name = "id") int id )
		throws BGException;

	public DeviceGroup deviceGroupRoot()
		throws BGException;

	public void deviceGroupDelete( @WebParam(name = "id") int id )
		throws BGException;

	public int deviceGroupUpdate( @WebParam(name = "b") DeviceGroup b )
		throws BGException;

	public List<T> deviceTypeList()
		throws BGException;

	public List<IdTitle> deviceTypeTitleList()
		throws BGException;

	public T deviceTypeGet( @WebParam(name = "id") int id )
		throws Exception;

	public void deviceTypeDelete( @WebParam(name = "id") int id )
		throws Exception;

	public int deviceTypeUpdate( @WebParam(name = "d") T d )
		throws Exception;

	public D deviceRoot( @WebParam(name = "deviceTreeFilter") DeviceTreeFilter deviceTreeFilter )
		throws BGException;

	public D deviceGet( @WebParam(name = "id") int id )
		throws Exception;

	public int deviceUpdate( @WebParam(name = "device") D device )
		throws Exception;

	public boolean deviceTreeReorder( @WebParam(name = "srcId") int srcId, @WebParam(name = "dstId") int dstId, @WebParam(name = "step") byte step )
		throws Exception;

	public String deviceConfigPreview( @WebParam(name = "id") int id )
		throws Exception;

	public void deviceMove( @WebParam(name = "id") int id, @WebParam(name = "children") Set<Integer> children )
		throws BGException;

	public void deviceDelete( @WebParam(name = "id") int id )
		throws Exception;

	public List<D> deviceList( @WebParam(name = "deviceTypeId") int deviceTypeId )
		throws BGException;

	public List<DeviceManagerMethod> deviceManagerMethodList( @WebParam(name = "deviceTypeId") int deviceTypeId )
		throws Exception;

	public List<ConfigParameter> configParameterList( @WebParam(name = "className") String className )
		throws BGException, BGMessageException;
}
