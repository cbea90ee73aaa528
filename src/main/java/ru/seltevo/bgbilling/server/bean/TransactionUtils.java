package ru.seltevo.bgbilling.server.bean;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.BGAbstractTransaction;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ChargeEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Вспомогательные методы для зачисления платежей/списания сумм комиссии.
 */
public class TransactionUtils {

	/** Добавить платеж в лицевом счете по данным транзакции и сумму комиссии.
	 * @param con балансовое соединение
	 * @param transaction транзакция, для которой будет создан платеж
	 * @param moduleId идентификатор модуля
	 * @param paymentTypeId тип платежа
	 * @param paymentComment описание платежа
	 * @param commissionType тип расчета комиссии
	 *             0 - не учитывается,
	 *             1 - рассчитывается со скидкой
	 *             2 - рассчитывается с наценкой
	 *             3 - прямое начисление
	 * @param commissionTypeId тип начисления
	 * @param commissionPercent процент комиссии
	 * @param commissionComment комментарий комиссии 
	 * @throws Exception
	 */
	public static void addPaymentWithCommissionInContract(Connection con, BGAbstractTransaction transaction,
			int moduleId, int paymentTypeId, String paymentComment, int commissionType, int commissionTypeId, 
			BigDecimal commissionPercent, String commissionComment) throws Exception {
		// The payment is created first because its date is reused for the commission charge.
		Payment payment = addPaymentInContract(con, transaction, moduleId, paymentTypeId, paymentComment);
		Charge charge = addCommissionInContract(con, transaction, commissionType, commissionTypeId, 
				commissionPercent, payment.getDate(), commissionComment);
		// The balance is recomputed once for both the payment and the charge.
		updateContractBalance(con, transaction, payment, charge);
	}

	/** Добавить платеж в лицевом счете по данным транзакции.
	 * @param con балансовое соединение
	 * @param transaction транзакция, для которой будет создан платеж
	 * @param moduleId идентификатор модуля
	 * @param paymentTypeId тип платежа
	 * @param paymentComment описание платежа
	 * @throws Exception
	 */
	public static void addPaymentWithoutCommissionInContract(Connection con, BGAbstractTransaction transaction,
			int moduleId, int paymentTypeId, String paymentComment) throws Exception {
        Payment payment = addPaymentInContract(con, transaction, moduleId, paymentTypeId, paymentComment);
        // Passing null as the charge skips the commission events.
        updateContractBalance(con, transaction, payment, null);
	}

	/** Добавить платеж в лицевом счете.
	 * @param con балансовое соединение
	 * @param transaction транзакция, для которой будет создан платеж
	 * @param moduleId идентификатор модуля
	 * @param paymentTypeId тип платежа
	 * @param paymentComment описание платежа
	 * @return созданный платеж
	 * @throws Exception
	 */
	private static Payment addPaymentInContract(Connection con, BGAbstractTransaction transaction,
			int moduleId, int paymentTypeId, String paymentComment) throws Exception {
		// A missing transaction date is filled with the current time and written back, so the
		// payment, the charge and the balance recomputation all use the same date.
		Date paymentDate = transaction.getTransactionDate();
		if (paymentDate == null) {
			paymentDate = new Date();
			transaction.setTransactionDate(paymentDate);
		}
		Payment payment = Payment.builder().setDate(paymentDate)
				.setTypeId(paymentTypeId)
				.setContractId(transaction.getContractId())
				.setSum(transaction.getSum())
				.setUserId(0)
				.setModuleId(moduleId)				
				.setTransactionId(String.valueOf(transaction.getId()))
				.setComment(paymentComment)
				.build();
		new PaymentDao(con).update(payment);

		// The payment id is read after the DAO update, so this relies on update having assigned
		// it.
		transaction.setPaymentId(payment.getId());
		return payment;
	}

	/** Добавить начисление комиссии в лицевом счете.
	 * @param con балансовое соединение
	 * @param transaction транзакция, для которой будет создан платеж
	 * @param commissionType тип комиссии
	 *             0 - не учитывается,
	 *             1 - расчитывается со скидкой
	 *             2 - рассчитывается с наценкой
	 *             3 - прямое начисление
	 * @param commissionTypeId тип начисления
	 * @param commissionPercent процент комиссии
	 * @param paymentDate дата платежа
	 * @param paymentComment комментарий комиссии
	 * @return созданное начисление
	 * @throws Exception
	 */
	private static Charge addCommissionInContract(Connection con, BGAbstractTransaction transaction,
			int commissionType, int commissionTypeId, BigDecimal commissionPercent, 
			Date paymentDate, String paymentComment) throws Exception {
		Charge charge = null;

		BigDecimal percent = null;
		BigDecimal summa = null;

		if(commissionType == 3) {
			// Commission is a straight share of the sum. At 5%, the factor is 0.95, 100.00 leaves
			// 95.00 and the commission is 5.00. Division by 100 always terminates, so no rounding
			// mode is needed.
			percent = (new BigDecimal(100).subtract(commissionPercent)).divide((new BigDecimal(100)));
			summa = transaction.getSum().multiply(percent);
		} else if (commissionType > 0) {
			percent = (commissionPercent.divide(new BigDecimal(100))).add(new BigDecimal(1));
			// Commission is the part of the sum above sum/(1+p/100). The quotient keeps the scale
			// of the transaction sum, so 100.00 at 5% gives 95.24 and a commission of 4.76.
			summa = transaction.getSum().divide(percent, RoundingMode.HALF_UP);
		}
		// With type 0 no charge is created and null is returned, which the balance update treats
		// as "no commission".
		if (commissionType != 0) {
			// summa holds the amount kept after commission, so the difference is the commission
			// charge itself.
			summa = transaction.getSum().subtract(summa);

			charge = Charge.builder()
					.setContractId(transaction.getContractId())
					.setComment(paymentComment)
					.setTypeId(commissionTypeId)
					.setSum(summa)
					.setDate(paymentDate)
					.build();
			new ChargeDao(con).update(charge);
		}

		return charge;
	}

	/**
	 * This commits con twice. Callers must not expect to roll back the payment or charge after
	 * this call.
	 */
	private static void updateContractBalance(Connection con, BGAbstractTransaction transaction, Payment payment,
			Charge charge) throws BGException {
		// The payment and charge rows are committed before the balance is recomputed, so the
		// recomputation works on stored rows.
		ServerUtils.commitConnection(con);
		try (BalanceUtils balanceUtils = new BalanceUtils(con);) {
			balanceUtils.updateBalance(transaction.getTransactionDate(), transaction.getContractId());
		}
		// This second commit stores the recomputed balance before any listener is notified. Events
		// are never published for uncommitted data.
		ServerUtils.commitConnection(con);
        EventProcessor.getInstance().publish(new PaymentEvent(0, payment));
        EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(transaction.getContractId(), 3, payment.getSum()));
		// Charge events are sent only when a commission charge was actually created.
		if (charge != null) {
			EventProcessor.getInstance().publish(new ChargeEvent(0, charge));
			EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(transaction.getContractId(), 4, charge.getSum()));
		}
	}

}
