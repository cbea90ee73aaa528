/*
 * Collects per-contract costs broken down by cost type during tariff calculation and writes them
 * to a monthly tariff_detail table for a module. processRequest adds one TariffDetailValue per
 * matching tariff node to the request's costTypeList response parameter. putTariffDetail merges
 * that list, or a single costType, into a map where each value doubles as its own
 * contract/type/service key. flushTariffDetail clears old rows for the configured cost types and
 * writes the map. It then recomputes range_take_all cost types per contract and writes those as
 * well. Cost types and their options come from tariff_detail.cost_type.<id> keys in the module
 * setup.
 */
package seltevo.billing.server.tariff.detail;

import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.tariff.TariffModuleTree;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

import org.slf4j.Logger;

import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeSet;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.old.TariffRequest;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class TariffDetailUtils {
    // обычный тип тарификации, по умолчанию
    public static final int CALC_TYPE_COMMON = 1;
    /**
     * Each cost type's calc_type setting is compared against these values. A type without the
     * setting counts as CALC_TYPE_COMMON.
     */
    public static final int CALC_TYPE_MAX = 2;

    /**
     * Records nothing unless an earlier tariff node set the costType response parameter. A null
     * serviceId is stored as 0.
     */
    public static final void processRequest(final TariffRequest request,
            final int cid, Integer serviceId, final long takedAmount, final float takedCost,
            final long nodeAmount, final float cost, final long divisor)
    {
        Integer costType = (Integer )request.getResponseParam( "costType" );

        if( costType != null ) {

            if( serviceId == null ) {
                serviceId = 0;
            }

            @SuppressWarnings( "unchecked" )
            List<TariffDetailValue> tariffDetailList = (List<TariffDetailValue>)request.getResponseParam( "costTypeList" );
            if( tariffDetailList == null ) {
                // The list is created on demand and stored back on the request, so later nodes
                // handling the same request append to it.
                request.setResponseParam( "costTypeList", tariffDetailList = new ArrayList<>( 4 ) );
            }

            // Entries are added only when a positive amount was taken at this node.
            if( takedAmount > 0 ) {
                @SuppressWarnings( "unchecked" )
                Set<Integer> tariffDetailRangeTakeAllSet = (Set<Integer>)request.getRequestParam( "costTypeRangeTakeAllSet" );
                // For a range_take_all type, the whole node amount is charged and the entry is
                // flagged false. For example, nodeAmount 3000, cost 2.5 and divisor 1000 give
                // 3000*2.5/1000 = 7.5. The cast makes the arithmetic double rather than float.
                if( tariffDetailRangeTakeAllSet != null && tariffDetailRangeTakeAllSet.contains( costType ) ) {
                    // Стоимость считается по стоимости всего объема в узле
                    tariffDetailList.add(
                            new TariffDetailValue(
                                    cid, costType, serviceId,
                                    nodeAmount, (double )nodeAmount * cost / divisor, false ) );
                }
                else {
                    tariffDetailList.add(
                            new TariffDetailValue(
                                    cid, costType, serviceId, takedAmount, takedCost ) );
                }
            }
        }
    }

	public static final void putTariffDetail( final Map<TariffDetailKey, TariffDetailValue> tariffDetailMap,
											  final TariffRequest calcReq,
											  final int contractId, final int serviceId,
											  final double fullCost, final long fullAmount )
	{
		@SuppressWarnings("unchecked")
		List<TariffDetailValue> tariffDetailValueList = (List<TariffDetailValue> )calcReq.getResponseParam( "costTypeList" );

		if( tariffDetailValueList != null ) {
			// The list is read by index, which requires random access; the ArrayList created in
			// processRequest provides it.
			assert tariffDetailValueList instanceof RandomAccess;

			int n = tariffDetailValueList.size();
			for( int i=0; i<n; i++ )
			{
				TariffDetailValue v = tariffDetailValueList.get( i );
				TariffDetailValue tariffDetailValue = tariffDetailMap.get( new TariffDetailKey( contractId, v.typeId, serviceId ) );

				// A new key copies the entry, including its notRangeAll flag.
				if( tariffDetailValue == null ) {
					tariffDetailValue =
						new TariffDetailValue(
								contractId, v.typeId, serviceId, v.amount, v.cost, v.notRangeAll );
					tariffDetailMap.put( tariffDetailValue, tariffDetailValue );
				}
				else if( tariffDetailValue.notRangeAll ) {
					tariffDetailValue.cost += v.cost;
					tariffDetailValue.amount += v.amount;
				}
			}
		}
		else {
			// Without a list, the full cost and amount go to the single costType, if one is set.
			// For example, two calls with costs 1.2 and 0.8 add 2.0 to that entry.
			Integer costTypeId = (Integer )calcReq.getResponseParam( "costType" );
			if( costTypeId != null ) {

				TariffDetailValue tariffDetailValue = tariffDetailMap.get( new TariffDetailKey( contractId, costTypeId, serviceId ) );
				if( tariffDetailValue == null ) {
					tariffDetailValue = new TariffDetailValue( contractId, costTypeId, serviceId );
					tariffDetailMap.put( tariffDetailValue, tariffDetailValue );
				}

				tariffDetailValue.cost += fullCost;
				tariffDetailValue.amount += fullAmount;
			}
		}
    }

	/**
	 * Returns the count of map entries across both passes, which is not the count of inserted
	 * rows. On return, tariffDetailMap holds the range_take_all results.
	 */
	public static final int flushTariffDetail(
								final Logger logger,
								final String module,
								final DefaultServerSetup setup,
								final Preferences moduleSetup,
								final Connection con, final int mid,
								final Calendar startMonth, final Calendar endMonth,
								final String workingContracts, final long groups,
								final Map<TariffDetailKey, TariffDetailValue> tariffDetailMap,
                                final Set<Integer> tariffDetailRangeTakeAllSet, final int calcType)
		throws SQLException
	{
		logger.info("Flush tariff detail...");

		String tariffDetailTableName = ServerUtils.getModuleMonthTableName(
				"tariff_detail", startMonth.getTime(), mid );

		Set<Integer> costTypes = getCostTypeIdSet( moduleSetup, calcType );
		String costTypeIds = Utils.toString( costTypes );
		int result = 0;

		// An existing table is upgraded in place. The SQLException from a change that was already
		// applied is swallowed.
		if( ServerUtils.tableExists(con, tariffDetailTableName) ) {
			Statement stmt = con.createStatement();
			try {
				// увеличение максимального значения стоимости
				stmt.executeUpdate( "ALTER TABLE " + tariffDetailTableName
						+ " MODIFY cost DECIMAL(12,5) NOT NULL" );
			}
			catch( SQLException e ) {}
			try {
				// добавление колонки sid
				stmt.executeUpdate( "ALTER TABLE " + tariffDetailTableName
						+ " ADD sid int(11) NOT NULL DEFAULT 0" );
			}
			catch( SQLException e ) {}
			stmt.close();

			// Old rows of this calcType's cost types are deleted, limited to the working
			// contracts, or to contracts sharing a group bit (groups 6 matches gr 2), or not
			// limited at all.
			if( costTypes.size() > 0 )
			{
				StringBuilder sb = new StringBuilder();

				sb.append( "DELETE tariff_detail.* FROM " );
				sb.append( tariffDetailTableName ).append( " as tariff_detail " );

				if( Utils.notBlankString( workingContracts ) )
					sb.append( "WHERE tariff_detail.cid IN (" + workingContracts + ") AND " );
				else if( groups != 0L )
				{
					sb.append( "LEFT JOIN contract ON contract.id=tariff_detail.cid " );
					sb.append( "WHERE contract.gr&" + groups + ">0 AND " );
				}
				else
					sb.append( "WHERE " );

				sb.append( "tariff_detail.cost_type_id IN (" + costTypeIds + ")" );

				PreparedStatement ps = con.prepareStatement( sb.toString() );
				ps.executeUpdate();
				ps.close();
			}
		}
		else {
			// A missing table is created with a cid index.
			String query =
				"CREATE TABLE " + tariffDetailTableName + " ("
				+ "cid int(11) NOT NULL"
				+ ", sid int(11) NOT NULL"
				+ ", cost_type_id int(11) NOT NULL"
				+ ", amount bigint(20) NOT NULL"
				+ ", cost DECIMAL(12,5) NOT NULL"
				+ ", KEY cid (cid))";

			ServerUtils.checkAndCreatePeriodicTableName(
					con, tariffDetailTableName, query );
		}

		// lastCid only skips repeated adds for consecutive entries of one contract; the set
		// removes any other duplicates.
		Set<Integer> cids = new HashSet<>( 512 );
		int lastCid = -1;

        PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tariffDetailTableName + " (cid, cost_type_id, sid, amount, cost) VALUES (?,?,?,?,?)" );
		for( TariffDetailValue v : tariffDetailMap.values() ) {
			// The first pass writes only notRangeAll entries. range_take_all entries are
			// recomputed below per contract and service.
			if( v.notRangeAll ) {
				if( lastCid != v.cid ) {
					lastCid = v.cid;
					cids.add( v.cid );
				}

				ps.setInt( 1, v.cid );
				ps.setInt( 2, v.typeId );
				ps.setInt( 3, v.serviceId );
				ps.setLong( 4, v.amount );
				ps.setDouble( 5, v.cost );

				ps.executeUpdate();
			}
		}

		result = tariffDetailMap.size();
		// The map must be emptied because processTakeAllCostType fills the same map.
		tariffDetailMap.clear();

		// считаем стоимость для типов с range_take_all
		processTakeAllCostType( logger, module, moduleSetup, con, mid, tariffDetailTableName, costTypeIds,
								workingContracts, startMonth, endMonth,
								cids, tariffDetailMap, tariffDetailRangeTakeAllSet, calcType );

		result += tariffDetailMap.size();
		for( TariffDetailValue v : tariffDetailMap.values() ) {
            // The second pass writes only the entries flagged for range_take_all.
            if( !v.notRangeAll ) {
				if( lastCid != v.cid ) {
					lastCid = v.cid;
					cids.add( v.cid );
				}

				ps.setInt( 1, v.cid );
				ps.setInt( 2, v.typeId );
				ps.setInt( 3, v.serviceId );
				ps.setLong( 4, v.amount );
				ps.setDouble( 5, v.cost );
				ps.executeUpdate();
			}
		}

		ps.close();
		logger.info("Flush tariff detail: [" + result + " records]");

		return result;
	}

	/**
	 * For each range_take_all cost type with a configured sid, deletes its old rows, then sends
	 * one calculate request per contract whose service overlaps the month. Each request carries
	 * amount 1 and the fraction of the month covered.
	 */
	private static final void processTakeAllCostType(
						final Logger logger, final String module, final Preferences moduleSetup,
						final Connection con, final int mid,
						final String tariffDetailTableName, final String costTypeIds, final String workingContracts,
						final Calendar startMonth, final Calendar endMonth,
						final Set<Integer> cids, final Map<TariffDetailKey, TariffDetailValue> tariffDetailMap,
						final Set<Integer> tariffDetailRangeTakeAllSet, int calcType )
		throws SQLException
	{
        ContractManager contractManager = new ContractManager( con );

        for(Integer costTypeRangeTakeAllId : tariffDetailRangeTakeAllSet) {
			int sid = moduleSetup.getInt(
					"tariff_detail.cost_type." + costTypeRangeTakeAllId + ".range_take_all.sid", 0 );
			if( sid > 0 ) {
				Set<Integer> affectedContracts = new HashSet<>();

				// A service period overlaps the month when it starts by endMonth and ends on or
				// after startMonth; a null date is treated as open-ended.
				PreparedStatement ps = con.prepareStatement(
						"SELECT cid, date1, date2 FROM contract_service"
						+ " WHERE sid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)"
						+ ( Utils.notBlankString( workingContracts ) ? " AND cid IN (" + workingContracts + ")" : "" ) );

				ps.setInt( 1, sid );
				ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( endMonth ) );
				ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( startMonth ) );

				// очистим предыдущие записи
				PreparedStatement clearPS = con.prepareStatement(
						"DELETE FROM " + tariffDetailTableName + " WHERE "
						+ ( Utils.notBlankString( workingContracts ) ? " cid IN (" + workingContracts + ") AND " : "" )
						+ "cost_type_id=" + costTypeRangeTakeAllId );
				// Old rows of this cost type are removed first, including rows for contracts that
				// no longer have the service.
				clearPS.executeUpdate();
				clearPS.close();

				ResultSet rs = ps.executeQuery();
				while( rs.next() ) {
					int cid = rs.getInt( 1 );

					// A contract with several matching service periods is calculated only for the
					// first row returned.
					if( !affectedContracts.contains( cid ) )
					{
						Calendar fromDate = TimeUtils.convertDateToCalendar( rs.getDate( 2 ) );
						Calendar toDate = TimeUtils.convertDateToCalendar( rs.getDate( 3 ) );

						// Dates are clipped to the month. For example, a service starting on the
						// 10th with no end covers the 10th through endMonth.
						if( fromDate == null ||
							TimeUtils.dateBefore( fromDate, startMonth ) )
						{
							fromDate = startMonth;
						}

						if( toDate == null ||
							TimeUtils.dateBefore( endMonth, toDate ) )
						{
							toDate = endMonth;
						}

						// создаем объект запроса к тарификатору
						TariffRequest calcReq = new TariffRequest();
						calcReq.setRequestParam( "cid", cid );
						calcReq.setRequestParam( "action", "calculate" );
						calcReq.setRequestParam( "month_time", startMonth );

						float part = TimeUtils.getPart( fromDate, toDate, startMonth, endMonth );
						calcReq.setRequestParam( "sid", sid );
						calcReq.setRequestParam( "time", fromDate );
						calcReq.setRequestParam( "amount", 1L );
						calcReq.setRequestParam( "part", part );

						calcReq.setRequestParam( "costTypeRangeTakeAllSet", tariffDetailRangeTakeAllSet );
						// The tree is taken as of fromDate. Contracts with no tree for that date
						// get no entry.
						TariffTreeSet tts = contractManager.getRealtimeTariffTreeSet(
								cid, fromDate.getTime(), module, mid, true );
						TariffModuleTree tree = tts.getTree( fromDate.getTime() );

						if( tree != null ) {

							// A reset request for the contract passes through the tree before the
							// calculate request.
							TariffRequest tariffRequest = new TariffRequest();
							tariffRequest.setRequestParam( "cid", cid );
							tariffRequest.setRequestParam( "action", "reset" );
							tree.processRequest( tariffRequest );

							tree.processRequest( calcReq );

                            if (calcReq.wasAccepted()) {
                                // costType is dropped so that putTariffDetail takes only the
                                // costTypeList entries. The zero full cost and amount are then
                                // never used.
                                calcReq.dropResponseParam("costType");
                                putTariffDetail(
                                        tariffDetailMap, calcReq, cid, sid, 0.0, 0L);
                            }
						}
					}

					affectedContracts.add( cid );
				}

				ps.close();
			}
		}
    }

	/**
	 * Returns the positive ids found among the cost_type keys whose calc_type (default
	 * CALC_TYPE_COMMON) equals calcType. For example, a type with calc_type 2 is returned only for
	 * CALC_TYPE_MAX.
	 */
	public static final Set<Integer> getCostTypeIdSet( final Preferences moduleSetup, final int calcType ) {
		Set<Integer> result = new HashSet<Integer>();

        ParameterMap typeMap = moduleSetup.sub( "tariff_detail.cost_type." );
        int id;
		int _calcType;
        for( Map.Entry<String, String> e : typeMap.entrySet() ) {
			id = Utils.parseInt( e.getKey(), 0 );
            if( id > 0 ) {
				_calcType = Utils.parseInt( typeMap.get( id + ".calc_type", null ), CALC_TYPE_COMMON );
				if( calcType == _calcType ) {
					result.add( id );
				}
			}
		}

		return result;
	}

	/**
	 * Joins the same ids with commas, for example "2,5" in set order. Returns an empty string when
	 * there are none.
	 */
	public static final String getCostTypeIdString( final Preferences moduleSetup, final int calcType ) {
		Set<Integer> result = getCostTypeIdSet( moduleSetup, calcType );

		if( result.size() == 0 )
			return "";

		StringBuilder ids = new StringBuilder( result.size() * 5 );
		for( Integer id : result ) {
			ids.append( id ).append( "," );
		}

		if( ids.length() > 0 )
			ids.setLength( ids.length() - 1 );

		return ids.toString();
	}

	/**
	 * Returns the cost type ids whose range_take_all setting parses to exactly 1.
	 */
	public static final Set<Integer> getCostTypeRangeTakeAllIdSet( final Preferences moduleSetup ) {
		Set<Integer> result = new HashSet<Integer>( 8 );

        ParameterMap typeMap = moduleSetup.sub( "tariff_detail.cost_type." );
        int id;
        for( Map.Entry<String, String> e : typeMap.entrySet() ) {
            id = Utils.parseInt( e.getKey(), 0 );
            if( id > 0 ) {
                if( Utils.parseInt( typeMap.get( id + ".range_take_all", null ), 0 ) == 1 ) {
                    result.add( id );
                }
            }
        }
		return result;
	}
}
