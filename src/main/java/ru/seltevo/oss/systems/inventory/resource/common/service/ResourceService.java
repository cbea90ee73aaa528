package ru.seltevo.oss.systems.inventory.resource.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceNet;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceRange;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResourceSubscription;

@WebService
public interface ResourceService
{
	public List<VlanResource> vlanResourceList( @WebParam(name = "categoryId") int categoryId )
		throws Exception;

	public VlanResource vlanResourceGet( @WebParam(name = "id") int id )
		throws Exception;

	public void vlanResourceDelete( @WebParam(name = "id") int id )
		throws BGException;

	public int vlanResourceUpdate( @WebParam(name = "resource") VlanResource resource )
		throws Exception;

	public Integer freeVlan( @WebParam(name = "vlanResourceCategoryIds") Set<Integer> vlanResourceCategoryIds, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo )
		throws Exception;

	public Integer nextFreeVlan( @WebParam(name = "vlanResourceCategoryId") int vlanResourceCategoryId, @WebParam(name = "deviceId") int deviceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo )
		throws Exception;

	public boolean vlanResourceSubscribe( @WebParam(name = "vlan") int vlan, @WebParam(name = "subscriberType") short subscriberType, @WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "subscriberTitle") String subscriberTitle, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "vlanResourceCategoryIds") Set<Integer> vlanResourceCategoryIds, @WebParam(name = "isVlanPersonal") boolean isVlanPersonal )
		throws Exception;

	public void vlanResourceUnsubscribe( @WebParam(name = "subscriberId") int subscriberId )
		throws BGException;

	@WebMethod( operationName = "vlanResourceUnsubscribeByType" )
	@RequestWrapper( className = "ru.seltevo.oss.systems.inventory.resource.common.service.jaxws.VlanResourceUnsubscribeByType" )
	@ResponseWrapper( className = "ru.seltevo.oss.systems.inventory.resource.common.service.jaxws.VlanResourceUnsubscribeByTypeResponse" )
	public void vlanResourceUnsubscribe( @WebParam(name = "subscriberType") short subscriberType, @WebParam(name = "subscriberId") int subscriberId )
		throws BGException;

	public List<VlanResourceSubscription> vlanSubscriptionList1( @WebParam(name = "vlanResourceId") int vlanResourceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo )
		throws BGException;

	public Result<VlanResourceSubscription> vlanSubscriptionList( @WebParam(name = "vlanResourceId") int vlanResourceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "page") Page page )
		throws BGException;

	public IpCategory ipCategoryRoot()
		throws Exception;

	public List<IpCategory> ipCategoryList()
		throws Exception;

	public int ipCategoryUpdate( @WebParam(name = "category") IpCategory category )
		throws BGException;

	public void ipCategoryDelete( @WebParam(name = "id") int id )
		throws Exception;

	public List<IpResource> ipResourceList( @WebParam(name = "categoryIds") Collection<Integer> categoryIds )
		throws Exception;

	public void ipResourceDelete( @WebParam(name = "id") int id, @WebParam(name = "skipSubscriptionCheck") boolean skipSubscriptionCheck )
		throws Exception;

	public int ipResourceUpdate( @WebParam(name = "resource") IpResource resource, @WebParam(name = "skipSubscriptionCheck") boolean skipSubscriptionCheck )
		throws Exception;

	public List<IpResourceNet> freeIpResourceNetList( @WebParam(name = "ipResourceCategoryIds") Collection<Integer> ipResourceCategoryIds, @WebParam(name = "ipResourceIds") Collection<Integer> ipResourceIds, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "mask") int mask, @WebParam(name = "max") int max, @WebParam(name = "filter") String filter )
		throws Exception;

	public List<IpResourceRange> freeIpResourceRangeList( @WebParam(name = "ipResourceCategoryIds") Collection<Integer> ipResourceCategoryIds, @WebParam(name = "ipResourceIds") Collection<Integer> ipResourceIds, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "range") int range, @WebParam(name = "max") int max, @WebParam(name = "filter") String filter )
		throws Exception;

	public void ipResourceUnsubscribe( @WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "ipResourceSubscriptionId") int ipResourceSubscriptionId, @WebParam(name = "addressFrom") byte[] addressFrom, @WebParam(name = "addressTo") byte[] addressTo )
		throws Exception;

	public IpResourceSubscription ipResourceSubscribe( @WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "subscriberTitle") String subscriberTitle, @WebParam(name = "ipResourceCategoryIds") Collection<Integer> ipResourceCategoryIds, @WebParam(name = "ipResourceId") int ipResourceId, @WebParam(name = "addressFrom") byte[] addressFrom, @WebParam(name = "addressTo") byte[] addressTo, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo )
		throws BGException;

	public VlanCategory vlanCategoryRoot()
		throws Exception;

	public int vlanCategoryUpdate( @WebParam(name = "category") VlanCategory category )
		throws BGException;

	public void vlanCategoryDelete( @WebParam(name = "id") int id )
		throws Exception;

	public Result<IpResourceSubscription> ipSubscriptionList( @WebParam(name = "ipResourceId") int ipResourceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "page") Page page )
		throws Exception;

	public IpResource ipResourceGet( @WebParam(name = "id") int id )
		throws Exception;
}
