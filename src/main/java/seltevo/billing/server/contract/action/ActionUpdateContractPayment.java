/*
 * Builds a Payment from the id, type, contract, date, sum and comment parameters and hands it,
 * together with the raw "distribution" parameter, to the module's PaymentService for update. The
 * returned list of ids is written onto the response root as its "id" attribute.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.ActionBase;

import java.math.BigDecimal;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.common.Utils;

@Deprecated
public class ActionUpdateContractPayment extends ActionBase {

	@Override
	public void doAction() throws Exception {
		Payment payment = Payment.builder()
				.setId(getIntParameter("id", -1))
				.setTypeId(getIntParameter("pt", -1))
				.setContractId(getIntParameter("cid", -1))
				.setDate(getDateParameter("date"))
				.setSum(getBigDecimalParameter("summa", BigDecimal.ZERO))
				.setComment(getParameter("comment", ""))
				.build();

		// The service is looked up for the current module id mid, and the distribution text is
		// passed through unparsed.
		List<Integer> list = context.getService(PaymentService.class, mid).paymentUpdate(payment, getParameter("distribution"));

		rootNode.setAttribute("id", Utils.toString(list));
	}
}
