package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.DeleteContractEditor;
import seltevo.billing.module.contract.RuleEditor;
import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

/**
 * Deleting a contract from its card (ContractEditor: ContractService.contractDelete), with
 * the archive copy that the archive viewer (DeleteContractViewer) lists and restores; the deletion
 * rules of the contract manager (DeleteContractEditor).
 */
public class ContractDeleteTest
	extends ServerTestBase
{
	@Test
	public void deletedContractIsArchivedAndRestored()
		throws Exception
	{
		// the server keeps archives under "archive" of its home directory
		new File( "archive" ).mkdirs();
		String title = "D" + System.nanoTime();
		int cid = ContractCardTest.newContract( title );
		ContractService service = ContractPatternTest.port( ContractService.class );

		service.contractDelete( cid, true, "" );
		assertNull( service.contractGet( cid ) );

		Document list = send( transfer( "admin", "admin" ), action( "contract", "ArchiveInfo" ).setAttribute( "folder", "/" )
			.setAttribute( "date1", "01.01.2000" ).setAttribute( "date2", "31.12.2099" ).setAttribute( "mask", title ) );
		Element row = XMLUtils.selectElement( list, "//table/data/row" );
		assertNotNull( "no archive of the deleted contract", row );
		assertTrue( row.getAttribute( "f0" ), row.getAttribute( "f0" ).startsWith( cid + "$" + title ) );

		Document restore = send( transfer( "admin", "admin" ), action( "contract", "ArchiveRestore" ).setAttribute( "folder", "/" )
			.setAttribute( "file", row.getAttribute( "f0" ) ) );
		assertTrue( !"error".equals( restore.getDocumentElement().getAttribute( "status" ) ) );
		assertEquals( title, service.contractGet( cid ).getTitle() );
	}

	@Test
	public void deleteWithoutArchiveRemovesContract()
		throws Exception
	{
		int cid = ContractCardTest.newContract( "D" + System.nanoTime() );
		ContractService service = ContractPatternTest.port( ContractService.class );
		service.contractDelete( cid, false, "" );
		assertNull( service.contractGet( cid ) );
		assertTrue( ContractSearchTest.ids( service, ContractSearchTest.param().setContractId( cid ) ).isEmpty() );
	}

	@Test
	public void deletionRulesAreDeletedFromTheManager()
		throws Exception
	{
		// DeleteContractEditor: a rule of each type, then "Удалить правило?" - "Да"
		for( String type : new String[] { "Time", "Money" } )
		{
			String name = "R" + System.nanoTime();
			ok( action( "contract", "UpdateDelete" + type ).setAttribute( "id", "new" ).setAttribute( "name", name ).setAttribute( "time", "1" )
				.setAttribute( "money", "10" ).setAttribute( "gr", "0" ).setAttribute( "date1", "01.01.2026" ) );
			String path = "//table/data/*[@name='" + name + "']";
			Element rule = XMLUtils.selectElement( ok( action( "contract", "GetRule" + type ) ), path );
			assertNotNull( "no new " + type + " rule", rule );
			ok( action( "contract", "DeleteRule" + type ).setAttribute( "id", rule.getAttribute( "id" ) ) );
			assertNull( type, XMLUtils.selectElement( ok( action( "contract", "GetRule" + type ) ), path ) );
		}
	}

	@Test
	public void deletionRuleRowsHoldWhatTheRuleEditorReads()
		throws Exception
	{
		// DeleteContractEditor: the rule tables from module.xml, then "Редактировать" hands the row to RuleEditor.edit
		ClientSetup.initSetup( ClientSetup.class.getResource( "/client.properties" ) );
		for( String type : new String[] { "Time", "Money" } )
		{
			String name = "E" + System.nanoTime();
			ok( action( "contract", "UpdateDelete" + type ).setAttribute( "id", "new" ).setAttribute( "name", name ).setAttribute( "time", "5" )
				.setAttribute( "money", "10" ).setAttribute( "typePeriod", "1" ).setAttribute( "gr", "0" ).setAttribute( "statuses", "3" )
				.setAttribute( "comment", "c" + name ) );
			BGTable table = new BGTable();
			table.setHeader( "seltevo.billing.module.contract.setup", ClientUtils.getModuleDoc( DeleteContractEditor.class ),
				"Time".equals( type ) ? "rule_delete_time" : "rule_delete_money" );
			table.updateData( XMLUtils.selectNode( ok( action( "contract", "GetRule" + type ) ), "//table" ) );
			Vector<?> row = ((DefaultTableModel)table.getModel()).getDataVector().stream().filter( r -> name.equals( r.get( 1 ) ) ).findFirst().get();
			new RuleEditor().edit( "Time".equals( type ) ? 1 : 2, row );
			assertEquals( "c" + name, row.get( 3 ) );
			// time: time, groups, statuses; money: sum, groups, term, statuses, term type
			assertEquals( "Time".equals( type ) ? List.of( "5", "0", "3" ) : List.of( "10", "0", "5", "3", "1" ), row.subList( 4, row.size() ) );
		}
	}

	@Test
	public void resetOfANewDeletionRuleLeavesTheEditorOpen()
	{
		// DeleteContractEditor: "Новый" with no rule chosen, then "Сбросить" of the rule editor
		ClientSetup.initSetup( ClientSetup.class.getResource( "/client.properties" ) );
		DeleteContractEditor editor = new DeleteContractEditor();
		editor.newItem();
		BGButtonPanelRestoreOkCancelHelp buttons = buttonPanel( editor );
		buttons.getButton( "reset" ).doClick();
		// the editor stays open for the new rule
		assertTrue( buttons.getParent().isVisible() );
	}

	private static BGButtonPanelRestoreOkCancelHelp buttonPanel( Container container )
	{
		for( Component c : container.getComponents() )
		{
			if( c instanceof BGButtonPanelRestoreOkCancelHelp )
			{
				return (BGButtonPanelRestoreOkCancelHelp)c;
			}
			if( c instanceof Container )
			{
				BGButtonPanelRestoreOkCancelHelp found = buttonPanel( (Container)c );
				if( found != null )
				{
					return found;
				}
			}
		}
		return null;
	}
}
