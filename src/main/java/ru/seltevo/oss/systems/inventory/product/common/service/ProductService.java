package ru.seltevo.oss.systems.inventory.product.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Date;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.common.xml.XmlAdapters;

@WebService
public interface ProductService
{
	public ProductSpec productSpecGet( @WebParam(name = "id") int id )
		throws BGException;

	public ProductSpec productSpecGetByIdentifier( @WebParam(name = "identifier") String identifier )
		throws BGException;

	public List<ProductSpec> productSpecList( @WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "title") String title, @WebParam(name = "entityFilter") List<FilterEntityAttr> entityFilter )
		throws Exception;

	public ProductSpec productSpecRoot( @WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "dateFrom") Date dateFrom, @WebParam(name = "dateTo") Date dateTo, @WebParam(name = "title") String title, @WebParam(name = "entityFilter") List<FilterEntityAttr> entityFilter )
		throws Exception;

	public int productSpecUpdate( @WebParam(name = "productSpec") ProductSpec productSpec )
		throws BGException;

	public void productSpecDelete( @WebParam(name = "id") int id )
		throws BGException;

	public List<ProductSpecActivationMode> productSpecActivationModeList()
		throws BGException;

	public ProductSpecActivationMode productSpecActivationModeGet( @WebParam(name = "id") int id )
		throws BGException, BGMessageException;

	public int productSpecActivationModeUpdate( @WebParam(name = "productSpecActivationMode") ProductSpecActivationMode productSpecActivationMode )
		throws BGException, BGMessageException;

	public void productSpecActivationModeDelete( @WebParam(name = "id") int id )
		throws Exception;

	public void productSpecMove( @WebParam(name = "id") int id, @WebParam(name = "ids") java.util.Set<Integer> ids )
		throws BGException;

	public List<ProductSpecServiceLink> serviceLinkList( @WebParam(name = "productSpecId") int productSpecId, @WebParam(name = "date") Date date )
		throws BGException;

	public void serviceLinkUpdate( @WebParam(name = "productSpecId") int productSpecId, @WebParam(name = "linkList") java.util.List<ProductSpecServiceLink> linkList )
		throws BGException;

	public List<Product> productList( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "contractId") int contractId, @WebParam(name = "accountId") int accountId, @WebParam(name = "kernel") boolean kernel, @WebParam(name = "timeFrom") Date timeFrom, @WebParam(name = "timeTo") Date timeTo, @WebParam(name = "intersectTimeFrom") Date intersectTimeFrom, @WebParam(name = "intersectTimeTo") Date intersectTimeTo, @WebParam(name = "nonActive") boolean nonActive )
		throws Exception;

	@WebMethod( operationName = "productListWithPeriods" )
	@RequestWrapper( className = "ru.seltevo.oss.systems.inventory.product.common.service.jaxws.ProductListWithPeriods" )
	@ResponseWrapper( className = "ru.seltevo.oss.systems.inventory.product.common.service.jaxws.ProductListWithPeriodsResponse" )
	public List<Product> productList( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "contractId") int contractId, @WebParam(name = "accountId") int accountId, @WebParam(name = "kernel") boolean kernel, @WebParam(name = "timeFrom") Date timeFrom, @WebParam(name = "timeTo") Date timeTo, @WebParam(name = "intersectTimeFrom") Date intersectTimeFrom, @WebParam(name = "intersectTimeTo") Date intersectTimeTo, @WebParam(name = "nonActive") boolean nonActive, @WebParam(name = "needProductPeriods") boolean needProductPeriods )
		throws Exception;

	public Product productGet( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId )
		throws BGException;

	public int productUpdate( @WebParam(name = "product") Product product )
		throws BGException;

	public void productDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId )
		throws BGException;

	public int productPeriodUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "productPeriod") ProductPeriod productPeriod )
		throws BGException;

	public void productPeriodDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "productPeriodId") int productPeriodId )
		throws BGException;

	public List<ProductPeriod> productPeriodList( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId )
		throws BGException;

	public List<String[]> getIncompatibleItems( @WebParam(name = "moduleId") int moduleId )
		throws BGException;

	@XmlJavaTypeAdapter( value = XmlAdapters.JSONAdapter.class, type = JSONObject.class )
	public JSONObject productSpecTree( @WebParam(name = "moduleId") int moduleId )
		throws BGException, BGMessageException;

	public void productTreeReorder( @WebParam(name = "srcProductId") int srcProductId, @WebParam(name = "parentProductId") int parentProductId, @WebParam(name = "childIndex") int childIndex )
		throws BGException, BGMessageException;
}
