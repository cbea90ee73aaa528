package ru.seltevo.oss.systems.order.product.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.Date;
import java.util.List;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOffering;

@WebService
public interface ProductOrderService
{
	public List<ProductOffering> productTariffOfferingList( @WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "tariffId") int tariffId, @WebParam(name = "time") Date time, @WebParam(name = "availableOnly") boolean availableOnly )
		throws Exception;

	public ProductOffering productOfferingGet( @WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "contractId") int contractId, @WebParam(name = "accountId") int accountId, @WebParam(name = "productSpecId") int productSpecId, @WebParam(name = "activationModeId") int activationModeId, @WebParam(name = "time") Date time, @WebParam(name = "availableOnly") boolean availableOnly, @WebParam(name = "customer") boolean customer )
		throws BGException;

	public List<ProductOffering> productOfferingList( @WebParam(name = "moduleId") Integer moduleId, @WebParam(name = "contractId") int contractId, @WebParam(name = "accountId") int accountId, @WebParam(name = "productSpecId") int productSpecId, @WebParam(name = "time") Date time, @WebParam(name = "availableOnly") boolean availableOnly, @WebParam(name = "customer") boolean customer )
		throws BGException;

	public List<Product> activeProductList( @WebParam(name = "contractId") int contractId, @WebParam(name = "accountId") int accountId, @WebParam(name = "time") Date time )
		throws Exception;

	public int productActivate( @WebParam(name = "product") Product product, @WebParam(name = "customer") boolean customer, @WebParam(name = "sync") boolean sync )
		throws Exception;

	@WebMethod( operationName = "productActivateAtTime" )
	@RequestWrapper( className = "ru.seltevo.oss.systems.order.product.common.service.jaxws.ProductActivateAtTime" )
	@ResponseWrapper( className = "ru.seltevo.oss.systems.order.product.common.service.jaxws.ProductActivateAtTimeResponse" )
	public int productActivate( @WebParam(name = "product") Product product, @WebParam(name = "time") Date time, @WebParam(name = "customer") boolean customer, @WebParam(name = "sync") boolean sync )
		throws Exception;

	public void productDeactivate( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId, @WebParam(name = "time") Date time, @WebParam(name = "customer") boolean customer, @WebParam(name = "sync") boolean sync )
		throws Exception;

	@WebMethod( operationName = "productDeactivateNow" )
	@RequestWrapper( className = "ru.seltevo.oss.systems.order.product.common.service.jaxws.ProductDeactivateNow" )
	@ResponseWrapper( className = "ru.seltevo.oss.systems.order.product.common.service.jaxws.ProductDeactivateNowResponse" )
	public void productDeactivate( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId, @WebParam(name = "time") Date time, @WebParam(name = "customer") boolean customer, @WebParam(name = "sync") boolean sync, @WebParam(name = "now") boolean now )
		throws Exception;

	public void productReactivate( @WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId, @WebParam(name = "sync") boolean sync )
		throws Exception;

	public void isAllowProductActivate( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "contractId") int contractId )
		throws BGException, BGMessageException;

	public List<ProductOffering> productAvailableList( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "contractId") int contractId, @WebParam(name = "date") Date date )
		throws BGException, BGMessageException;
}
