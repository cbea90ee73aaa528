package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Every method uses the connection passed in; none closes or commits it.
 */
@Deprecated
public class ChargeManager
{
	private Connection con;

	/**
	 * Конструктор
	 * @param con
	 */
	public ChargeManager(Connection con)
	{
		this.con = con;
	}	

	/**
	 * Получает операцию с определенным id
	 * @param id
	 * @return
	 * @throws SQLException 
	 */
	public Charge getChargeById(int id) throws SQLException
	{
		Charge result = null;
		String query = "SELECT * FROM contract_charge WHERE id=?";

		try(PreparedStatement ps = con.prepareStatement(query))
		{
			ps.setInt(1, id);
			try(ResultSet rs = ps.executeQuery())
			{
				if(rs.next())
					result = getChargeFromRs(rs);
			}
		}
		return result;
	}

	/**
	 * Получает список операций начисления по выбранному периоду.
	 * @param cid - ID договора
	 * @param chargeTypeId - подтип списывания
	 * @param period - период
	 * @param members - учитывать предыдущие версии
	 * @return
	 * @throws SQLException
	 */
	public List<Charge> getChargeList(int cid, int chargeTypeId, Period period, int members) throws SQLException
	{
		List<Charge> result = new ArrayList<Charge>();

		// A null result means there are no contracts to search, so an empty list is returned
		// without a query.
		String cids = ContractUtils.getCidsStringForQuery(cid, members, con);
		if(cids == null)
			return result;

		Date dateFrom = null;
		Date dateTo = null;
		if(period != null)
		{
			dateFrom = period.getDateFrom();
			dateTo = period.getDateTo();
		}
		// cids is inserted into the SQL text directly, so it must be the ready-made id list from
		// ContractUtils.
		StringBuilder query = new StringBuilder("SELECT c.id, c.cid, c.comment, c.dt, c.pt, c.summa, c.uid, c.lm FROM contract_charge c WHERE c.cid IN("+cids+")");
		if(chargeTypeId > 0)
			query.append(" AND c.pt=?");
		// Each date bound that is set is applied.
		if(dateFrom != null)
			query.append(" AND c.dt >= ?");
		if(dateTo != null)
			query.append(" AND c.dt <= ?");
		query.append(" ORDER BY dt");

		PreparedStatement ps = con.prepareStatement(query.toString());

		int index = 1;
		if(chargeTypeId > 0)
			ps.setInt(index++, chargeTypeId);
		// Parameter indexes have to follow the same order in which the conditions were appended
		// above.
		if(dateFrom != null)
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(dateFrom));
		if(dateTo != null)
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(dateTo));
		ResultSet rs = ps.executeQuery();
		while(rs.next())
		{
			result.add(getChargeFromRs(rs));
		}
		rs.close();
		ps.close();
		return result;
	}
	
	/**
	 * Получает список операций начисления по выбранному периоду.
	 * @param cid - ID договора
	 * @param chargeTypeId - подтип списывания
	 * @param period - период
	 * @return
	 * @throws SQLException
	 */
	public List<Charge> getChargeList(int cid, int chargeTypeId, Period period) throws SQLException
	{
		// The 1 passed as members is the flag the four-argument overload forwards to
		// ContractUtils.
		return getChargeList(cid, chargeTypeId, period, 1);
	}
	
	/**
	 * Получение всех операций списания
	 * @param cid
	 * @return
	 * @throws SQLException
	 */
	public List<Charge> getChargeList(int cid) throws SQLException
	{
		return getChargeList(cid, -1);
	}
	
	/**
	 * Получение всех операций списания выбранного подтипа
	 * @param cid
	 * @return
	 * @throws SQLException
	 */
	public List<Charge> getChargeList(int cid, int chargeTypeId) throws SQLException
	{
		return getChargeList(cid, chargeTypeId, null, 1);
	}

	
	/**
	 * Удаляет операцию списания по выбранному id.
	 * @param id - ID
	 * @throws SQLException
	 */
	public void deleteCharge(int id) throws SQLException
	{
		String query = "DELETE FROM contract_charge WHERE id=?";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, id);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Изменяет или добавляет операцию начисления.
	 * @param charge bean с данными об операции начисления.
	 * @throws BGException
	 */
	public void updateCharge(Charge charge) throws BGException
	{
		if(charge == null)
			throw new BGException("Charge is null!");

		try
		{
			int index=1;
			String query = null;
			PreparedStatement ps = null;

			// An id of 0 or less means a new row; after the insert the generated key is written
			// back into the bean.
			if(charge.getId() <= 0)
			{
				query = "INSERT INTO contract_charge SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=?";
				ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			}
			else
			{
				query = "UPDATE contract_charge SET dt=?, cid=?, pt=?, uid=?, summa=?, comment=? WHERE id=?";
				ps = con.prepareStatement(query);
			}
			ps.setDate(index++, TimeUtils.convertDateToSqlDate(charge.getDate()));
			ps.setInt(index++, charge.getContractId());
			ps.setInt(index++, charge.getTypeId());
			ps.setInt(index++, charge.getUserId());
			ps.setBigDecimal(index++, charge.getSum());
			ps.setString(index++, charge.getComment());
			// The id is bound last because it fills the WHERE placeholder that follows the six SET
			// columns.
			if(charge.getId() > 0)
				ps.setInt(index++, charge.getId());

			ps.executeUpdate();
			if(charge.getId() <= 0)
				charge.setId(ServerUtils.lastInsertId(ps));
			ps.close();
		}
		catch (SQLException e)
		{
			throw new BGException(e);
		}
	}

	/**
	 * Возвращает словарь пар {id, title} из таблицы contract_charge_types
	 * @return
	 */
	public Map<Integer, String> getTypeTitleMap(){
		// On an SQL error the failure is only printed, and an empty or partial map is returned.
		HashMap<Integer, String> map = new HashMap<>();

		String query = "SELECT id,title FROM contract_charge_types";
		try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs=ps.executeQuery()){
			while(rs.next()){
				map.put(rs.getInt("id"), rs.getString("title"));
			}
			rs.close();
		} catch (SQLException e){
			e.printStackTrace();
		}

		return map;
	}

/*--------------------------------------------------------------------------*/
	/**
	 * Получение бина из записи таблицы.
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private Charge getChargeFromRs(ResultSet rs) throws SQLException
	{
		Charge charge = Charge.builder()
			.setId(rs.getInt("id"))
			.setContractId(rs.getInt("cid"))
			.setComment(rs.getString("comment"))
			.setDate(rs.getDate("dt"))
			.setTypeId(rs.getInt("pt"))
			.setSum(rs.getBigDecimal("summa"))
			.setUserId(rs.getInt("uid"))
			.setTimeChange(rs.getTimestamp("lm"))
			.build();
		return charge;
	}
}
