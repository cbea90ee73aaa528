package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.module.services.ServicePanel;
import seltevo.billing.module.services.call.ServicePropertiesPanel;
import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel_Module;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * The dial-up module 1 offers allowed services (its module document), a pattern with
 * a service gives it to the contracts made from it, the card's "Разрешенные услуги" add, edit and delete
 * one (UpdateContractService, ContractServices, DeleteContractService), and the group operation breaks
 * a service of two contracts for a period.
 */
public class ContractAllowedServicesTest
	extends ServerTestBase
{
	private static Request services( int cid )
	{
		return action( "contract", "ContractServices" ).setContractId( cid ).setModuleId( 1 );
	}

	@Test
	public void dialUpServicesOfPatternCardAndGroupOperation()
		throws Exception
	{
		assertTrue( ServicePanel.isAllowedServiceAvaliable( ServicePropertiesPanel.class ) );
		// the card's table keeps the service id of a row for its editor
		assertNotNull( XMLUtils.selectNode( ClientUtils.getModuleDoc( ContractSubPanel_Module.class ), "//table[@id='services']/column[@id='f4']" ) );

		String title = "W" + System.nanoTime();
		ok( action( "service", "UpdateService" ).setAttribute( "id", "new" ).setAttribute( "title", title ).setAttribute( "mid", 1 ).setAttribute( "isusing", 1 ) );
		String sid = XMLUtils.selectText( ok( action( "contract", "ModuleServices" ).setModuleId( 1 ).setAttribute( "treeMode", "true" ) ),
			"//service[@title='" + title + "']/@id" );

		ok( ContractPatternTest.patternRequest( -1, "pattern " + title, 0 ).setAttribute( "modules", ContractPatternTest.xml(
			"<data><modules><module mid=\"1\"/><services mid=\"1\"><addServices><item sid=\"" + sid + "\"/></addServices></services></modules></data>" ) ) );
		int pid = ContractPatternTest.port( ContractPatternService.class ).contractPatterns( true ).stream()
			.filter( p -> p.getTitle().equals( "pattern " + title ) ).mapToInt( IdTitle::getId ).findFirst().getAsInt();
		int[] cids = new int[2];
		for( int i = 0; i < 2; i++ )
		{
			cids[i] = ContractPatternTest.port( ContractService.class ).contractCreate( ContractCreateData.builder()
				.setPatternId( pid ).setDateFrom( TimeUtils.convertStringToDate( "01.01.2030" ) ).setCustomTitle( title + i ).build() );
			assertEquals( sid, XMLUtils.selectText( ok( services( cids[i] ) ), "//row/@f4" ) );
		}

		// the card: a second row from the editor (id 0 = new), its comment edited, then deleted
		ok( action( "contract", "UpdateContractService" ).setAttribute( "id", 0 ).setContractId( cids[0] ).setAttribute( "sid", sid )
			.setAttribute( "date1", "01.02.2031" ).setAttribute( "comment", "card" ) );
		String id = XMLUtils.selectText( ok( services( cids[0] ) ), "//row[@f3='card']/@f0" );
		ok( action( "contract", "UpdateContractService" ).setAttribute( "id", id ).setContractId( cids[0] ).setAttribute( "sid", sid )
			.setAttribute( "date1", "01.02.2031" ).setAttribute( "date2", "28.02.2031" ).setAttribute( "comment", "edited" ) );
		assertEquals( "01.02.2031 - 28.02.2031", XMLUtils.selectText( ok( services( cids[0] ) ), "//row[@f0='" + id + "']/@f2" ) );
		ok( action( "contract", "DeleteContractService" ).setAttribute( "id", id ) );

		ok( action( "contract", "ContractGroupOperation" ).setAttribute( "type", "breakResolvedService" ).setAttribute( "cids", cids[0] + "," + cids[1] )
			.setAttribute( "mids", 1 ).setAttribute( "sids", sid ).setAttribute( "date1", "10.01.2030" ).setAttribute( "date2", "20.01.2030" ) );
		for( int cid : cids )
		{
			Document doc = ok( services( cid ) );
			assertEquals( 2, doc.getElementsByTagName( "row" ).getLength() );
			assertNotNull( XMLUtils.selectNode( doc, "//row[@f2='01.01.2030 - 09.01.2030']" ) );
			assertNotNull( XMLUtils.selectNode( doc, "//row[@f2='21.01.2030 - ']" ) );
		}
	}
}
