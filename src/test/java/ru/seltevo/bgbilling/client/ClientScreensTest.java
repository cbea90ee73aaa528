package ru.seltevo.bgbilling.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.table.TableCellRenderer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.module.common.DBInfoManager;
import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.kernel.contract.ContractBalanceTest;
import ru.seltevo.bgbilling.kernel.contract.ContractCardTest;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel_TariffPlan;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.integration.client.ChargeLoad;
import ru.seltevo.bgbilling.kernel.integration.client.PaymentLoad;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.tariff.option.client.ContractTariffOptionEditor;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.Page;

/**
 * Client screens against the test server, as the logged-in client reaches it: the register load tabs,
 * the reserve types directory, the tariff tab and the status history of the card.
 */
public class ClientScreensTest
	extends ServerTestBase
{
	@BeforeClass
	public static void login()
	{
		ClientSetup.initSetup( ClientSetup.class.getResource( "/client.properties" ) );
		DBInfoManager.getManager().setActiveDBInfo( server( "admin", "admin" ) );
	}

	@AfterClass
	public static void logout()
	{
		DBInfoManager.getManager().setActiveDBInfo( null );
	}

	@Test
	public void registerLoadTabsListTheTemplatesOfTheSettings()
		throws Exception
	{
		String key = "t" + System.nanoTime();
		String config = "payment.load.pattern.keys=" + key + "\npayment.load.pattern." + key + "=Банк\npayment.load.pattern." + key + ".payment_type=1"
			+ "\npayment.load.pattern." + key + ".position_sum=2\npayment.load.pattern." + key + ".search.1.type=title\npayment.load.pattern." + key + ".search.1.pos=1";
		List<String> payment = ContractBalanceTest.withKernelConfig( config, "payment.load.pattern.keys", () -> templates( new PaymentLoad() ) );
		assertEquals( List.of( "Банк" ), payment );
		// no charge templates in the settings
		assertEquals( List.of(), templates( new ChargeLoad() ) );
	}

	/** The titles in the template combo of a register tab. */
	private static List<String> templates( Container panel )
	{
		List<String> result = new ArrayList<>();
		for( Component c : panel.getComponents() )
		{
			if( c instanceof BGUComboBox )
			{
				BGUComboBox<?> combo = (BGUComboBox<?>)c;
				for( int i = 0; i < combo.getItemCount(); i++ )
				{
					result.add( combo.getItemAt( i ).getGuiTitle() );
				}
			}
			else if( c instanceof Container )
			{
				result.addAll( templates( (Container)c ) );
			}
		}
		return result;
	}

	@Test
	public void contractTariffTabHandsToolbarActionsToItsTabsAndShowsTariffOptions()
	{
		ContractSubPanel_TariffPlan panel = new ContractSubPanel_TariffPlan();
		JTabbedPane tabs = (JTabbedPane)panel.getComponent( 0 );
		assertEquals( List.of( "Тарифные планы", "Персональные тарифы", "Тарифные опции" ),
			List.of( tabs.getTitleAt( 0 ), tabs.getTitleAt( 1 ), tabs.getTitleAt( 2 ) ) );
		assertTrue( tabs.getComponentAt( 2 ) instanceof ContractTariffOptionEditor );

		// the card's toolbar "new", "edit", "delete" reach the action of the chosen tab
		List<String> done = new ArrayList<>();
		tabs.setSelectedIndex( 1 );
		for( String command : List.of( "new", "edit", "delete" ) )
		{
			((JComponent)tabs.getSelectedComponent()).getActionMap().put( command, new AbstractAction()
			{
				@Override
				public void actionPerformed( ActionEvent e )
				{
					done.add( command );
				}
			} );
		}
		panel.newItem();
		panel.editItem();
		panel.deleteItem();
		assertEquals( List.of( "new", "edit", "delete" ), done );
	}

	@Test
	public void newReserveTypesKeepTheIdsTheServerGives()
		throws Exception
	{
		// ReserveTypesEditor: two new types saved through the client's directory
		Directory<ReserveType> directory = ClientContext.getKernelContext().getDirectory( ReserveType.class );
		ReserveType first = new ReserveType( 0, "first " + System.nanoTime(), true );
		ReserveType second = new ReserveType( 0, "second " + System.nanoTime(), true );
		directory.update( first );
		directory.update( second );
		assertTrue( first.getId() > 0 );
		assertNotEquals( first.getId(), second.getId() );
		assertTrue( directory.list().stream().anyMatch( t -> t.getId() == second.getId() && second.getTitle().equals( t.getTitle() ) ) );
	}

	@Test
	public void statusHistoryLoadedTwiceAtOnceKeepsTheServersColumns()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "S" + System.nanoTime() );
		// the status table of the card, its columns added slowly enough for two loads to overlap
		BGDataSourceTableModel model = new BGDataSourceTableModel( "ContractStatus" )
		{
			@Override
			protected BGTableModelColumnRef addColumn( String title, Class<?> clazz, int minWidth, int prefferedWidth, int maxWidth, String name,
				boolean sortable, TableCellRenderer tableCellRenderer )
			{
				try
				{
					Thread.sleep( 50 );
				}
				catch( InterruptedException e )
				{
					Thread.currentThread().interrupt();
				}
				return super.addColumn( title, clazz, minWidth, prefferedWidth, maxWidth, name, sortable, tableCellRenderer );
			}
		};
		// ContractSubPanel_Status.setData, called twice when the card's node is chosen
		Async<Void> first = Async.ofWithTry( () -> model.loadData( ClientContext.getKernelContext(), new BGUTableParams( cid ).setPage( new Page( 1, 25 ) ), null, null ) );
		Async<Void> second = Async.ofWithTry( () -> model.loadData( ClientContext.getKernelContext(), new BGUTableParams( cid ).setPage( new Page( 1, 25 ) ), null, null ) );
		first.get();
		second.get();
		assertEquals( 4, model.getColumnCount() );
		assertEquals( 1, model.getRowCount() );
	}
}
