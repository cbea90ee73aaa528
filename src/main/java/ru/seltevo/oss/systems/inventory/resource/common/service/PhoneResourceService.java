package ru.seltevo.oss.systems.inventory.resource.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.Date;
import java.util.List;
import java.util.Set;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResourceSubscription;

@WebService
public interface PhoneResourceService
{
	public List<PhoneCategory> phoneCategoryList()
		throws Exception;

	public PhoneCategory phoneCategoryRoot()
		throws Exception;

	public int phoneCategoryUpdate( @WebParam(name = "category") PhoneCategory category )
		throws Exception;

	public void phoneCategoryDelete( @WebParam(name = "id") int id )
		throws Exception;

	public List<PhoneResource> phoneResourceList( @WebParam(name = "categoryId") int categoryId )
		throws Exception;

	public void phoneResourceDelete( @WebParam(name = "id") int id )
		throws Exception;

	public PhoneResource phoneResourceGet( @WebParam(name = "id") int id )
		throws Exception;

	public int phoneResourceUpdate( @WebParam(name = "resource") PhoneResource resource )
		throws Exception;

	public Result<PhoneResourceSubscription> phoneSubscriptionList( @WebParam(name = "phoneResourceId") int phoneResourceId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "page") Page page )
		throws Exception;

	public List<Long> phoneFreeList( @WebParam(name = "categoryId") Integer categoryId, @WebParam(name = "resourceIds") Set<Integer> resourceIds, @WebParam(name = "date") Date date, @WebParam(name = "numberFilter") String numberFilter, @WebParam(name = "maxCount") int maxCount )
		throws Exception;

	public boolean phoneResourceSubscribe( @WebParam(name = "phone") long phone, @WebParam(name = "subscriberId") int subscriberId, @WebParam(name = "subscriberTitle") String subscriberTitle, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo )
		throws Exception;

	public void phoneResourceUnsubscribe( @WebParam(name = "subscriberId") int subscriberId )
		throws Exception;

	public void phoneResourceImport( @WebParam(name = "categoryId") int categoryId, @WebParam(name = "importData") String importData )
		throws Exception;
}
