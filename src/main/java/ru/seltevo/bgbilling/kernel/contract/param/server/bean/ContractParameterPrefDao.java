/*
 * Maps rows of contract_parameters_pref to ContractParameterPref beans through the base class's
 * list and get helpers, and packs four booleans into a flags byte. Every list query here is
 * ordered by sort. moveParam swaps sort values with the nearest neighbour, updateSortPosition
 * writes positions in bulk, and updateImpl inserts or updates a row and then resets the
 * ContractParameterManager history map.
 */
package ru.seltevo.bgbilling.kernel.contract.param.server.bean;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Maintain entity {@link ContractParameterPref}.
 */
@Deprecated
public class ContractParameterPrefDao extends AbstractIdDao<ContractParameterPref> {

	public ContractParameterPrefDao(Connection con) {
		super(con, -1, "contract_parameters_pref");
	}

	public List<ContractParameterPref> getContractParameterPrefList(ContractParameterPrefType prefEnum) throws SQLException {
		// A null type or TYPE_UNKNOWN means no filter, so every type is returned. Otherwise the
		// filter is "pt=<id>".
		return list(prefEnum != null && prefEnum != ContractParameterPrefType.TYPE_UNKNOWN ? "pt=" + prefEnum.getId() : null, "sort");
	}

	public List<ContractParameterPref> getContractParameterPrefList(Set<Integer> ids) throws SQLException {
		// A null or empty set returns every row, not an empty list.
		if (ids == null || ids.isEmpty())
			return list(null, "sort");
		return list("id IN ( " + Utils.toString(ids) + " )", "sort");
	}

	public List<IdTitle> getContractParameterPrefIdTitleList(final int paramTypeId) throws SQLException {
		final List<IdTitle> list = new ArrayList<>();
		for (ContractParameterPref pref : getContractParameterPrefList(ContractParameterPrefType.getType(paramTypeId))) {
			list.add(new IdTitle(pref.getId(), pref.getTitle()));
		}
		return list;
	}

	/**
	 * up=true moves the row towards smaller sort values. An unknown id throws
	 * BGIllegalArgumentException, which the SQLException handler does not wrap.
	 */
	public void moveParam(int id, boolean up) throws Exception {
		try {
			ContractParameterPref pref = get(id);
			if (pref == null)
				throw new BGIllegalArgumentException();
			int currentPos = pref.getSort();
			int anotherId = 0, anotherPos = 0;
			String query = null;

			if (up) {
				// Picks the nearest smaller sort. Example: with sorts 3, 5 and 8, moving the row
				// at 5 up selects the row at 3, and the two rows then swap to 5 and 3.
				query = "SELECT id, sort FROM " + tableName + " WHERE sort<? AND id!=? ORDER BY sort DESC LIMIT 1";
			} else {
				query = "SELECT id, sort FROM " + tableName + " WHERE sort>? AND id!=? ORDER BY sort LIMIT 1";
			}
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, currentPos);
			ps.setInt(2, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				anotherId = rs.getInt(1);
				anotherPos = rs.getInt(2);
			}
			rs.close();
			ps.close();

			// With no neighbour, because the row is already first or last, anotherId stays 0 and
			// nothing is written. A neighbour whose id or sort is 0 is also treated as absent.
			if (!(anotherId == 0 || anotherPos == 0)) {
				ps = con.prepareStatement("UPDATE " + tableName + " SET sort=? WHERE id=?");
				// The two updates reuse one statement. The first gives this row the neighbour's
				// position, and the second gives the neighbour this row's old position.
				ps.setInt(1, anotherPos);
				ps.setInt(2, id);
				ps.executeUpdate();
				ps.setInt(1, currentPos);
				ps.setInt(2, anotherId);
				ps.executeUpdate();
				ps.close();
			}
		} catch (SQLException e) {
			throw new BGException(e);
		}
	}

	/**
	 * Each element's own sort value is written to its id, one update per element. Ids not in the
	 * table change nothing.
	 */
	public void updateSortPosition(List<ContractParameterPref> list) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET sort=? WHERE id=?")) {
			for (ContractParameterPref contract : list) {
				ps.setInt(1, contract.getSort());
				ps.setInt(2, contract.getId());
				ps.executeUpdate();
			}
		}
	}

	@Override
	protected ContractParameterPref getFromRS(ResultSet rs) throws SQLException {
		ContractParameterPref pref = new ContractParameterPref();
		pref.setId(rs.getInt("id"));
		pref.setType(ContractParameterPrefType.getType(rs.getInt("pt")));
		pref.setSort(rs.getInt("sort"));
		pref.setTitle(rs.getString("title"));

		// Bit layout: 1 history, 2 write, 4 read, 8 always visible. Example: 6 sets write and read
		// only.
		byte flags = rs.getByte("flags");
		pref.setHistory((flags & 1) > 0);
		pref.setWrite((flags & 2) > 0);
		pref.setRead((flags & 4) > 0);
		pref.setAlwaysVisible((flags & 8) > 0);

		return pref;
	}

	@Override
	protected void updateImpl(ContractParameterPref pref) throws SQLException {
		String query = null;
		PreparedStatement ps = null;

		// Uses the same bit layout as getFromRS, so a saved bean reads back with the same flags.
		int flags = pref.isHistory() ? 1 : 0;
		flags |= pref.isWrite() ? 2 : 0;
		flags |= pref.isRead() ? 4 : 0;
		flags |= pref.isAlwaysVisible() ? 8 : 0;

		if (pref.getId() <= 0) { // Новый параметр
			// The next position is max+1, or 1 on an empty table, so a new parameter lands at the
			// end. Example: a max of 7 gives 8.
			query = "SELECT if( isnull( max(sort) ), 1, max(sort) + 1 ) FROM " + tableName;
			ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				pref.setSort(rs.getInt(1));
			}
			ps.close();

			query = "INSERT INTO " + tableName + " SET title=?, sort=?, flags=?, pt=?";
			ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
			// The type is set only on insert. Updates never change pt.
			ps.setInt(4, pref.getType().getId());
		} else { // Существующий параметр
			query = "UPDATE " + tableName + " SET title=?, sort=?, flags=? WHERE id=?";
			ps = con.prepareStatement(query);
			ps.setInt(4, pref.getId());
		}

		// Parameters 1 to 3 are shared by both statements. Parameter 4 was already bound in the
		// branch above.
		ps.setString(1, pref.getTitle());
		ps.setInt(2, pref.getSort());
		ps.setByte(3, (byte) flags);

		ps.executeUpdate();

		if (pref.getId() <= 0) {
			// The new id is taken from the generated key, so the caller's bean carries its
			// database id.
			pref.setId(ServerUtils.lastInsertId(ps));
		}
		ps.close();
		// Runs after every insert or update, so the manager's cached history map is rebuilt with
		// the new flags.
		ContractParameterManager.resetParametersHistoryMap();
	}
}
