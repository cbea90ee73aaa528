package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;

/**
 * The labels tree (ContractLabelEditor adds a label under "Метки договора", id 100), labels
 * set on a contract in its card and the search by label in ContractOpen.
 */
public class ContractLabelTest
	extends ServerTestBase
{
	@Test
	public void labelSetOnContractCountsAndFindsIt()
		throws Exception
	{
		String title = "M" + System.nanoTime();
		ContractLabelService service = ContractPatternTest.port( ContractLabelService.class );
		ContractLabelItem item = new ContractLabelItem();
		item.setId( 0 );
		item.setTitle( title );
		item.setContractLabelType( ContractLabelType.LABEL_ITEM );
		item.setParentId( 100 );
		int labelId = service.updateContractLabelTreeItem( item );
		assertTrue( labelId > 0 );
		assertTrue( service.getContractLabelTree().getChildren().stream().filter( c -> c.getChildren() != null ).flatMap( c -> c.getChildren().stream() )
			.anyMatch( c -> c.getId() == labelId && title.equals( c.getTitle() ) ) );

		int cid = ContractCardTest.newContract( title );
		ContractCardTest.newContract( title + "-other" );
		service.setContractLabelIds( cid, List.of( labelId ) );
		assertEquals( List.of( labelId ), service.getContractLabelIds( cid ) );
		assertEquals( 1, service.getContractCountByLabel( labelId ) );

		Set<Integer> labels = new HashSet<>( List.of( labelId ) );
		ContractService contracts = ContractPatternTest.port( ContractService.class );
		assertEquals( List.of( cid ), ContractSearchTest.ids( contracts, ContractSearchTest.param().setContractTitle( title ).setContractLabelsIds( labels ) ) );

		service.setContractLabelIds( cid, new ArrayList<>() );
		service.removeContractLabelTreeItem( labelId );
		assertEquals( 0, service.getContractCountByLabel( labelId ) );
	}
}
