/*
 * Writes a contract's ranged-traffic amounts, held by the in-memory RangeManager, into a monthly
 * table and a per-day detail table whose names a subclass supplies. For each contract the caller
 * runs flushDay once per day and then flushContract once. flushDay upserts that day's deltas and
 * records the day. flushContract upserts the month totals, then deletes month rows, and detail
 * rows in the recalculated day range, that this pass did not write. Statements are prepared once
 * and reused until close, and the affected-days set carries state between the two flush methods.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.range;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public abstract class RangeRecalculateManager extends BGLogger implements AutoCloseable
{
	protected int moduleId;
	protected Connection con;
	protected Date dateFrom;
	protected Date dateTo;

	private PreparedStatement insertRangeTraffsDetailPS;
	private PreparedStatement updateRangeTraffsDetailPS;
	private PreparedStatement insertRangeTraffsPS;
	private PreparedStatement updateRangeTraffsPS;

	/**
	 * Days passed to flushDay since the last flushContract; the day-range delete spares them, and
	 * flushContract clears the set at its end.
	 */
	private Set<Integer> affectedDaysForContract = new HashSet<>();
	/**
	 * Each contract that flushContract finished is added here; the set is never cleared.
	 */
	private Set<Integer> affectedContracts = new HashSet<>();

	protected RangeManager manager;

	protected String trafficRangeTableName;
	protected String trafficRangeDetailTableName;

	public RangeRecalculateManager(Connection con, Date dateFrom, Date dateTo, int moduleId, RangeManager manager) throws SQLException
	{
		this.con = con;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.moduleId = moduleId;
		this.manager = manager;

		// Table names must exist before init, which concatenates them into the SQL text; swapping
		// these calls would prepare statements against a table named null.
		initTableNames(dateFrom, moduleId);

		init();
	}

	/**
	 * Must assign trafficRangeTableName and trafficRangeDetailTableName; it runs inside the
	 * superclass constructor, before subclass field initializers, so it can rely only on its
	 * arguments.
	 */
	protected abstract void initTableNames(Date dateFrom, int moduleId);


	private void init() throws SQLException
	{

		// Matches a month row by contract, node, key, year and month; counter grows on each
		// rewrite, and the WHERE term copies the row's counter into the MySQL session variable
		// @counter while skipping rows whose counter is NULL.
		updateRangeTraffsPS = con.prepareStatement("UPDATE "+trafficRangeTableName+" SET amount=?, maxAmount=?,  counter=counter + 1 WHERE contractId=? AND treeNodeId=? AND rangeKey=?  AND yy =? AND mm=? AND (@counter:=counter) IS NOT NULL");
		insertRangeTraffsPS = con.prepareStatement("INSERT INTO "+trafficRangeTableName+" SET contractId=?, treeNodeId=?, rangeKey=?, amount=?, yy=?, mm=?, counter=?, maxAmount=?");
	}

	public void flushDay(int contractId, int day) throws SQLException
	{
		// The detail statements are prepared on first use, so they stay null if flushDay is never
		// called.
		if (insertRangeTraffsDetailPS == null)
			insertRangeTraffsDetailPS = con.prepareStatement("INSERT INTO "+trafficRangeDetailTableName+" ( contractId, treeNodeId, rangeKey, day, amount  )  VALUES (?,?,?,?,?)");

		if (updateRangeTraffsDetailPS == null)
			updateRangeTraffsDetailPS = con.prepareStatement("UPDATE "+trafficRangeDetailTableName+" SET  amount=? WHERE  contractId = ? AND treeNodeId = ? AND rangeKey = ? AND day = ?");

		// The day is recorded even when the contract has no entry, so the range delete in
		// flushContract leaves this day to the per-day delete at the end of this method.
		affectedDaysForContract.add(day);

		TrafficRangeEntry trafficRangeEntry = manager.getRangedTrafficEntry(contractId);
		Set<Long> affectedTreenodes = new HashSet<>();
		Set<Long> affectedKeys = new HashSet<>();

		if (trafficRangeEntry != null)
		{
			// Deltas are summed per key here through addDeltaToMap; only keys with a nonzero delta
			// reach it.
			Map<TrafficRangeKey, TrafficRange> rangeTrafsMap = new HashMap<TrafficRangeKey, TrafficRange>();
			for(Map.Entry<TrafficRangeKey, TrafficRange> entry : trafficRangeEntry.entrySet())
			{
				TrafficRangeKey key = entry.getKey();
				TrafficRange value = entry.getValue();

				long delta = value.delta;
				if (delta == 0) continue;

				switch (TrafficRangeKey.getMode(key.getKey())) {
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
						// эти режимы здесь не сохраняются
						break;

					default:
					{
						addDeltaToMap(rangeTrafsMap, key, value);

						// Zeroing the delta and the entry flag marks the change as consumed, so a
						// repeated flush does not add the same delta again.
						value.delta = 0;
						trafficRangeEntry.delta = false;
					}
				}
			}


			for (Map.Entry<TrafficRangeKey, TrafficRange> entry : rangeTrafsMap.entrySet()) {
				TrafficRangeKey key = entry.getKey();
				TrafficRange value = entry.getValue();


				// A zero total is neither written nor recorded, so the delete below can remove a
				// stored row for that node and key on this day.
				if (value.amount == 0 )
					continue;

				affectedTreenodes.add(key.getTreeNodeId());
				affectedKeys.add(key.getKey());

				int idx = 1;
				updateRangeTraffsDetailPS.setLong(idx++, value.amount);
				updateRangeTraffsDetailPS.setInt(idx++, contractId);
				updateRangeTraffsDetailPS.setLong(idx++, key.getTreeNodeId());
				updateRangeTraffsDetailPS.setLong(idx++, key.getKey());
				updateRangeTraffsDetailPS.setInt(idx++, day);
				// Upsert: when no detail row exists for contract, node, key and day, the update
				// changes nothing and the row is inserted with the same values.
				if (updateRangeTraffsDetailPS.executeUpdate() == 0) {


					idx = 1;
					insertRangeTraffsDetailPS.setInt(idx++, contractId);
					insertRangeTraffsDetailPS.setLong(idx++, key.getTreeNodeId());
					insertRangeTraffsDetailPS.setLong(idx++, key.getKey());
					insertRangeTraffsDetailPS.setInt(idx++, day);
					insertRangeTraffsDetailPS.setLong(idx++, value.amount);
					insertRangeTraffsDetailPS.executeUpdate();


				}

			}

		}

		 // NOT IN () is invalid SQL, so -1 keeps each list non-empty, and then every detail row of
		 // this contract and day is deleted; node and key are checked separately, not as pairs.
		 if (affectedTreenodes.size() == 0)
			affectedTreenodes.add(-1L);

		 if (affectedKeys.size() == 0)
			affectedKeys.add(-1L);

		// Удаляем не актуальные значения на дату
		PreparedStatement deleteInvalidRangeTraffsDetailForContractAndDayPS = con.prepareStatement(
				" DELETE FROM "+trafficRangeDetailTableName
						+" WHERE contractId = ? "
						+" AND day = ? "
						+" AND  ( treenodeId not in ("+Utils.toString(affectedTreenodes)+") "
						+" OR rangeKey not in ("+Utils.toString(affectedKeys)+") ) "
						);
		int idx = 1;
		deleteInvalidRangeTraffsDetailForContractAndDayPS.setInt(idx++, contractId);
		deleteInvalidRangeTraffsDetailForContractAndDayPS.setInt(idx++, day);
		deleteInvalidRangeTraffsDetailForContractAndDayPS.executeUpdate();
		deleteInvalidRangeTraffsDetailForContractAndDayPS.close();

	}

	/**
	 * Must follow the flushDay calls for the same contract: it rewrites each nonzero total outside
	 * modes 11 to 15, deletes month and in-range detail rows not written now, then clears the day
	 * set for the next contract.
	 */
	public void flushContract(int contractId) throws SQLException, BGException {


		Set<Long> affectedKeys = new HashSet<>();
		Set<Long> affectedNodes = new HashSet<>();

		TrafficRangeEntry trafficRangeEntry = manager.getRangedTrafficEntry(contractId);

		if (trafficRangeEntry != null) {

			for(Map.Entry<TrafficRangeKey, TrafficRange> entry : trafficRangeEntry.entrySet())
			{
				TrafficRangeKey key = entry.getKey();
				TrafficRange value = entry.getValue();


				// Unlike flushDay this filters on the total amount, not the delta, so each nonzero
				// total is rewritten whether or not it changed.
				if (value.amount == 0)
					continue;

				switch (TrafficRangeKey.getMode(key.getKey())) {
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
						// эти режимы здесь не сохраняются
						break;

					default:
					{
						affectedKeys.add(key.getKey());
						affectedNodes.add(key.getTreeNodeId());

						updateRangeTraffic(contractId, key, value);
					}
				}


			}
		}

		if (affectedNodes.size() == 0)
			affectedNodes.add(-1L);

		if (affectedKeys.size() == 0)
			affectedKeys.add(-1L);

		deleteInvalidRangeTraffs(contractId, affectedKeys, affectedNodes);
		deleteRangeTraffsDetailForInvalidDays(contractId);

		affectedContracts.add(contractId);


		// The set may be the one given to setAffectedDaysForContract, which is held as is, so
		// clearing here also empties the caller's set.
		if (affectedDaysForContract != null)
			affectedDaysForContract.clear();

	}


	/**
	 * Deletes this contract's month rows whose node or key was not rewritten; it repeats the -1
	 * guards so it also accepts empty sets when called directly.
	 */
	protected void deleteInvalidRangeTraffs(int contractId, Set<Long> affectedKeys, Set<Long> affectedNodes) throws SQLException {
		if (affectedKeys.size() == 0)
			affectedKeys.add(-1L);

		if (affectedNodes.size() == 0)
			affectedNodes.add(-1L);
		// Year and month come from dateFrom alone, so only that month's rows are touched;
		// Calendar.MONTH counts from 0, hence the + 1 (January gives 0 + 1 = 1).
		int yy = TimeUtils.convertDateToCalendar(dateFrom).get(Calendar.YEAR);
		int mm = TimeUtils.convertDateToCalendar(dateFrom).get(Calendar.MONTH) + 1;
		// Удаляем не актуальное
		int idx = 1;
		PreparedStatement deleteInvalidRangeTraffsForContractPS = con.prepareStatement(
			"DELETE FROM "+trafficRangeTableName
				+" WHERE contractId=? "
				+" AND yy = ?"
				+" AND mm = ? "
				+" AND ( treeNodeId NOT IN ("+Utils.toString(affectedNodes)+")"
				+" OR rangeKey not IN(" + Utils.toString(affectedKeys) + ") )"
		);

		deleteInvalidRangeTraffsForContractPS.setInt(idx++, contractId);
		deleteInvalidRangeTraffsForContractPS.setInt(idx++, yy);
		deleteInvalidRangeTraffsForContractPS.setInt(idx++, mm);
		deleteInvalidRangeTraffsForContractPS.executeUpdate();
		deleteInvalidRangeTraffsForContractPS.close();
	}

	protected void deleteRangeTraffsDetailForInvalidDays(int contractId) throws SQLException
	{
		if(getLogger().isDebugEnabled())
			getLogger().debug("this.affectedDaysForContract = " + this.affectedDaysForContract);
		// если дней нет, подставляем -1
		Set<Integer> affectedDaysForContract = this.affectedDaysForContract != null && this.affectedDaysForContract.size() > 0
				? this.affectedDaysForContract
				: Collections.singleton(-1);

		// Deletes the contract's detail rows inside the recalculated day range for days that
		// flushDay did not visit.
		PreparedStatement deleteInvalidRangeTraffsDetailForContract = con.prepareStatement(
				" DELETE FROM "+trafficRangeDetailTableName +" WHERE contractId = ? "
						+" AND day NOT IN("+Utils.toString(affectedDaysForContract)+" ) "
						+" AND day >= ? AND day <= ? ");

		Calendar calFrom = TimeUtils.convertDateToCalendar(dateFrom);
		Calendar calTo = TimeUtils.convertDateToCalendar(dateTo);
		int dayFrom = calFrom.get(Calendar.DAY_OF_MONTH);
		int dayTo;
		// In the same month dateTo is exclusive: dateFrom on day 5 and dateTo on day 20 clear days
		// 5 to 19; otherwise the range runs to the end of dateFrom's month, so 5 to 30 in a 30-day
		// month.
		if (TimeUtils.monthsDelta(dateFrom, dateTo) == 0) {
			dayTo = calTo.get(Calendar.DAY_OF_MONTH) -1;
		} else {
			dayTo = calFrom.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		int idx = 1;
		deleteInvalidRangeTraffsDetailForContract.setInt(idx++, contractId);
		deleteInvalidRangeTraffsDetailForContract.setInt(idx++, dayFrom);
		deleteInvalidRangeTraffsDetailForContract.setInt(idx++, dayTo);
		deleteInvalidRangeTraffsDetailForContract.executeUpdate();
		deleteInvalidRangeTraffsDetailForContract.close();
	}


	/**
	 * Upserts the month row: an existing row gets amount and maxAmount overwritten and its counter
	 * increased, while a new row starts with counter 1.
	 */
	protected void updateRangeTraffic(int contractId, TrafficRangeKey key, TrafficRange value) throws SQLException {

		int yy = TimeUtils.convertDateToCalendar(dateFrom).get(Calendar.YEAR);
		int mm = TimeUtils.convertDateToCalendar(dateFrom).get(Calendar.MONTH) + 1;
		int idx = 1;
		updateRangeTraffsPS.setLong(idx++, value.amount );
		updateRangeTraffsPS.setLong(idx++, value.maxAmount );
		updateRangeTraffsPS.setInt(idx++, contractId );
		updateRangeTraffsPS.setLong(idx++, key.getTreeNodeId() );
		updateRangeTraffsPS.setLong(idx++, key.getKey() );
		updateRangeTraffsPS.setLong(idx++, yy );
		updateRangeTraffsPS.setLong(idx++, mm );
		if (updateRangeTraffsPS.executeUpdate() == 0)
		{



				idx = 1;
				insertRangeTraffsPS.setInt(idx++, contractId );
				insertRangeTraffsPS.setLong(idx++, key.getTreeNodeId() );
				insertRangeTraffsPS.setLong(idx++, key.getKey() );
				insertRangeTraffsPS.setLong(idx++, value.amount );
				insertRangeTraffsPS.setInt(idx++, yy );
				insertRangeTraffsPS.setInt(idx++, mm );
				insertRangeTraffsPS.setInt(idx++, 1);
				insertRangeTraffsPS.setLong(idx++, value.maxAmount);
				insertRangeTraffsPS.executeUpdate();




		}

	}

	/**
	 * Добавляет в карту из текущего объёма дельту
	 */
	private TrafficRange addDeltaToMap(Map<TrafficRangeKey, TrafficRange> rangeTrafsMap, TrafficRangeKey key, TrafficRange value)
	{
		// A key seen for the first time gets a new TrafficRange built from the delta and the
		// source maxAmount; a repeated key adds its delta to the cached amount, and the source
		// value is left untouched.
		TrafficRange cachedValue = rangeTrafsMap.get(key);
		if (cachedValue == null)
		{
			cachedValue = new TrafficRange(0, value.delta, value.maxAmount);
			rangeTrafsMap.put(key, cachedValue);
		}
		else
			cachedValue.amount += value.delta;
		return cachedValue;
	}


	@Override
	public void close() throws SQLException
	{
		// Only the statements held in fields are closed here; each delete statement is closed by
		// the method that prepares it.
		if (updateRangeTraffsPS != null)
			updateRangeTraffsPS.close();
		if (insertRangeTraffsPS != null)
			insertRangeTraffsPS.close();
		if (insertRangeTraffsDetailPS != null)
			insertRangeTraffsDetailPS.close();
		if (updateRangeTraffsDetailPS != null)
			updateRangeTraffsDetailPS.close();
	}


	/**
	 * The set is stored as given, so flushDay adds days to the caller's set and flushContract
	 * clears it.
	 */
	public void setAffectedDaysForContract(Set<Integer> affectedDaysForContract) {
		this.affectedDaysForContract = affectedDaysForContract;
	}

}
