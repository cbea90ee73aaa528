package ru.seltevo.oss.systems.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOffering;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;
import ru.seltevo.oss.systems.order.product.common.service.ProductOrderService;

/**
 * Orders: a product is activated on a contract through ProductOrderService; the offering and
 * order events have no listener, so the order goes on with what the events carried.
 */
public class ProductOrderTest
	extends ServerTestBase
{

	@Test(timeout = 120_000)
	public void productIsActivatedOnContract()
		throws Exception
	{
		ProductService productService = port( ProductService.class );
		ProductOrderService orderService = port( ProductOrderService.class );

		ProductSpecActivationMode mode = ProductSpecActivationMode.builder()
			.setTitle( "Режим" + System.nanoTime() )
			.build();
		int modeId = productService.productSpecActivationModeUpdate( mode );

		// as ProductSpecForm saves it: the modes both in the data JSON and as the typed list
		String today = new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() );
		mode.setId( modeId );
		mode.setDateFrom( new SimpleDateFormat( "dd.MM.yyyy" ).parse( today ) );
		ProductSpec productSpec = new ProductSpec();
		productSpec.setTitle( "Продукт" + System.nanoTime() );
		productSpec.setIdentifier( "p" + System.nanoTime() );
		productSpec.setData( new JSONObject().put( "activationModes", new JSONArray()
			.put( new JSONObject().put( "modeId", modeId ).put( "dateFrom", today ) ) ).toString() );
		productSpec.setActivationModeList( Arrays.asList( mode ) );
		int productSpecId = productService.productSpecUpdate( productSpec );

		ContractCreateData contract = new ContractCreateData();
		contract.setPatternId( 0 );
		contract.setTitle( "Заказ" + System.nanoTime() );
		contract.setDateFrom( new Date() );
		int contractId = port( ContractService.class ).contractCreate( contract );

		// a mode the product spec does not offer is refused before anything is stored
		Product wrong = new Product();
		wrong.setContractId( contractId );
		wrong.setProductSpecId( productSpecId );
		wrong.setActivationModeId( modeId + 100000 );
		try
		{
			orderService.productActivate( wrong, null, false, false );
			fail( "activated with a mode the spec does not have" );
		}
		catch( Exception e )
		{
			assertTrue( e.getMessage(), e.getMessage().contains( "Не найден режим активации" ) );
		}
		assertTrue( orderService.activeProductList( contractId, 0, new Date() ).isEmpty() );

		Product product = new Product();
		product.setContractId( contractId );
		product.setProductSpecId( productSpecId );
		product.setActivationModeId( modeId );
		Date time = new Date( System.currentTimeMillis() / 1000 * 1000 );
		product.setTimeFrom( time );
		int productId = orderService.productActivate( product, null, false, false );
		assertTrue( productId > 0 );

		List<Product> active = orderService.activeProductList( contractId, 0, new Date() );
		assertEquals( 1, active.size() );
		assertEquals( productId, active.get( 0 ).getId() );
		assertEquals( productSpecId, active.get( 0 ).getProductSpecId() );
		assertEquals( modeId, active.get( 0 ).getActivationModeId() );
		// a start given on the product is kept; a mode with no period amount gives no end
		assertEquals( time, active.get( 0 ).getTimeFrom() );
		assertNull( active.get( 0 ).getTimeTo() );
	}

	@Test(timeout = 120_000)
	public void childSpecIsOfferedOnceRightAfterItsParent()
		throws Exception
	{
		ProductService productService = port( ProductService.class );
		ProductOrderService orderService = port( ProductOrderService.class );

		ProductSpec parent = new ProductSpec();
		parent.setTitle( "Родитель" + System.nanoTime() );
		parent.setIdentifier( "p" + System.nanoTime() );
		parent.setData( "{}" );
		int parentId = productService.productSpecUpdate( parent );
		ProductSpec child = new ProductSpec();
		child.setTitle( "Дочерний" + System.nanoTime() );
		child.setIdentifier( "p" + System.nanoTime() );
		child.setData( "{}" );
		child.setParentId( parentId );
		int childId = productService.productSpecUpdate( child );

		ContractCreateData contract = new ContractCreateData();
		contract.setPatternId( 0 );
		contract.setTitle( "Предложения" + System.nanoTime() );
		contract.setDateFrom( new Date() );
		int contractId = port( ContractService.class ).contractCreate( contract );

		List<ProductOffering> offerings = orderService.productOfferingList( 0, contractId, 0, 0, new Date(), false, false );
		int parentIndex = -1;
		int childIndex = -1;
		int childCount = 0;
		for( int i = 0; i < offerings.size(); i++ )
		{
			int id = offerings.get( i ).getProductSpec().getId();
			if( id == parentId )
			{
				parentIndex = i;
			}
			if( id == childId )
			{
				childIndex = i;
				childCount++;
			}
		}
		assertEquals( 1, childCount );
		assertEquals( parentIndex + 1, childIndex );
	}
}
