package ru.seltevo.oss.systems.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceInterfaceService;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;
import ru.seltevo.oss.systems.inventory.service.common.bean.ServiceSpec;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;
import ru.seltevo.oss.systems.inventory.service.server.bean.ServiceDao;
import ru.seltevo.oss.systems.order.product.common.service.ProductOrderService;

/**
 * Catalogue: service specs (ServiceSpecForm), product specs with their service links and tree
 * (ProductSpecForm, ProductSpecServiceLinkPanel, ProductSpecPanel), domains (DomainPanel), and the
 * resource/order services the module screens open.
 */
public class CatalogueTest
	extends ServerTestBase
{

	private static JSONObject child( JSONObject node, int id )
	{
		JSONArray children = node.optJSONArray( "children" );
		for( int i = 0; children != null && i < children.length(); i++ )
		{
			if( children.getJSONObject( i ).getInt( "id" ) == id )
			{
				return children.getJSONObject( i );
			}
		}
		return null;
	}

	@Test
	public void productSpecWithServiceLinkIsSavedShownInTreeAndDeleted()
		throws Exception
	{
		ServiceService serviceService = port( ServiceService.class );
		ProductService productService = port( ProductService.class );

		ServiceSpec serviceSpec = new ServiceSpec();
		serviceSpec.setTitle( "Услуга" + System.nanoTime() );
		serviceSpec.setIdentifier( "" );
		serviceSpec.setComment( "" );
		int serviceSpecId = serviceService.serviceSpecUpdate( serviceSpec );
		assertEquals( serviceSpec.getTitle(), serviceService.serviceSpecGet( serviceSpecId ).getTitle() );
		assertTrue( serviceService.serviceSpecTree( null, null, null, null ).getChildren().stream().anyMatch( s -> s.getId() == serviceSpecId ) );

		String identifier = "p" + System.nanoTime();
		ProductSpec productSpec = ProductSpec.builder( new ProductSpec() )
			.setModuleId( 0 )
			.setTitle( "Продукт" + System.nanoTime() )
			.setIdentifier( identifier )
			.setPriority( 1 )
			.setDateFrom( new Date() )
			.setComment( "" )
			.setDescription( "" )
			.setTariffIds( new HashSet<>() )
			.setContractLabels( new HashSet<>() )
			.setData( new JSONObject().put( "activationModes", new JSONArray() ).toString() )
			.build();
		int productSpecId = productService.productSpecUpdate( productSpec );
		assertEquals( productSpec.getTitle(), productService.productSpecGet( productSpecId ).getTitle() );
		assertEquals( productSpecId, productService.productSpecGetByIdentifier( identifier ).getId() );

		ProductSpecServiceLink link = new ProductSpecServiceLink();
		link.setServiceSpecId( serviceSpecId );
		link.setComment( "" );
		productService.serviceLinkUpdate( productSpecId, Arrays.asList( link ) );
		List<ProductSpecServiceLink> links = productService.serviceLinkList( productSpecId, new Date() );
		assertEquals( 1, links.size() );
		assertEquals( serviceSpecId, links.get( 0 ).getServiceSpecId() );

		// the tree of the product screen comes as JSON
		JSONObject node = child( productService.productSpecTree( 0 ), productSpecId );
		assertNotNull( "product not in the tree", node );
		assertEquals( productSpec.getTitle(), node.getString( "title" ) );

		productService.productSpecDelete( productSpecId );
		assertNull( productService.productSpecGet( productSpecId ) );
		assertNull( child( productService.productSpecTree( 0 ), productSpecId ) );
		serviceService.serviceSpecDelete( serviceSpecId );
		assertNull( serviceService.serviceSpecGet( serviceSpecId ) );
	}

	@Test
	public void productOfContractGetsTheServicesOfItsSpecLinks()
		throws Exception
	{
		ServiceService serviceService = port( ServiceService.class );
		ProductService productService = port( ProductService.class );

		ServiceSpec serviceSpec = new ServiceSpec();
		serviceSpec.setTitle( "Услуга" + System.nanoTime() );
		serviceSpec.setIdentifier( "" );
		int serviceSpecId = serviceService.serviceSpecUpdate( serviceSpec );
		ProductSpec productSpec = new ProductSpec();
		productSpec.setTitle( "Продукт" + System.nanoTime() );
		productSpec.setIdentifier( "p" + System.nanoTime() );
		productSpec.setData( "{}" );
		int productSpecId = productService.productSpecUpdate( productSpec );
		ProductSpecServiceLink link = new ProductSpecServiceLink();
		link.setServiceSpecId( serviceSpecId );
		// a second link starts yesterday, the product today with no end: the periods overlap
		ServiceSpec datedServiceSpec = new ServiceSpec();
		datedServiceSpec.setTitle( "Услуга" + System.nanoTime() );
		datedServiceSpec.setIdentifier( "" );
		int datedServiceSpecId = serviceService.serviceSpecUpdate( datedServiceSpec );
		ProductSpecServiceLink datedLink = new ProductSpecServiceLink();
		datedLink.setServiceSpecId( datedServiceSpecId );
		datedLink.setDateFrom( new Date( System.currentTimeMillis() - 24 * 3600 * 1000L ) );
		productService.serviceLinkUpdate( productSpecId, Arrays.asList( link, datedLink ) );

		ContractCreateData contract = new ContractCreateData();
		contract.setPatternId( 0 );
		contract.setTitle( "Продукты" + System.nanoTime() );
		contract.setDateFrom( new Date() );
		int contractId = port( ContractService.class ).contractCreate( contract );

		Product product = new Product();
		product.setContractId( contractId );
		product.setProductSpecId( productSpecId );
		product.setTimeFrom( new Date() );
		int productId = productService.productUpdate( product );

		List<Product> products = productService.productList( 0, contractId, 0, false, null, null, null, null, true );
		assertEquals( 1, products.size() );
		assertEquals( productSpecId, products.get( 0 ).getProductSpecId() );
		List<Service> services = serviceService.serviceList( contractId, productId );
		assertEquals( 2, services.size() );
		assertEquals( new HashSet<>( Arrays.asList( serviceSpecId, datedServiceSpecId ) ),
			new HashSet<>( Arrays.asList( services.get( 0 ).getServiceSpecId(), services.get( 1 ).getServiceSpecId() ) ) );
	}

	private static int serviceOfSpec( ServiceService serviceService, int contractId, int moduleId )
		throws Exception
	{
		ServiceSpec spec = new ServiceSpec();
		spec.setTitle( "Услуга" + System.nanoTime() );
		spec.setIdentifier( "" );
		spec.setModuleId( moduleId );
		Service service = new Service();
		service.setContractId( contractId );
		service.setServiceSpecId( serviceService.serviceSpecUpdate( spec ) );
		service.setTimeFrom( new Date() );
		return serviceService.serviceUpdate( service );
	}

	@Test
	public void servicesOfContractAreListedByTheModuleOfTheirSpec()
		throws Exception
	{
		ServiceService serviceService = port( ServiceService.class );
		ContractCreateData contract = new ContractCreateData();
		contract.setPatternId( 0 );
		contract.setTitle( "Услуги" + System.nanoTime() );
		contract.setDateFrom( new Date() );
		int contractId = port( ContractService.class ).contractCreate( contract );
		int moduleServiceId = serviceOfSpec( serviceService, contractId, 1 );
		int kernelServiceId = serviceOfSpec( serviceService, contractId, 0 );
		serviceOfSpec( serviceService, contractId, 2 );

		ConnectionSet connectionSet = ConnectionSet.newInstance( Setup.getSetup(), true );
		try
		{
			ServiceDao dao = new ServiceDao( connectionSet.getConnection() );
			assertEquals( Arrays.asList( moduleServiceId ),
				dao.list( 1, contractId, 0, false, null, null, null, null, true, false ).stream().map( Service::getId ).collect( Collectors.toList() ) );
			assertEquals( new HashSet<>( Arrays.asList( moduleServiceId, kernelServiceId ) ),
				dao.list( 1, contractId, 0, true, null, null, null, null, true, false ).stream().map( Service::getId ).collect( Collectors.toSet() ) );
		}
		finally
		{
			connectionSet.close();
		}
	}

	@Test
	public void domainsFormATreeAndMove()
		throws Exception
	{
		DomainService service = port( DomainService.class );
		Domain parent = new Domain();
		parent.setTitle( "Домен" + System.nanoTime() );
		parent.setComment( "" );
		int parentId = service.domainUpdate( parent );
		Domain child = new Domain();
		child.setTitle( "Поддомен" + System.nanoTime() );
		child.setComment( "" );
		int childId = service.domainUpdate( child );

		service.domainMove( parentId, new HashSet<>( Arrays.asList( childId ) ) );
		Domain tree = service.domainTree();
		Domain parentNode = tree.getChildren().stream().filter( d -> d.getId() == parentId ).findFirst().get();
		assertEquals( childId, parentNode.getChildren().get( 0 ).getId() );

		service.domainDelete( childId );
		assertNull( service.domainGet( childId ) );
		assertTrue( service.domainList().stream().noneMatch( d -> d.getId() == childId ) );
	}

	@Test
	public void resourceAndOrderServicesArePublished()
		throws Exception
	{
		// the VLAN/IP screens open with the category roots
		ResourceService resourceService = port( ResourceService.class );
		assertEquals( 0, resourceService.ipCategoryRoot().getId() );
		assertNotNull( resourceService.vlanCategoryRoot() );
		assertNotNull( port( DeviceInterfaceService.class ) );
		assertNotNull( port( ProductOrderService.class ) );
	}
}
