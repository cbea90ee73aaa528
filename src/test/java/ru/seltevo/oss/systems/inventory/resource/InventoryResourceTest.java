package ru.seltevo.oss.systems.inventory.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceInterface;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanCategory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.VlanResource;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceInterfaceService;
import ru.seltevo.oss.systems.inventory.resource.common.service.PhoneResourceService;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;
import ru.seltevo.oss.systems.inventory.resource.server.bean.PhoneResourceSubscriptionDao;

/**
 * Inventory resources: the VLAN, IP and phone resource screens and the device port screen
 * (VlanResourcePanel, IpResourcePanel, PhoneResourcePanel, DeviceInterfacePanel) take the services
 * of the module whose tab opens them; here the dial-up module, mid 1.
 */
public class InventoryResourceTest
	extends ServerTestBase
{
	private static final int MID = 1;

	private static void assertRefused( String text, Runnable call )
	{
		try
		{
			call.run();
		}
		catch( RuntimeException e )
		{
			assertTrue( e.getMessage(), e.getMessage().contains( text ) );
			return;
		}
		throw new AssertionError( "not refused: " + text );
	}

	private interface Call
	{
		void run()
			throws Exception;
	}

	private static Runnable unchecked( Call call )
	{
		return () -> {
			try
			{
				call.run();
			}
			catch( RuntimeException e )
			{
				throw e;
			}
			catch( Exception e )
			{
				throw new RuntimeException( e.getMessage(), e );
			}
		};
	}

	private static int subscriber()
	{
		return 100_000 + (int)( System.nanoTime() % 1_000_000_000 );
	}

	@Test
	public void vlanIsTakenFromRangeOnceAndFreedOnUnsubscribe()
		throws Exception
	{
		ResourceService service = port( ResourceService.class, MID );
		VlanCategory category = new VlanCategory();
		category.setTitle( "VLAN" + System.nanoTime() );
		int categoryId = service.vlanCategoryUpdate( category );
		assertTrue( service.vlanCategoryRoot().getChildren().stream().anyMatch( c -> c.getId() == categoryId ) );

		VlanResource resource = new VlanResource();
		resource.setTitle( "100-101" );
		resource.setCategoryId( categoryId );
		resource.setVlanFrom( 100 );
		resource.setVlanTo( 101 );
		resource.setComment( "" );
		int resourceId = service.vlanResourceUpdate( resource );
		VlanResource overlapping = new VlanResource();
		overlapping.setTitle( "101-110" );
		overlapping.setCategoryId( categoryId );
		overlapping.setVlanFrom( 101 );
		overlapping.setVlanTo( 110 );
		assertRefused( "пересекается", unchecked( () -> service.vlanResourceUpdate( overlapping ) ) );

		Set<Integer> categories = Collections.singleton( categoryId );
		Date now = new Date();
		int subscriberId = subscriber();
		assertEquals( Integer.valueOf( 100 ), service.freeVlan( categories, now, null ) );
		assertTrue( service.vlanResourceSubscribe( 100, (short)1, subscriberId, "s" + subscriberId, now, null, categories, true ) );
		assertEquals( Integer.valueOf( 101 ), service.freeVlan( categories, now, null ) );
		assertRefused( "Этот VLAN уже занят", unchecked( () -> service.vlanResourceSubscribe( 100, (short)1, subscriberId + 1, "other", now, null, categories, true ) ) );
		assertEquals( 1, service.vlanSubscriptionList( resourceId, null, null, new Page( 1, 25 ) ).getList().size() );
		assertRefused( "есть подписчики", unchecked( () -> service.vlanResourceDelete( resourceId ) ) );

		service.vlanResourceUnsubscribe( subscriberId );
		assertEquals( Integer.valueOf( 100 ), service.freeVlan( categories, now, null ) );
		service.vlanResourceDelete( resourceId );
		service.vlanCategoryDelete( categoryId );
		List<VlanCategory> left = service.vlanCategoryRoot().getChildren();
		assertFalse( left != null && left.stream().anyMatch( c -> c.getId() == categoryId ) );
	}

	@Test
	public void vlanIsGivenFromARangeThatStartsWithinThePeriod()
		throws Exception
	{
		ResourceService service = port( ResourceService.class, MID );
		VlanCategory category = new VlanCategory();
		category.setTitle( "VLAN" + System.nanoTime() );
		int categoryId = service.vlanCategoryUpdate( category );
		long day = 24 * 3600 * 1000L;
		Date now = new Date();
		// the range starts tomorrow, the period asked for runs a week from today
		VlanResource resource = new VlanResource();
		resource.setTitle( "200-201" );
		resource.setCategoryId( categoryId );
		resource.setVlanFrom( 200 );
		resource.setVlanTo( 201 );
		resource.setDateFrom( new Date( now.getTime() + day ) );
		resource.setComment( "" );
		int resourceId = service.vlanResourceUpdate( resource );

		Set<Integer> categories = Collections.singleton( categoryId );
		Date weekLater = new Date( now.getTime() + 7 * day );
		assertEquals( Integer.valueOf( 200 ), service.freeVlan( categories, now, weekLater ) );
		int subscriberId = subscriber();
		assertTrue( service.vlanResourceSubscribe( 200, (short)1, subscriberId, "s" + subscriberId, now, weekLater, categories, true ) );

		service.vlanResourceUnsubscribe( subscriberId );
		service.vlanResourceDelete( resourceId );
		service.vlanCategoryDelete( categoryId );
	}

	@Test
	public void openEndedIpResourceGivesFreeNetsAndSubscriptionsDoNotOverlap()
		throws Exception
	{
		ResourceService service = port( ResourceService.class, MID );
		IpCategory category = new IpCategory();
		category.setTitle( "IP" + System.nanoTime() );
		category.setComment( "" );
		int categoryId = service.ipCategoryUpdate( category );

		// the editor of IpResourcePanel: a period with no end
		IpResource resource = IpResource.builder().setCategoryId( categoryId ).setDateFrom( new Date() )
			.setAddressFrom( InetAddress.getByName( "192.168.5.0" ).getAddress() ).setAddressTo( InetAddress.getByName( "192.168.5.255" ).getAddress() )
			.setRouter( "192.168.5.1" ).setSubnetMask( "255.255.255.0" ).setDns( "" ).setConfig( "" ).setComment( "" ).build();
		int resourceId = service.ipResourceUpdate( resource, true );
		IpResource reversed = IpResource.builder().setCategoryId( categoryId ).setAddressFrom( InetAddress.getByName( "192.168.6.9" ).getAddress() )
			.setAddressTo( InetAddress.getByName( "192.168.6.1" ).getAddress() ).build();
		assertRefused( "Неправильный диапазон IP-адресов", unchecked( () -> service.ipResourceUpdate( reversed, true ) ) );

		Set<Integer> categories = Collections.singleton( categoryId );
		Date now = new Date();
		assertEquals( "192.168.5.0/30", service.freeIpResourceNetList( categories, null, now, null, 30, 1, null ).get( 0 ).toString() );

		int subscriberId = subscriber();
		service.ipResourceSubscribe( subscriberId, "s" + subscriberId, categories, resourceId, InetAddress.getByName( "192.168.5.0" ).getAddress(),
			InetAddress.getByName( "192.168.5.3" ).getAddress(), now, null );
		assertEquals( "192.168.5.4/30", service.freeIpResourceNetList( categories, null, now, null, 30, 1, null ).get( 0 ).toString() );
		assertRefused( "пересекается с подписчиком", unchecked( () -> service.ipResourceSubscribe( subscriberId + 1, "other", categories, resourceId,
			InetAddress.getByName( "192.168.5.3" ).getAddress(), InetAddress.getByName( "192.168.5.3" ).getAddress(), now, null ) ) );
		assertRefused( "есть подписчики", unchecked( () -> service.ipResourceDelete( resourceId, false ) ) );

		service.ipResourceUnsubscribe( subscriberId, 0, null, null );
		assertEquals( 0, service.ipSubscriptionList( resourceId, null, null, new Page( 1, 25 ) ).getList().size() );
		service.ipResourceDelete( resourceId, false );
		service.ipCategoryDelete( categoryId );
	}

	@Test
	public void phoneNumberIsSubscribedOnceFromItsRange()
		throws Exception
	{
		PhoneResourceService service = port( PhoneResourceService.class, MID );
		PhoneCategory category = new PhoneCategory();
		category.setTitle( "Tel" + System.nanoTime() );
		int categoryId = service.phoneCategoryUpdate( category );
		long first = 80_000_000_000L + System.nanoTime() % 1_000_000_000L * 10;
		int resourceId = service.phoneResourceUpdate( new PhoneResource( 0 ).setPhoneFrom( first ).setPhoneTo( first + 2 ).setCategoryId( categoryId ).setComment( "" ) );

		Date now = new Date();
		int subscriberId = subscriber();
		assertTrue( service.phoneResourceSubscribe( first, subscriberId, "s" + subscriberId, now, null ) );
		List<Long> free = service.phoneFreeList( categoryId, null, now, null, 10 );
		assertEquals( List.of( first + 1, first + 2 ), free );
		// the eleven-digit number taken comes back whole
		ConnectionSet connectionSet = ConnectionSet.newInstance( Setup.getSetup(), true );
		try
		{
			assertEquals( Set.of( first ), new PhoneResourceSubscriptionDao( connectionSet.getConnection(), MID ).subscribedPnones( resourceId, now, null ) );
		}
		finally
		{
			connectionSet.close();
		}
		assertRefused( "Этот номер уже занят", unchecked( () -> service.phoneResourceSubscribe( first, subscriberId + 1, "other", now, null ) ) );
		assertRefused( "Не найден подходящий ресурс номера", unchecked( () -> service.phoneResourceSubscribe( first + 5, subscriberId + 1, "other", now, null ) ) );
		assertRefused( "есть подсписчики", unchecked( () -> service.phoneResourceDelete( resourceId ) ) );

		service.phoneResourceUnsubscribe( subscriberId );
		service.phoneResourceDelete( resourceId );
		assertTrue( service.phoneResourceList( categoryId ).isEmpty() );
	}

	@Test
	public void phoneNumberIsSubscribedFromARangeThatOnlyPartlyCoversThePeriod()
		throws Exception
	{
		PhoneResourceService service = port( PhoneResourceService.class, MID );
		PhoneCategory category = new PhoneCategory();
		category.setTitle( "Tel" + System.nanoTime() );
		int categoryId = service.phoneCategoryUpdate( category );
		long first = 70_000_000_000L + System.nanoTime() % 1_000_000_000L * 10;
		long day = 24 * 3600 * 1000L;
		Date now = new Date();
		// the range is valid from yesterday to next week, the subscription has no end
		int resourceId = service.phoneResourceUpdate( new PhoneResource( 0 ).setPhoneFrom( first ).setPhoneTo( first + 2 ).setCategoryId( categoryId )
			.setDateFrom( new Date( now.getTime() - day ) ).setDateTo( new Date( now.getTime() + 7 * day ) ).setComment( "" ) );

		int subscriberId = subscriber();
		assertTrue( service.phoneResourceSubscribe( first, subscriberId, "s" + subscriberId, now, null ) );

		service.phoneResourceUnsubscribe( subscriberId );
		service.phoneResourceDelete( resourceId );
	}

	@Test
	public void personalPortServesOneSubscriber()
		throws Exception
	{
		DeviceInterfaceService service = port( DeviceInterfaceService.class, MID );
		int deviceId = subscriber();
		DeviceInterface iface = new DeviceInterface();
		iface.setDeviceId( deviceId );
		iface.setPort( 1 );
		iface.setTitle( "ge-0/0/1" );
		iface.setStatus( 1 );
		// as a device type change saves its ports
		service.devicePortUpdate( iface, true );
		iface.setComment( "стойка 2" );
		service.devicePortCommentUpdate( iface );
		assertEquals( "стойка 2", service.devicePort( deviceId, 1 ).getComment() );

		Date now = new Date();
		assertEquals( Integer.valueOf( 1 ), service.nextFreeInterface( deviceId, now, null ) );
		assertTrue( service.devicePortSubscribe( deviceId, "s" + deviceId, deviceId, 1, now, null, true ) );
		assertRefused( "используется другими подписчиками", unchecked( () -> service.devicePortSubscribe( deviceId + 1, "other", deviceId, 1, now, null, true ) ) );
		assertRefused( "Этого интерфейса нет", unchecked( () -> service.devicePortSubscribe( deviceId + 1, "other", deviceId, 2, now, null, true ) ) );
		assertTrue( service.deviceInterfaceListFree( deviceId, now, null, null ).isEmpty() );
		assertRefused( "есть подписчики", unchecked( () -> service.devicePortDelete( deviceId, 1 ) ) );

		service.devicePortUnsubscribe( deviceId );
		assertEquals( 1, service.deviceInterfaceListFree( deviceId, now, null, null ).size() );
		service.devicePortDelete( deviceId, 1 );
		assertTrue( service.devicePortList( deviceId, false ).isEmpty() );
	}
}
