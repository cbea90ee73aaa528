/*
 * Posts balance adjustments for contracts from tab-separated lines of contract title and sum, or,
 * with no input, from the values of one text contract parameter. execute reads the JSON settings
 * into fields that setBalance then uses for every row, so execute must run first. Each nonzero sum
 * becomes a charge or a payment dated the first day of the configured month, and then the contract
 * balance is recalculated from that date.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.common.TimeUtils;

public class LoaderBalanceUpdateUtil extends LoaderBase {

	private Date date;
	private int chargeTypeId, paymentTypeId;
	private String comment;

	@Override
	public String execute(String data, String config) throws BGException {
		JSONObject configJsonObject = new JSONObject(config);
		int parameterId = configJsonObject.optInt("parameterId", 0);
		// The configured date is read as day.month.year; only its month and year matter, because
		// the day is reset below.
		Calendar cal = TimeUtils.parseCalendar(configJsonObject.optString("date"), "dd.MM.yyyy");
		chargeTypeId = configJsonObject.optInt("chargeTypeId");
		paymentTypeId = configJsonObject.optInt("paymentTypeId");
		comment = configJsonObject.optString("comment");

		String tableName = ContractParameterPrefType.TYPE_TEXT.getTableName();


		try (
				ContractDao contractDao = new ContractDao(con, 0);
				BalanceUtils balanceUtils = new BalanceUtils(con);
		) {
			ChargeDao chargeDao = new ChargeDao(con);
			PaymentDao paymentDao = new PaymentDao(con);

			// For example, a configured 17th becomes the 1st of the same month, which serves as
			// both the operation date and the point from which balances are updated.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			date = cal.getTime();

			if (data != null) {
				String[] lines = data.split("\n");
				for (String line : lines) {
					String[] parts = line.split("\t");
					// Lines without exactly one tab are skipped silently, as are titles with no
					// matching contract; a trailing carriage return stays in the sum until trim
					// removes it in setBalance.
					if (parts.length == 2) {
						Contract contract = contractDao.getByTitle(parts[0]);
						if (contract != null) {
							setBalance(contract.getId(), parts[1], chargeDao, paymentDao, balanceUtils);
						}
					}
				}
			} else {
				// without input data the sums are taken from the contract text parameter
				String query = "SELECT * FROM " + tableName + " WHERE pid=?";
				// Every contract holding a value for the configured parameter id is processed,
				// with the cid column as the contract id and the val column as the sum text.
				try (PreparedStatement psSelect = con.prepareStatement(query)) {
					int parameterIndex = 1;
					psSelect.setInt(parameterIndex, parameterId);
					try (ResultSet resultSet = psSelect.executeQuery()) {
						while (resultSet.next()) {
							setBalance(resultSet.getInt("cid"), resultSet.getString("val"), chargeDao, paymentDao, balanceUtils);
						}
					}
				}
			}

		} catch (Exception ex) {
			// Any failure, such as a sum BigDecimal cannot parse, stops processing of the
			// remaining rows and surfaces as a BGException.
			logError(ex);
			throw new BGException(ex);
		}

		return null;
	}

	private void setBalance(int contractId, String val, ChargeDao chargeDao, PaymentDao paymentDao, BalanceUtils balanceUtils)
			throws Exception {

		if (getLogger().isDebugEnabled()) {
			getLogger().debug("contractId = " + contractId);
			getLogger().debug("inSum = " + val);
		}
		// Spaces used as thousands separators are removed and a decimal comma becomes a point, so
		// " -1 250,50" becomes "-1250.50".
		val = val.trim();
		val = val.replace(" ", "");
		val = val.replace(',', '.');

		if (getLogger().isDebugEnabled()) {
			getLogger().debug("outSum = " + val);
		}


		// a negative sum becomes a charge, a positive one a payment
		BigDecimal sum = new BigDecimal(val);
		// BigDecimal.compareTo returns only -1, 0 or 1; a zero sum posts nothing and leaves the
		// balance untouched.
		int result = sum.compareTo(BigDecimal.ZERO);
		if (result == -1) {
			// The charge stores the absolute amount, so -1250.50 is recorded as a charge of
			// 1250.50.
			Charge charge = Charge.builder()
					.setUserId(-1)
					.setUserId(0)
					.setContractId(contractId)
					.setTypeId(chargeTypeId)
					.setDate(date)
					.setComment(comment)
					.setSum(sum.negate())
					.setTimeChange(date)
					.build();

			chargeDao.update(charge);

			balanceUtils.updateBalance(date, contractId);
		} else if (result == 1) {

			Payment payment = Payment.builder().setId(-1)
					.setUserId(0)
					.setContractId(contractId)
					.setTypeId(paymentTypeId)
					.setDate(date)
					.setComment(comment)
					.setSum(sum)
					.setTimeChange(date)
					.build();

			paymentDao.update(payment);

			balanceUtils.updateBalance(date, contractId);

		}
	}
}
