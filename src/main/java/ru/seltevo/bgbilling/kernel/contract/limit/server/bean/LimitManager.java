/*
 * Manages a contract's balance limit, the closesumma column of contract. It covers direct changes,
 * dated changes kept in contract_limit_period, and client lowerings kept in contract_limit_manage,
 * with a block mode and an expiry counter per contract in contract_limit_manage_mode. A lowering
 * changes the limit at once, schedules an opposite dated change, and links the two through clp_id.
 * The limit comes back either early, through restoreLimit when payments cover the lowering, or
 * through the scheduled run, which then marks the lowering paid or expired. initRestoreLimitTask
 * must run before executeRestoreLimitTask because the second reuses the statements the first
 * prepares, and every method that changes closesumma holds the static limitMutex.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.LimitChangeTask;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvtoStatus;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractSubPanelManage;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.LimitChangedEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.SystemLimitChangedEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public final class LimitManager
		extends BGLogger
{
	/**
	 * Status codes of a contract_limit_manage row; their numeric order matters because
	 * clientPaymentEvent selects open rows with status below VPAY_PAYOFFED, that is codes 0 and 1.
	 */
	public static final int VPAY_NOT_PAYOFFED = 0;// статус "Невыполнено"
	public static final int VPAY_PARTIAL_PAYOFFED = 1;//статус "Частично выполнено"
	public static final int VPAY_PAYOFFED = 2; //статус "Выполнено"
	public static final int VPAY_EXPIRED = 3; //статус "Просрочено"


	/**
	 * Values of contract_limit_manage_mode.mode: only MODE_ENABLED lets a client lower the limit,
	 * and MODE_DISABLED_FOR_EXPIRED is set once the expiry counter reaches the configured
	 * threshold.
	 */
	private static final int MODE_ENABLED = 0;
	private static final int MODE_DISABLED = 1;
	private static final int MODE_DISABLED_FOR_EXPIRED = 2;

	/**
	 * Static, so one lock covers every LimitManager in the JVM; Java monitors are reentrant, which
	 * lets lowLimit call updateContractLimit and clientPaymentEvent call restoreLimit while
	 * already holding it.
	 */
	public static final Object limitMutex = new Object();
	/**
	 * Prepared by initRestoreLimitTask and reused by executeRestoreLimitTask; they stay null until
	 * that first call, and psSelectPeriodLimits and psUpdatePeriodLimit already carry their date
	 * and status parameters.
	 */
	private PreparedStatement psSelectPeriodLimits;
	private PreparedStatement psUpdatePeriodLimit;
	private PreparedStatement psDeletePeriodLimit;
	private PreparedStatement psUpdateLimit;
	private PreparedStatement psGetUserLimitMove;
	private PreparedStatement psUpdateUserLimitMoveStatus;
	private PreparedStatement psUpdateUserLimitManageMode;
	private PreparedStatement psInsertManageMode;
	private Connection con;

	/**
	 * The connection is used as given by every query here; no method opens or closes it, and only
	 * lowLimit commits.
	 */
	public LimitManager(Connection con)
	{
		this.con = con;
	}

	/**
	 * Fills searchResult with one page of dated changes for the contract, earliest date first; a
	 * null searchResult makes the call do nothing, while a result without a page is rejected.
	 */
	public void searchContractLimitAvto(SearchResult<ContractLimitAvto> searchResult, int contractId, String status)
			throws BGException
	{
		if (searchResult != null)
		{
			Page page = searchResult.getPage();
			if (page == null)
			{
				throw new BGException("Page is null");
			}
			List<ContractLimitAvto> list = searchResult.getList();
			// A null status or the ALL code drops the status condition, so the second parameter is
			// bound only when that clause exists.
			boolean statusFilter = status != null && !ContractLimitAvtoStatus.ALL.getCode().equals(status);

			// SQL_CALC_FOUND_ROWS lets ServerUtils.foundRows report the total row count without
			// the page limit, which becomes the page's record count.
			String query = "SELECT SQL_CALC_FOUND_ROWS * FROM contract_limit_period WHERE cid=?"
					+ (statusFilter ? " AND status=?" : "") + " ORDER BY dt" + page.sqlLimit();
			try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
			{
				ps.setInt(1, contractId);
				if (statusFilter)
					ps.setString(2, status);
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						ContractLimitAvto contractLimitAvto = new ContractLimitAvto();
						contractLimitAvto.setId(rs.getInt("id"));
						contractLimitAvto.setUserId(rs.getInt("uid"));
						User user = UserMap.getUser(contractLimitAvto.getUserId());
						// Users missing from UserMap are shown as "???" instead of failing the
						// search.
						contractLimitAvto.setUserName(user == null ? "???" : user.getName());
						contractLimitAvto.setDate(rs.getDate("dt"));
						contractLimitAvto.setValue(rs.getBigDecimal("value"));
						contractLimitAvto.setStatus(rs.getString("status"));
						list.add(contractLimitAvto);
					}
				}
				page.setRecordCount(ServerUtils.foundRows(con));
			}
			catch (Exception ex)
			{
				throw new BGException(ex);
			}
		}
	}

	/**
	 * Returns the contract's changes with status ON by date, flagging those created by a client
	 * lowering through the LEFT JOIN on contract_limit_manage.clp_id.
	 */
	public List<LimitChangeTask> getContractMoveTasks(int contractId) throws SQLException
	{
		List<LimitChangeTask> result = new ArrayList<>();
		String query = "SELECT per.*, low.id as low_id FROM contract_limit_period as per" +
				" LEFT JOIN contract_limit_manage as low ON per.id=low.clp_id" +
				" WHERE per.cid=? AND per.status=? ORDER BY dt";
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, contractId);
			ps.setString(2, ContractLimitAvtoStatus.ON.getCode());
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					result.add(getMoveFromRSContract(rs));
				}
			}
		}
		return result;
	}

	/**
	 * Stores a dated change and returns its generated key, which lowLimit saves as clp_id of the
	 * lowering row; the task's status must be non-null because its code is read directly.
	 */
	public int addMoveTask(LimitChangeTask task) throws BGException
	{
		int id = -1;
		String query = "INSERT INTO contract_limit_period SET cid=?, dt=?, uid=?, value=?, status=?";
		try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
		{
			ps.setInt(1, task.getContractId());
			ps.setDate(2, TimeUtils.convertDateToSqlDate(task.getDate()));
			ps.setInt(3, task.getUserId());
			ps.setBigDecimal(4, task.getDeltaSum());
			ps.setString(5, task.getStatus().getCode());
			ps.executeUpdate();
			id = ServerUtils.lastInsertId(ps);
		}
		catch (SQLException ex)
		{
			throw new BGException(ex);
		}
		return id;
	}


	/**
	 * Marks each listed change CANCEL, but throws for one that a contract_limit_manage row still
	 * links to, since that change restores a client lowering; ids handled before the refused one
	 * stay cancelled unless the caller rolls back.
	 */
	public void cancelMoveTask(int contractId, List<Integer> taskIds) throws SQLException
	{
		String querySelect = "SELECT id FROM contract_limit_manage WHERE cid=? AND clp_id=?";
		String queryUpdate = "UPDATE contract_limit_period SET status=? WHERE id=?";

		try (PreparedStatement psSelect = con.prepareStatement(querySelect);
			 PreparedStatement psUpdate = con.prepareStatement(queryUpdate))
		{
			for(int taskId : taskIds)
			{
				psSelect.setInt(1, contractId);
				psSelect.setInt(2, taskId);
				// Any row for the contract and change counts as a link; the result is only tested
				// for a first row.
				boolean linkedToLowering = psSelect.executeQuery().next();
				if (linkedToLowering)
					throw new SQLException("Данное изменение создано для" +
							" восстановления лимита после его понижения клиентом. Его нельзя удалить.");

				psUpdate.setString(1, ContractLimitAvtoStatus.CANCEL.getCode());
				psUpdate.setInt(2, taskId);
				psUpdate.executeUpdate();
			}
		}
	}

	/**
	 * Cancels through cancelMoveTask first, so a change still linked to a lowering throws there
	 * before the manage row is deleted or the log is touched.
	 */
	public void deleteMoveTaskAndLog(int taskId, int contractId, int userId) throws SQLException
	{
		String queryDelete = "DELETE FROM contract_limit_manage WHERE clp_id=? AND cid=?";

		try (PreparedStatement ps = con.prepareStatement(queryDelete))
		{
			cancelMoveTask(contractId, Arrays.asList(taskId));
			ps.setInt(1, taskId);
			ps.setInt(2, contractId);
			ps.executeUpdate();

			new ContractLimitLogManager(con).deleteContractLimitLog(contractId, -1);
		}
	}

	/**
	 * Returns one contract_limit_period row per contract id, as grouped by the query.
	 */
	public List<LimitChangeTask> getFullTaskList() throws SQLException
	{
		List<LimitChangeTask> result = new ArrayList<>();
		String query = "SELECT * FROM contract_limit_period GROUP BY cid";
		try (PreparedStatement ps = con.prepareStatement(query);
			 ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
			{
				result.add(getMoveFromRS(rs));
			}
		}
		return result;
	}

	/**
	 * Maps the shared contract_limit_period columns; value becomes deltaSum, the amount later
	 * subtracted from closesumma when the change is due.
	 */
	private LimitChangeTask getMoveFromRS(ResultSet rs) throws SQLException
	{
		LimitChangeTask limitMove = new LimitChangeTask();
		limitMove.setId(rs.getInt("id"));
		limitMove.setContractId(rs.getInt("cid"));
		limitMove.setDate(rs.getDate("dt"));
		limitMove.setUserId(rs.getInt("uid"));
		limitMove.setDeltaSum(rs.getBigDecimal("value"));
		limitMove.setStatus(ContractLimitAvtoStatus.ALL.getStatusByCode(rs.getString("status")));

		return limitMove;
	}

	private LimitChangeTask getMoveFromRSContract(ResultSet rs) throws SQLException
	{
		LimitChangeTask limitMove = getMoveFromRS(rs);
		// getInt returns 0 for the SQL NULL the LEFT JOIN yields when no lowering links to the
		// change, so 0 means the change was not created by the contract.
		limitMove.setCreateByContract(rs.getInt("low_id") != 0);
		return limitMove;
	}

	/**
	 * Sets closesumma to limitValue as an absolute value, not a delta, and writes a limit log
	 * entry with user, comment and days before the update, both under limitMutex.
	 */
	public void updateContractLimit(int userId, BigDecimal limitValue, int contractId, String comment, int days)
			throws
			SQLException
	{
		synchronized (limitMutex)
		{
			ContractLimitLog contractLimitLog = ContractLimitLog.builder()
					.setUserId(userId)
					.setLimitValue(limitValue)
					.setContractId(contractId)
					.setComment(comment)
					.setDays(days).build();

			String query = "UPDATE contract SET closesumma=? WHERE id=?";
			try (PreparedStatement ps = con.prepareStatement(query))
			{
				new ContractLimitLogManager(con).addContractLimitLog(contractLimitLog);
				ps.setBigDecimal(1, limitValue);
				ps.setInt(2, contractId);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Prepares the statements executeRestoreLimitTask reuses and binds the cutoff date and the ON
	 * status now, so the due set depends on the date given here; returns false and logs the error
	 * when any statement fails to prepare.
	 */
	public boolean initRestoreLimitTask(Calendar date)
	{
		boolean result = false;
		try
		{
			String query =
					"SELECT id, cid, value FROM contract_limit_period WHERE dt<=? AND status=? ORDER BY id";
			psSelectPeriodLimits = con.prepareStatement(query);
			psSelectPeriodLimits.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
			psSelectPeriodLimits.setString(2, ContractLimitAvtoStatus.ON.getCode());

			query = "UPDATE contract_limit_period SET status=? WHERE id=?";
			psUpdatePeriodLimit = con.prepareStatement(query);
			// Each due change is switched OFF as it is processed, so a later run does not apply it
			// again.
			psUpdatePeriodLimit.setString(1, ContractLimitAvtoStatus.OFF.getCode());

			// Run after the loop: rows dated more than a year back are removed whatever their
			// status.
			query = "DELETE FROM contract_limit_period WHERE dt< NOW() - INTERVAL 1 YEAR";
			psDeletePeriodLimit = con.prepareStatement(query);

			// Relative update: closesumma minus the change's value, so a negative value raises the
			// stored limit.
			query = "UPDATE contract SET closesumma=closesumma-? WHERE id=?";
			psUpdateLimit = con.prepareStatement(query);

			query = "SELECT * FROM contract_limit_manage WHERE clp_id=? AND cid=? ";
			psGetUserLimitMove = con.prepareStatement(query);

			psUpdateUserLimitMoveStatus = con.prepareStatement("UPDATE contract_limit_manage SET status=?, clp_id = NULL " +
					"WHERE id=? ");
			psUpdateUserLimitManageMode = con.prepareStatement("UPDATE contract_limit_manage_mode" +
					" SET cnt=cnt+1 WHERE cid=?");
			psInsertManageMode = con.prepareStatement("INSERT INTO contract_limit_manage_mode SET " +
					"cid=?, mode=?, cnt=?");

			result = true;
		}
		catch (Exception ex)
		{
			logError(ex);
		}

		return result;
	}

	/**
	 * Applies each due ON change: marks it OFF, subtracts its value from closesumma, and when a
	 * client lowering links to it, judges that lowering by the contract's current balance against
	 * its limit. Errors are logged, not thrown; the first failing row ends the loop, earlier rows
	 * stay applied and the old-row cleanup is skipped.
	 */
	public void executeRestoreLimitTask(Calendar now, String comment)
	{
		synchronized (limitMutex)
		{
			try (ContractDao contractDao = new ContractDao(con, 0);
				 BalanceUtils balanceUtils = new BalanceUtils(con);
				 ResultSet rs = psSelectPeriodLimits.executeQuery())
			{
				ContractLimitLogManager contractLimitLogManager = new ContractLimitLogManager(con);
				while (rs.next())
				{
					int id = rs.getInt(1);
					int contractId = rs.getInt(2);
					BigDecimal value = Utils.maskNull(rs.getBigDecimal(3));

					psUpdatePeriodLimit.setInt(2, id);
					psUpdatePeriodLimit.executeUpdate();

					// BigDecimal.equals also compares scale, so a stored 0.00 is not equal to ZERO
					// and takes this branch; restoreLimit tests with compareTo instead.
					if (!value.equals(BigDecimal.ZERO))
					{
						psUpdateLimit.setBigDecimal(1, value);
						psUpdateLimit.setInt(2, contractId);
						psUpdateLimit.executeUpdate();

						// The contract is loaded only after closesumma has been updated for this
						// change.
						Contract contract = contractDao.get(contractId);
						if (contract != null)
						{
							BigDecimal contractBalance = balanceUtils.getBalance(new Date(), contract);
							psGetUserLimitMove.setInt(1, id);
							psGetUserLimitMove.setInt(2, contractId);
							try(ResultSet rs2 = psGetUserLimitMove.executeQuery())
							{
								if (rs2.next())
								{
									// Example: with a limit of -500, a balance of -600 is below
									// it, so the lowering becomes expired; a balance of -400 marks
									// it paid.
									if (contractBalance.compareTo(contract.getBalanceLimit()) < 0)
									{
										// A lowering already expired is left alone, so the counter
										// is not raised twice for it.
										if (rs2.getInt("status") != VPAY_EXPIRED) // если ещё не просрочено
										{
											psUpdateUserLimitMoveStatus.setInt(1, VPAY_EXPIRED);
											// The same statement clears clp_id, detaching the
											// lowering from the period row.
											psUpdateUserLimitMoveStatus.setInt(2, rs2.getInt("id"));
											psUpdateUserLimitMoveStatus.executeUpdate();

											// Counts expiries per contract; when no mode row
											// exists one is inserted enabled with cnt 1, and
											// getContractLimitParameters later compares cnt with
											// the block threshold.
											psUpdateUserLimitManageMode.setInt(1, contractId);
											if (psUpdateUserLimitManageMode.executeUpdate() <= 0)
											{
												psInsertManageMode.setInt(1, contractId);
												psInsertManageMode.setInt(2, MODE_ENABLED);
												psInsertManageMode.setInt(3, 1);
												psInsertManageMode.executeUpdate();
											}
										}
									}

									else
									{
										psUpdateUserLimitMoveStatus.setInt(1, LimitManager.VPAY_PAYOFFED);
										psUpdateUserLimitMoveStatus.setInt(2, rs2.getInt("id"));
										psUpdateUserLimitMoveStatus.executeUpdate();
									}
								}
							}

							// Both events and the log entry are issued for each nonzero change
							// whose contract exists, whether or not a lowering was linked; the
							// entry is logged with user 0.
							EventProcessor.getInstance().publish(new SystemLimitChangedEvent(contractId, contract.getBalanceLimit()));
							EventProcessor.getInstance().publish(new LimitChangedEvent(contractId, contract.getBalanceLimit()));

							ContractLimitLog contractLimitLog = ContractLimitLog.builder()
									.setUserId(0)
									.setLimitValue(contract.getBalanceLimit())
									.setContractId(contractId)
									.setComment(comment).build();
							contractLimitLogManager.addContractLimitLog(contractLimitLog);
						}
					}
				}
				// Runs after all rows are processed, still inside the lock.
				psDeletePeriodLimit.executeUpdate();
			}
			catch (Exception ex)
			{
				logError(ex);
			}
		}
	}

	/**
	 * Restores a lowering at once when payments cover it: deletes the period row so the scheduled
	 * run cannot apply it again, detaches the manage row, and subtracts limitValue from
	 * closesumma. clientPaymentEvent passes the negated lowering sum, so with summ 100 closesumma
	 * grows by 100, as the scheduled change would have done. A zero value changes nothing, and
	 * errors are logged, not thrown.
	 */
	private void restoreLimit(Connection con, int id, int contractId, BigDecimal limitValue)
	{
		synchronized (limitMutex)
		{
			try
			{
				if (limitValue.compareTo(BigDecimal.ZERO) != 0)
				{
					String query = "DELETE FROM contract_limit_period WHERE id=?";
					try (PreparedStatement ps = con.prepareStatement(query))
					{
						ps.setInt(1, id);
						ps.executeUpdate();
					}
					query = "UPDATE contract_limit_manage SET clp_id = NULL WHERE clp_id=?";
					try (PreparedStatement ps = con.prepareStatement(query))
					{
						ps.setInt(1, id);
						ps.executeUpdate();
					}
					query = "UPDATE contract SET closesumma=closesumma-? WHERE id=?";
					try (PreparedStatement ps = con.prepareStatement(query))
					{
						ps.setBigDecimal(1, limitValue);
						ps.setInt(2, contractId);
						ps.executeUpdate();

						try (ContractDao contractDao = new ContractDao(con, 0))
						{
							Contract contract = contractDao.get(contractId);
							if (contract != null)
							{
								ContractLimitLog contractLimitLog = ContractLimitLog.builder()
										.setLimitValue(contract.getBalanceLimit())
										.setUserId(0)
										.setContractId(contractId)
										.setComment("Изменение лимита на " + limitValue.toPlainString()).build();
								new ContractLimitLogManager(con).addContractLimitLog(contractLimitLog);
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				logError(ex);
			}
		}
	}

	//Событие клиентского платежа по лимиту
	//Изменить данные в contract_limit_manage
	public void clientPaymentEvent(final PaymentEvent event) throws BGException
	{
		// Spreads one payment over the contract's open lowerings in the order the database returns
		// them. For each row the available sum is the carried rest plus the row's stored rest plus
		// the sums of the payments listed in its pids. A covered row is marked paid on the payment
		// date, its limit is restored and the excess carries on; the first row not covered gets
		// status 0 or 1 and ends the loop.
		String query = "SELECT * FROM contract_limit_manage WHERE cid=? AND status<?";
		synchronized (limitMutex)
		{
			PaymentDao paymentDao = new PaymentDao(con);
			try (PreparedStatement ps = con.prepareStatement(query))
			{
				ps.setInt(1, event.getContractId());
				ps.setInt(2, VPAY_PAYOFFED);
				BigDecimal rest = event.getPayment().getSum();
				int i = 0;
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						i++;
						int status = rs.getInt("status");
						int id = rs.getInt("id");

						BigDecimal limitSumm = rs.getBigDecimal("summ"); //сумма из разовых обещанных платежей

						int cid = event.getContractId();
						//если один платеж покрывает сразу несколько разовых обещанных платежей
						List<Integer> pids = Utils.toIntegerList(rs.getString("pids"));


						// Example: a 300 payment against a row with summ 500, rest 0 and no pids
						// gives 300, so the row stays open; a later 250 payment finds the first
						// one through pids, giving 550, so the row is paid and 50 carries to the
						// next row.
						BigDecimal sum = rest.add(rs.getBigDecimal("rest"));
						for (Integer pid : pids)
						{
							Payment p = paymentDao.get(pid);
							if (p != null)
								sum = sum.add(p.getSum());
						}
						// The payment id is added only to the first row seen; later rows instead
						// get the carried amount saved as their rest.
						if (i == 1)
						{
							query = "UPDATE contract_limit_manage SET pids=? WHERE id=?";
							try (PreparedStatement psUpdate = con.prepareStatement(query))
							{
								pids.add(event.getPayment().getId());
								psUpdate.setString(1, Utils.toString(pids));
								psUpdate.setInt(2, id);
								psUpdate.executeUpdate();
							}
						}
						else
						{
							query = "UPDATE contract_limit_manage SET rest=? WHERE id=?";
							try (PreparedStatement psUpdate = con.prepareStatement(query))
							{
								psUpdate.setBigDecimal(1, rest);
								psUpdate.setInt(2, id);
								psUpdate.executeUpdate();
							}
						}

						// Covered: mark paid, restore through restoreLimit with the negated sum,
						// and carry the excess; restoreLimit takes limitMutex again, which
						// reentrancy allows.
						if (sum.compareTo(limitSumm) >= 0)
						{
							query = "UPDATE contract_limit_manage SET status=?, date2=? WHERE id=?";
							try (PreparedStatement psUpdate = con.prepareStatement(query))
							{
								psUpdate.setInt(1, VPAY_PAYOFFED);
								psUpdate.setDate(2, TimeUtils.convertDateToSqlDate(event.getPayment().getDate()));
								psUpdate.setInt(3, id);
								psUpdate.executeUpdate();
							}
							int limitPeriodId = rs.getInt("clp_id");
							restoreLimit(con, limitPeriodId, cid, limitSumm.negate());
							rest = sum.subtract(limitSumm);
						}
						else
						{
							if(sum.compareTo(BigDecimal.ZERO) <= 0 && status != VPAY_NOT_PAYOFFED)
							{
								query = "UPDATE contract_limit_manage SET status=? WHERE id=?";
								try (PreparedStatement psUpdate = con.prepareStatement(query))
								{
									psUpdate.setInt(1, VPAY_NOT_PAYOFFED);
									psUpdate.setInt(2, id);
									psUpdate.executeUpdate();
								}
							}
							else if(status != VPAY_PARTIAL_PAYOFFED)
							{
								query = "UPDATE contract_limit_manage SET status=? WHERE id=?";
								try (PreparedStatement psUpdate = con.prepareStatement(query))
								{
									psUpdate.setInt(1, VPAY_PARTIAL_PAYOFFED);
									psUpdate.setInt(2, id);
									psUpdate.executeUpdate();
								}
							}
							// Stopping here keeps the rest of the payment off later lowerings
							// while an earlier one is still open.
							break;
						}
					}
				}
			}
			catch (SQLException e)
			{
				throw new BGException(e);
			}
		}
	}

	// проверяется условие "Я могу в данный момент понизить лимит?"
	public ContractLimitParameters getContractLimitParameters(final Setup setup, final Contract contract)
			throws BGException
	{

		Objects.requireNonNull(setup, "setup is null");
		Objects.requireNonNull(contract, "contract is null");

		// Parameter sets come from the LimitManagerConfig held in setup and are loaded directly
		// when that list is null; if no set matches the contract, the call refuses with the
		// not-configured message.
		List<ContractLimitParameters> contractLimitParameters = setup.getConfig(0, LimitManagerConfig.class)
				.contractLimitParameters;
		if (contractLimitParameters == null)
			contractLimitParameters = LimitManagerConfig.load(setup);

		try
		{
			final ContractLabelManager contractLabelManager = new ContractLabelManager(con);

			List<Integer> contractLableIds = contractLabelManager.getContractLabelIds(contract.getId());

			getLogger().debug("contractLableIds = {}", Utils.toString(contractLableIds));

			for(final ContractLimitParameters l : contractLimitParameters)
			{
				getLogger().debug("contractLimitParameters = {}", Utils.toString(l.getContractLabelIds()));

				// The first set whose labels intersect the contract's labels is checked and
				// returned, even if later sets would also match; each check below throws a
				// BGMessageException with a user message.
				if(l.getContractLabelIds().stream().anyMatch(a -> contractLableIds.contains(a)))
				{
					//проверяем счетчик запрета понижения лимита
					int mode = MODE_DISABLED;
					int cnt = 0;
					// mode starts as MODE_DISABLED, so a contract without a
					// contract_limit_manage_mode row cannot lower its limit; such a row comes from
					// setLimitManageMode or the first expiry in executeRestoreLimitTask, and if
					// several rows exist the last one read wins.
					try (PreparedStatement ps = con.prepareStatement("SELECT mode, cnt FROM contract_limit_manage_mode WHERE cid=?"))
					{
						ps.setInt(1, contract.getId());
						try (ResultSet rs = ps.executeQuery())
						{
							while (rs.next())
							{
								mode = rs.getInt(1);
								cnt = rs.getInt(2);
							}
						}
					}

					switch (mode)
					{
						case MODE_DISABLED:
							throw new BGMessageException("Возможность понижения лимита заблокирована");
						case MODE_DISABLED_FOR_EXPIRED:
							throw new BGMessageException(setup.get("limit.max.nopayed.msg", "Превышено максимальное " +
									"количество просроченных понижений. Возможность понижения лимита" +
									" заблокирована"));
						// Example: with maxExpiredForBlock 3 and cnt 3 the contract is switched to
						// MODE_DISABLED_FOR_EXPIRED by user 0, which resets cnt, and the call is
						// refused; a threshold of 0 turns this check off.
						default:
							// При достижении порога просроченных понижений блокируем понижение лимита
							if (l.getMaxExpiredForBlock() > 0 && l.getMaxExpiredForBlock() <= cnt)
							{
								setLimitManageMode(0, contract.getId(), MODE_DISABLED_FOR_EXPIRED);
								throw new BGMessageException(setup.get("limit.max.nopayed.msg", "Превышено максимальное " +
										"количество просроченных понижений. Возможность понижения лимита" +
										" заблокирована"));
							}
					}

					//1. Проверяем "или" по сконфигурированным значениям (количество неоплаченных + частичноразовых платежей)

					int notPayoffed = 0;
					int partialPayoffed = 0;
					try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(id) FROM contract_limit_manage WHERE cid=? " +
							"AND status=?"))
					{
						ps.setInt(1, contract.getId());
						ps.setInt(2, LimitManager.VPAY_NOT_PAYOFFED);
						try (ResultSet rs = ps.executeQuery())
						{
							notPayoffed = rs.next() ? rs.getInt(1) : 0;
						}
						ps.setInt(2, LimitManager.VPAY_PARTIAL_PAYOFFED);
						try (ResultSet rs = ps.executeQuery())
						{
							partialPayoffed = rs.next() ? rs.getInt(1) : 0;
						}
					}
					// The maxima are inclusive: with maxNotPayoffed 1, one unpaid lowering is
					// allowed and two are refused.
					if (l.getMaxNotPayoffed() < notPayoffed || l.getMaxPartialPayoffed() < partialPayoffed)
						throw new BGMessageException(setup.get("limit.max.current.msg",
								"Вы не можете в данный момент понизить лимит. Превышено максимальное " +
										"количество не погашенных и/или частично погашенных понижений"));

					//2. Проверяем паузу после последнего понижения лимита

					LocalDate lastDate = null;
					// MAX gives one row, NULL when the contract has never lowered its limit, which
					// skips the pause check.
					try (PreparedStatement ps = con.prepareStatement("SELECT MAX(date1) FROM contract_limit_manage " +
							"WHERE cid=?"))
					{
						ps.setInt(1, contract.getId());
						try (ResultSet rs = ps.executeQuery())
						{
							while (rs.next())
							{
								Timestamp timestamp = rs.getTimestamp(1);
								lastDate = timestamp != null
										? TimeUtils.convertTimestampToLocalDateTime(timestamp).toLocalDate()
										: null;
							}
						}
					}

					if (lastDate != null)
					{
						// Example: a last lowering five days ago with delayDays 7 gives a date two
						// days ahead, so the call is refused; from the seventh day on isAfter is
						// false and it passes.
						lastDate = lastDate.plusDays(l.getDelayDays());
						if (lastDate.isAfter(LocalDate.now()))
							throw new BGMessageException(setup.get("limit.delay.msg",
									"Вы не можете в данный момент понизить лимит. Функция заблокирована до " +
											TimeUtils.format(lastDate, "dd.MM.yyyy")));
					}
					return l;
				}
			}
		}
		catch (SQLException e)
		{
			throw new BGException(e);
		}

		throw new BGMessageException("Возможность понижения лимита заблокирована (не задана конфигурация)");
	}

	// Понижение лимита
	public void lowLimit(int cntractId, final BigDecimal sum, int days) throws BGException
	{
		// Lowers the limit by sum for the given number of days: sets closesumma to the current
		// limit minus sum, schedules a change of -sum for now plus days, and records an unpaid
		// lowering linking both. Example: limit -1000, sum 200, days 5 gives -1200 now, and the
		// run five days later subtracts -200 to get back to -1000.
		synchronized (limitMutex)
		{
			Calendar now = new GregorianCalendar();
			Calendar limitDate = (Calendar)now.clone();


			limitDate.add(Calendar.DATE, days);

			try
			{
				BigDecimal newLimit = new ContractManager(con).getContractById(cntractId).getBalanceLimit().subtract(sum);

				updateContractLimit(-1, newLimit, cntractId, "", days); //уменьшаем лимит
				LimitChangeTask task = new LimitChangeTask();
				task.setContractId(cntractId);
				task.setUserId(-1);
				task.setDate(limitDate.getTime());
				task.setDeltaSum(sum.negate());
				int taskId = addMoveTask(task); //добавляем задание на восстановление лимита
				String query = "INSERT INTO contract_limit_manage (cid, clp_id, summ, date1, date2, status)" +
						" VALUES (?,?,?,?,?,?)";
				try (PreparedStatement ps = con.prepareStatement(query))
				{
					ps.setInt(1, cntractId);
					ps.setInt(2, taskId);
					ps.setBigDecimal(3, sum);
					ps.setTimestamp(4, TimeUtils.convertCalendarToTimestamp(now));
					// date2 holds the due date of the restoring change, which getUserLimitMove
					// uses for its period overlap.
					ps.setTimestamp(5, TimeUtils.convertCalendarToTimestamp(limitDate));
					ps.setInt(6, VPAY_NOT_PAYOFFED);
					ps.executeUpdate();
				}
				// Commits only when auto-commit is off, so the limit change, the task and the
				// lowering row become durable together; other methods leave committing to the
				// caller.
				if(!con.getAutoCommit())
					con.commit();
			}
			catch (SQLException e)
			{
				throw new BGException(e);
			}
		}
	}




	/**
	 * mm is 1-based and becomes Calendar month mm-1; the range runs from the first to the last day
	 * of that month, so month 2 of a non-leap year gives days 1 to 28.
	 */
	public List<UserLimitMove> getUserLimitMove(int contractId, int yy, int mm)
	{
		Calendar date1 = new GregorianCalendar(yy, mm - 1, 1);
		Calendar date2 = (Calendar)date1.clone();
		date2.add(Calendar.MONTH, 1);
		date2.add(Calendar.DATE, -1);

		return getUserLimitMove(contractId, date1, date2);
	}

	/**
	 * Returns lowerings whose interval overlaps the range with strict comparisons: a row ending
	 * exactly on date1 or starting exactly on date2 is left out, and a NULL date on that side
	 * matches. A null bound drops its condition, and SQL errors are logged and return the list
	 * built so far.
	 */
	public List<UserLimitMove> getUserLimitMove(int contractId, Calendar date1, Calendar date2)
	{
		List<UserLimitMove> result = new ArrayList<UserLimitMove>();
		String query =
				"SELECT * FROM contract_limit_manage WHERE cid=?" + (date1 != null ? " AND (date2 IS NULL OR date2>?)" : "") +
						(date2 != null ? " AND (date1 IS NULL OR date1<?)" : "");
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			int index = 1;
			ps.setInt(index++, contractId);
			if (date1 != null)
				ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(date1));
			if (date2 != null)
				ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(date2));
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					UserLimitMove m = new UserLimitMove();
					m.date1 = TimeUtils.convertTimestampToCalendar(rs.getTimestamp("date1"));
					m.date2 = TimeUtils.convertDateToCalendar(rs.getDate("date2"));
					// summ is read as a float, so the amount can lose precision next to the
					// BigDecimal reads used elsewhere.
					m.summ = rs.getFloat("summ");
					m.status = rs.getInt("status");
					m.id = rs.getInt("id");
					result.add(m);
				}
			}
		}
		catch (SQLException ex)
		{
			logError(ex);
		}
		return result;
	}

	/**
	 * @return 0 — разблокировано; 1, 2 — заблокировано;
	 */
	public int getLimitMode(int contractId) throws BGException
	{
		// With no mode row the contract counts as enabled (0), unlike getContractLimitParameters,
		// which treats a missing row as blocked; if several rows exist the last one read wins.
		int mode = MODE_ENABLED;
		String query = "SELECT mode FROM contract_limit_manage_mode WHERE cid=?";
		try
		{
			try (PreparedStatement ps = con.prepareStatement(query))
			{
				ps.setInt(1, contractId);
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						mode = rs.getInt(1);
					}
				}
			}
			return mode;
		}
		catch (Exception ex)
		{
			throw new BGException(ex);
		}
	}

	/**
	 * Returns one page of the mode-change log, earliest first, stores the current mode in the
	 * result's "mode" attribute, and sets the record count from a separate COUNT query; any mode
	 * other than 0 is shown as blocked.
	 */
	public List<ContractSubPanelManage> getContractManage(SearchResult<ContractSubPanelManage> searchResult,
			int contractId) throws BGException
	{
		Page page = searchResult.getPage();
		List<ContractSubPanelManage> list = new ArrayList<>();
		searchResult.setAttribute("mode", String.valueOf((getLimitMode(contractId))));

		String query = "SELECT dt, uid, mode FROM log_contract_limit_manage_mode " +
				"WHERE cid=? ORDER BY dt "
				+ page.sqlLimit();
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, contractId);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					User u = UserMap.getUser(rs.getInt(2));
					ContractSubPanelManage manage = new ContractSubPanelManage();
					manage.setContractId(contractId);
					manage.setDate(rs.getTimestamp(1));
					manage.setUser(u != null ? u.getTitle() : "?????");
					manage.setValue(rs.getInt(3) == 0 ? "разблокировано" : "заблокировано");
					list.add(manage);
				}
			}
		}
		catch (Exception ex)
		{
			throw new BGException(ex);
		}

		query = "SELECT COUNT(*) FROM log_contract_limit_manage_mode where cid=? ";

		try
		{
			try (PreparedStatement ps = con.prepareStatement(query))
			{
				ps.setInt(1, contractId);
				int records = 0;
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						records = rs.getInt(1);
					}
				}
				page.setRecordCount(records);
			}
			return list;
		}
		catch (Exception ex)
		{
			throw new BGException(ex);
		}
	}

	/**
	 * @param mode - new value for contract_limit_manage_mode
	 *             0 - enable (разблокировать);
	 *             1 - disable via UI (заблокировать);
	 *             2 - disable via expires of counter
	 */
	public void setLimitManageMode(int userId, int contractId, int mode) throws BGException
	{
		// Sets the mode and resets the expiry counter to 0, inserts a mode row when the update
		// touches none, then appends a log row.
		boolean update = false;
		String query = "UPDATE contract_limit_manage_mode SET mode=?, cnt=? WHERE cid=?";
		try (PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, mode);
			ps.setInt(2, 0);
			ps.setInt(3, contractId);

			update = ps.executeUpdate() > 0;
		}
		catch (SQLException ex)
		{
			throw new BGException(ex);
		}
		if (!update)
		{
			// The insert sets no cnt, so the counter takes the column's default.
			query = "INSERT INTO contract_limit_manage_mode SET cid=?, mode=?";
			try (PreparedStatement ps = con.prepareStatement(query))
			{
				ps.setInt(1, contractId);
				ps.setInt(2, mode);
				ps.executeUpdate();
			}
			catch (SQLException ex)
			{
				throw new BGException(ex);
			}
		}

		// Values are positional, so the log table's columns must run date, user, mode, contract
		// id, matching the dt, uid, mode and cid that getContractManage reads.
		query = "INSERT INTO log_contract_limit_manage_mode VALUES ( now(), ?, ?, ? )";
		try
		{
			try (PreparedStatement ps = con.prepareStatement(query))
			{
				ps.setInt(1, userId);
				ps.setInt(2, mode);
				ps.setInt(3, contractId);
				ps.executeUpdate();
			}
		}
		catch (SQLException ex)
		{
			throw new BGException(ex);
		}
	}

	/**
	 * Inner, non-static holder for one contract_limit_manage row returned by getUserLimitMove,
	 * which writes its private fields directly; date1 comes from a timestamp and date2 from a
	 * date.
	 */
	public class UserLimitMove
	{
		private int id;
		private float summ;
		private Calendar date1;
		private Calendar date2;
		private int status;

		public Calendar getDate1()
		{
			return date1;
		}

		public void setDate1(Calendar date1)
		{
			this.date1 = date1;
		}

		public Calendar getDate2()
		{
			return date2;
		}

		public void setDate2(Calendar date2)
		{
			this.date2 = date2;
		}

		public int getId()
		{
			return id;
		}

		public void setId(int id)
		{
			this.id = id;
		}

		public int getStatus()
		{
			return status;
		}

		public void setStatus(int status)
		{
			this.status = status;
		}

		public float getSumm()
		{
			return summ;
		}

		public void setSumm(float summ)
		{
			this.summ = summ;
		}
	}


}
