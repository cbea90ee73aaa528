/*
 * Implements the directory web service against the connection supplied by AbstractService, and
 * delegates version queries to ServerDirectoryFactory. Deletes first map the mode to a table. For
 * address entities they then count houses that still refer to the entry and refuse with a
 * BGMessageException when any remain. Otherwise the row is removed, together with the dependent
 * area, street and quarter rows when a city is deleted.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server.service;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.common.model.Id;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService")
public class DirectoryServiceImpl extends AbstractService implements DirectoryService {

    @Override
    public long getVersion(Class<? extends Id> directoryItemClass, int moduleId) throws Exception {
        return ServerDirectoryFactory.getVersion(directoryItemClass, moduleId);
    }

    @Override
    public void addressHouseDelete(int id) throws Exception {
        // Negative ids are ignored without error, while zero and above are processed.
        if (id >= 0) {
            Connection con = getConnection();
            // Counts rows in the address parameter table whose hid is this house, and any count
            // above zero aborts before the DELETE runs.
            String query = "SELECT count(*) FROM "+ ContractParameterPrefType.TYPE_ADDRESS.getTableName()+" WHERE hid=?";
            try (PreparedStatement ps = con.prepareStatement(query)){
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()){
                    if (rs.next()){
                        if (rs.getInt(1) > 0){
                            throw new BGMessageException("Удаление невозможно, такой адрес используется");
                        }
                    }
                }
            }

            query = "DELETE FROM address_house WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query)){
                ps.setInt(1, id);
                ps.executeUpdate();
            }
        }
    }

    @Override
    public void addressDirectoryDelete(int id, int mode, String flag) throws Exception {
        String table = getTable(mode);
        // A mode known to neither the switch in getTable nor AddressEntityType returns silently
        // with nothing deleted.
        if (table == null) {
            return;
        }

        // Stays true for modes other than area, quarter, street or city, which need no houses
        // check before the delete. Houses are deleted through addressHouseDelete, which checks
        // their use, so they stay refused here.
        boolean fl = mode != AddressEntityType.HOUSE.getCode();
        Connection con = getConnection();
        StringBuilder query = new StringBuilder();
        // For an area, quarter or street, this counts houses whose matching column equals the id.
        // For example, street 5 builds SELECT count(*) FROM address_house WHERE streetid=5, and 3
        // such houses make fl false.
        if (mode == AddressEntityType.AREA.getCode() || mode == AddressEntityType.QUARTER.getCode() || mode == AddressEntityType.STREET.getCode()) {
            query.append("SELECT count(*) FROM address_house WHERE ");
            if (mode == AddressEntityType.AREA.getCode()) {
                query.append("areaid");
            } else if (mode == AddressEntityType.QUARTER.getCode()) {
                query.append("quarterid");
            } else if (mode == AddressEntityType.STREET.getCode()) {
                query.append("streetid");
            }
            query.append("=");
            // The id is an int, so appending it yields only digits.
            query.append(id);
            fl = check(con, query.toString());

        } else if (mode == AddressEntityType.CITY.getCode()) {
            fl = cityCheck(con, id, "area");
            // The non-short-circuit & runs all three counts, and fl stays true only when no house
            // refers to any area, quarter or street of this city.
            fl = fl & cityCheck(con, id, "quarter");
            fl = fl & cityCheck(con, id, "street");
        }

        if (fl) {
            // Address parameters for the entry are removed only when flag is exactly "new", and a
            // null flag skips this step.
            if (flag != null) {
                if (flag.equals("new")) {
                    new ParameterDao(con).deleteAddressParams(table, id);
                }
            }
            query = new StringBuilder().append("DELETE FROM ").append(table).append(" WHERE id=?");
            delete(con, query.toString(), id);
            // After the city row itself, its areas, streets and quarters are deleted by cityid,
            // and the checks above have already found no houses under any of them.
            if (mode == AddressEntityType.CITY.getCode()) {
                delete(con, "DELETE FROM address_area WHERE cityid=?", id);
                delete(con, "DELETE FROM address_street WHERE cityid=?", id);
                delete(con, "DELETE FROM address_quarter WHERE cityid=?", id);
            }
        } else {
            throw new BGMessageException("Удаление не возможно, есть дома использующие этот параметр. Удалите сначала их.");
        }

    }

    /**
     * Joins each house to the named address table through its name-plus-id column and counts
     * houses whose joined row has this cityid. For "area" that means h.areaid is matched to
     * address_area.id. The WHERE on c.cityid drops houses with no joined row, so only matched
     * houses are counted.
     */
    private boolean cityCheck(Connection con, int id, String name) throws SQLException {
        StringBuilder query = new StringBuilder()
                .append("SELECT count(*) FROM address_house AS h LEFT JOIN address_").append(name).append(" AS c ON c.id=h.").append(name).append("id")
                .append(" WHERE c.cityid=").append(id);
        return check(con, query.toString());
    }

    // true, если запрос count(*) вернул ноль
    private boolean check(Connection con, String query) throws SQLException {
        // Starts false, so a query that returns no rows reads as in use. When there are several
        // rows, the last one decides.
        boolean fl = false;
        try (Statement st = con.createStatement()){
            try (ResultSet rs = st.executeQuery(query)){
                while (rs.next()) {
                    fl = rs.getInt(1) == 0;
                }
            }
        }
        return fl;
    }

    private void delete(Connection con, String query, int id) throws SQLException {
        // Binds id to the statement's single placeholder and runs it as an update.
        try (PreparedStatement ps = con.prepareStatement(query)){
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    private String getTable(int mode) {
        String table = null;
        // Modes 0, 1, 9, 11, 15 and 17 map to fixed contract, script and comment pattern tables,
        // with 1 and 9 sharing one table. Any other mode is looked up as an address entity code
        // and yields that entity's table name, or null if none matches.
        switch (mode){
            case 0:
                table = "contract_charge_types";
                break;
            case 1:
            case 9:
                table = "contract_payment_types";
                break;
            case 11:
                table = "contract_parameter_type_4_directory";
                break;
            case 15:
                table = "script";
                break;
            case 17:
                table = "contract_comment_patterns";
                break;
            default:
                table = AddressEntityType.getAddressEntityTypeByCode(mode)
                        .map(a -> a.getTableName()).orElse(null);
                break;
        }
        return table;
    }
}
