package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;

/**
 * Справочники → "Типы платежей и расходов" (TreeTypesEditor, modes 0 and 1): a group and
 * a type in it appear in the tree the editor shows, and a cut type is pasted into a group.
 */
public class BalanceTypesTest
	extends ServerTestBase
{
	private static PaymentTypeItem child( PaymentTypeItem parent, String title )
	{
		return parent.getChildren().stream().filter( c -> title.equals( c.getTitle() ) ).findFirst().orElse( null );
	}

	@Test
	public void typesAreMadeInGroupsAndMovedBetweenThem()
		throws Exception
	{
		String suffix = " " + System.nanoTime();
		PaymentService payments = port( PaymentService.class );
		// TypeEditor.doApply of "Новый тип" under the root (a group) and under the new group (an item)
		int group = payments.paymentTypeUpdate( new PaymentType( -1, "Банки" + suffix, 1, false, 0 ) );
		payments.paymentTypeUpdate( new PaymentType( -1, "Сбербанк" + suffix, 0, true, group ) );
		PaymentTypeItem groupItem = child( payments.paymentTypeTree( -1, true ), "Банки" + suffix );
		assertEquals( 1, groupItem.getType() );
		assertEquals( 0, child( groupItem, "Сбербанк" + suffix ).getType() );

		ChargeService charges = port( ChargeService.class );
		int chargeGroup = charges.chargeTypeUpdate( new ChargeType( -1, "Услуги" + suffix, 1, true, 0, false ) );
		int fee = charges.chargeTypeUpdate( new ChargeType( -1, "Абонплата" + suffix, 0, true, 0, false ) );
		// "Вырезать" on the fee, "Вставить" on the group
		charges.chargeTypeMove( chargeGroup, Arrays.asList( fee ) );
		PaymentTypeItem root = charges.chargeTypeTree( -1, false, true );
		assertTrue( child( root, "Абонплата" + suffix ) == null );
		assertEquals( fee, child( child( root, "Услуги" + suffix ), "Абонплата" + suffix ).getId() );
	}
}
