/*
 * Keeps the stored address text of contract address parameters in step with the address directory
 * and renders addresses from templates. Each onUpdate* method queues a task on one shared static
 * executor. The task borrows a pooled connection and reads the title of the changed city, street,
 * area, quarter or house. It then walks the contract_parameter_type_2 rows linked to that item,
 * fills a reused AddressStruct with per-task cached titles of the other levels, renders it through
 * getAddress with the configured template and writes the text back to that row. Static helpers
 * also build an AddressStruct from a house, split house numbers into digits and suffix, and
 * bulk-import titles and house numbers.
 */
package ru.seltevo.oss.kernel.entity.server.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.worker.WorkerTask;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

/**
 * Утилиты для работы с адресом.
 */
public class AddressUtils extends BGLogger
{
    /**
     * Default template, used when no addrs.format setting applies. Each parenthesised group is a
     * unit, and getAddress removes the whole group, with its commas and abbreviations, when its
     * macro has no value. Example: with only city "Tver", street "Sovetskaya" and house "5", the
     * groups give "", "Tver", "", "", ", Sovetskaya", ", д. 5", and the rest are empty, so the
     * result is "Tver, Sovetskaya, д. 5".
     */
    public static final String ADDRESS_FORMAT = "(${index}, )(${city})(, ${area})(, ${quarter})(, ${street})(, д. ${house})(${frac})(, кв. ${flat})( ${room})(, ${pod} под.)(, ${floor} эт.)";

    /**
     * One executor serves every update task from every caller, so tasks from different calls share
     * its threads and queue.
     */
    private final static Executor executor = WorkerTask.newFixedThreadPool("AddressUpdater", null, null, 1, 30, new RejectedExecutionHandler() {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            try {
                // On rejection the submitting thread blocks in a queue put until space frees, so a
                // full queue slows callers instead of discarding the update.
                executor.getQueue().put(r);
            } catch (InterruptedException ex) {
                // Thread.interrupted() clears the interrupt flag of the submitting thread. In this
                // case r is not queued and never runs, and only the exception is logged.
                Thread.interrupted();
                BGLogger.error(ex);
            }
        }
    });

    /**
     * Base of the per-call update tasks. It holds one pooled connection, a lookup statement per
     * address level, the update statement and the title caches. A new instance is created for each
     * task, so the caches last for one run and are never shared between threads. Subclasses must
     * call init() before using any statement.
     */
    private static abstract class UpdateAddressInfoThread implements Runnable
    {
        /**
         * Titles already read, keyed by directory id, with one map per level; getCityItem fills
         * them lazily.
         */
        private final HashMap<Integer, String> cityes = new HashMap<Integer, String>();
        private final HashMap<Integer, String> streets = new HashMap<Integer, String>();
        private final HashMap<Integer, String> quarters = new HashMap<Integer, String>();
        private final HashMap<Integer, String> areas = new HashMap<Integer, String>();

        /**
         * Supplies both the pooled connection and the address format settings read by
         * getAddressFormat.
         */
        protected final Setup setup;
        /**
         * Borrowed in init() and handed back by each run() in its finally block through
         * ServerUtils.closeConnection.
         */
        protected Connection con;
        protected PreparedStatement streetPS;
        protected PreparedStatement quarterPS;
        protected PreparedStatement areaPS;
        protected PreparedStatement cityPS;
        /**
         * Writes the rendered text into the address column of the single row identified by cid and
         * pid.
         */
        protected PreparedStatement updatePS;

        public UpdateAddressInfoThread(Setup setup)
        {
            this.setup = setup;
        }

        /**
         * Must run first in run(), because the get* helpers and updatePS rely on the statements
         * prepared here. If preparing fails, the error is only logged, and every statement after
         * the failing one stays null.
         */
        protected void init()
        {
            this.con = setup.getDBConnectionFromPool();
            try {
                this.streetPS = con.prepareStatement("SELECT title, title_prefix, title_suffix FROM address_street WHERE id=?");
                this.quarterPS = con.prepareStatement("SELECT title, title_prefix, title_suffix FROM address_quarter WHERE id=?");
                this.areaPS = con.prepareStatement("SELECT title, title_prefix, title_suffix FROM address_area WHERE id=?");
                this.cityPS = con.prepareStatement("SELECT title, title_prefix, title_suffix FROM address_city WHERE id=?");

                this.updatePS = con.prepareStatement("UPDATE contract_parameter_type_2 SET address=? WHERE cid=? AND pid=?");
            } catch (SQLException ex) {
                BGLogger.error(ex);
            }
        }

        /**
         * The city, street, quarter and area lookups differ only in their cache and statement; all
         * of them go through getCityItem.
         */
        protected final String getCity(int id) throws SQLException
        {
          return getCityItem(id, cityes, cityPS);
        }

        protected final String getStreet(int id) throws SQLException
        {
          return getCityItem(id, streets, streetPS);
        }

        protected final String getQuarter(int id) throws SQLException
        {
          return getCityItem(id, quarters, quarterPS);
        }

        protected final String getArea(int id) throws SQLException
        {
          return getCityItem(id, areas, areaPS);
        }

        /**
         * Looks in the cache first. On a miss it binds id, runs the level's statement and formats
         * the row with AddressStruct.toTitle, passing title_prefix, title and title_suffix
         * (columns 2, 1, 3). An id with no row returns null and is not cached, so it is queried
         * again on every call. A null title makes its template group disappear.
         */
        private final String getCityItem(int id, Map<Integer, String> items, PreparedStatement ps) throws SQLException
        {
            String result = items.get(id);
            if (result == null) {
                ps.setInt(1, id);
                try (ResultSet rs2 = ps.executeQuery();) {
                    if (rs2.next()) {
                      result = AddressStruct.toTitle(rs2.getString(2), rs2.getString(1), rs2.getString(3));
                      items.put(id, result);
                    }
                }
            }
            return result;
        }

        /**
         * Resolves the template for one parameter, most specific key first:
         * addrs.format.pattern.<key><pid>, then addrs.format.<key><pid>, then addrs.format, then
         * ADDRESS_FORMAT. Each inner lookup serves as the default of the outer one. Example:
         * format_key "main" and pid 7 check "addrs.format.pattern.main7" first. A null format_key
         * is concatenated as the text "null". Unlike the public getAddress(Preferences, ...), this
         * appends the parameter id to the key.
         */
        protected final String getAddressFormat(String keyPrefix, int parameterId)
        {
          return (setup.get("addrs.format.pattern." + keyPrefix+parameterId, setup.get("addrs.format." + keyPrefix+parameterId, setup.get("addrs.format", ADDRESS_FORMAT))));
        }

        /**
         * Called at the end of a run that raised no SQLException. An SQLException thrown here goes
         * to the run's catch block, and the connection is still returned in finally.
         */
        protected void closePrepareStatements() throws SQLException
        {
            streetPS.close();
            quarterPS.close();
            areaPS.close();
            cityPS.close();
            updatePS.close();
        }

    }

    /**
     * Обновить адреса, связанные с указанным городов
     * @param setup
     * @param cityId
     */
    public static void onUpdateAddressCity(final Setup setup, final int cityId)
    {
      // Passes a null callback, so nothing extra runs after the update.
      onUpdateAddressCity(setup, cityId, null);
    }

    /**
     * Обновить адреса, связанные с указанным городов
     * @param setup - настройка системы
     * @param cityId - идентификатор города
     * @param callable - обратный вызов после выполнения обновления
     */
    public static void onUpdateAddressCity(final Setup setup, final int cityId, final Callable<?> callable)
    {
        // City task. The city title is read once from cityPS and kept in the struct for every row;
        // every other level is refreshed per row.
        executor.execute(new UpdateAddressInfoThread(setup) {

            @Override
            public void run() {
                try {
                    init();
                    // If the city id has no row, nothing is updated, but the statements are still
                    // closed and the callback still runs.
                    cityPS.setInt(1, cityId);
                    ResultSet rs = cityPS.executeQuery();
                    if (rs.next()) {
                        AddressStruct addressStruct = AddressStruct.builder()
                            .setCity(AddressStruct.toTitle(rs.getString(2), rs.getString(1), rs.getString(3)))
                            .build();
                        rs.close();

                        // Selects every contract address parameter whose house lies on a street of
                        // this city. Because the filter is on street.cityid, rows without a
                        // matching house or street drop out.
                        final String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, param.pod, param.floor, param.comment as param_comment, param.format_key "
                            + "FROM contract_parameter_type_2 as param "
                            + "LEFT JOIN address_house as house ON house.id=param.hid "
                            + "LEFT JOIN address_street as street ON street.id=house.streetid "
                            + "WHERE street.cityid=?";
                        try ( PreparedStatement ps = con.prepareStatement(query) ) {
                            ps.setInt(1, cityId);
                            try ( ResultSet rs2 = ps.executeQuery(); ){
                                while (rs2.next()) {
                                    final int pid = rs2.getInt("pid");

                                    // getInt returns 0 for SQL NULL. Entrance and floor values of
                                    // 0 or below are set to null in the struct, so their groups
                                    // are left out of the address.
                                    final int podInt = rs2.getInt("param.pod");
                                    final int floorInt = rs2.getInt("floor");

                                    // The struct is reused for every row, so each per-row field is
                                    // overwritten here before rendering. Fields not set here, such
                                    // as country, keep their builder values.
                                    addressStruct.setQuarter(getQuarter(rs2.getInt("quarterid")));
                                    addressStruct.setStreet(getStreet(rs2.getInt("streetid")));
                                    addressStruct.setArea(getArea(rs2.getInt("areaid")));
                                    addressStruct.setIndex(rs2.getString("box_index"));
                                    // A NULL house number reads as 0, which getAddress turns into
                                    // null, so the house group is dropped.
                                    addressStruct.setHouse(String.valueOf(rs2.getInt("house")));
                                    addressStruct.setFrac(rs2.getString("frac"));
                                    addressStruct.setFlat(rs2.getString("flat"));
                                    addressStruct.setRoom(rs2.getString("room"));
                                    addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                                    addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);
                                    addressStruct.setComment(rs2.getString("param_comment"));

                                    // Renders with the template chosen for this row's format_key
                                    // and pid, then writes the result back to that one parameter
                                    // row.
                                    updatePS.setString(1, getAddress(getAddressFormat(rs2.getString("format_key"), pid), addressStruct));
                                    updatePS.setInt(2, rs2.getInt("cid"));
                                    updatePS.setInt(3, pid);
                                    updatePS.executeUpdate();
                                }
                            }
                        }
                    }
                    closePrepareStatements();
                } catch (SQLException ex) {
                    BGLogger.error(ex);
                } finally {
                    ServerUtils.closeConnection(con);
                }

                // The callback runs after the connection has been returned, whether or not the
                // update succeeded. Its exceptions are logged and not passed to anyone.
                try {
                    if (callable != null) {
                        callable.call();
                    }
                } catch (Exception ex) {
                    BGLogger.error(ex);
                }
            }
        });
    }

    /**
     * Обновить адреса, связанные с указанной улицей
     * @param setup - настройка системы
     * @param streetId - идентификатор улицы
     */
    public static void onUpdateAddressStreet(final Setup setup, final int streetId)
    {
    	onUpdateAddressStreet(setup, streetId, null);
    }

    /**
     * Обновить адреса, связанные с указанной улицей
     * @param setup - настройка системы
     * @param streetId - идентификатор улицы
     * @param callable - обратный вызов после выполнения обновления
     */
    public static void onUpdateAddressStreet(final Setup setup, final int streetId, final Callable<?> callable)
    {
        // Street task: same flow as the city task, with the street title fixed; the city is looked
        // up per row through street.cityid.
        executor.execute(new UpdateAddressInfoThread(setup) {

            @Override
            public void run() {
                try {
                    this.init();
                    streetPS.setInt(1, streetId);
                    ResultSet rs = streetPS.executeQuery();
                    if (rs.next()) {
                        AddressStruct addressStruct = AddressStruct.builder()
                            .setStreet(AddressStruct.toTitle(rs.getString(2), rs.getString(1), rs.getString(3)))
                            .build();
                        rs.close();

                        // Filters on house.streetid, so only parameters attached to a house of
                        // this street are rewritten. The street join exists only to supply cityid.
                        final String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, param.pod, param.floor, param.comment as param_comment, street.cityid, param.format_key "
                            + " FROM contract_parameter_type_2 as param"
                            + " LEFT JOIN address_house as house ON house.id=param.hid"
                            + " LEFT JOIN address_street AS street ON house.streetid = street.id"
                            + " WHERE house.streetid=?";

                        final PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, streetId);
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            final int pid = rs.getInt("pid");

                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");

                            addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setArea(getArea(rs.getInt("areaid")));
                            addressStruct.setIndex(rs.getString("box_index"));
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));
                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);
                            addressStruct.setComment(rs.getString("param_comment"));

                            updatePS.setString(1, getAddress(getAddressFormat(rs.getString("format_key"), pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }

                        rs.close();
                        ps.close();
                    }
                    closePrepareStatements();
                } catch (SQLException ex) {
                    BGLogger.error(ex);
                } finally {
                    ServerUtils.closeConnection(con);
                }

                try {
                    if (callable != null) {
                        callable.call();
                    }
                } catch (Exception ex) {
                    BGLogger.error(ex);
                }
            }
        });

    }

    /**
     * Обновить адреса, связанные с указанным районом города
     * @param setup - настройка системы
     * @param areaId - идентификатор района
     */
    public static void onUpdateAddressArea(final Setup setup, final int areaId)
    {
    	onUpdateAddressArea(setup, areaId, null);
    }

    /**
     * Обновить адреса, связанные с указанным районом города
     * @param setup - настройка системы
     * @param areaId - идентификатор района
     * @param callable - обратный вызов после выполнения обновления
     */
    public static void onUpdateAddressArea(final Setup setup, final int areaId, final Callable<?> callable)
    {
        // Area task: the area title stays fixed, while city, street and quarter come from each
        // house row.
        executor.execute(new UpdateAddressInfoThread(setup) {

            @Override
            public void run() {
                try {
                    init();
                    areaPS.setInt(1, areaId);
                    ResultSet rs = areaPS.executeQuery();
                    if (rs.next()) {
                        AddressStruct addressStruct = AddressStruct.builder()
                            .setArea(AddressStruct.toTitle(rs.getString(2), rs.getString(1), rs.getString(3)))
                            .build();
                        rs.close();

                        // street.cityid is selected so that the city title can be resolved per row
                        // through the cache.
                        final String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, param.pod, param.floor, param.comment as param_comment, street.cityid, param.format_key "
                            + " FROM contract_parameter_type_2 as param"
                            + " LEFT JOIN address_house as house ON house.id=param.hid"
                            + " LEFT JOIN address_street AS street ON house.streetid = street.id"
                            + " WHERE house.areaid=?";

                        final PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, areaId);
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            final int pid = rs.getInt("pid");

                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");

                            addressStruct.setQuarter(getQuarter(rs.getInt("quarterid")));
                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setStreet(getStreet(rs.getInt("streetid")));
                            addressStruct.setIndex(rs.getString("box_index"));
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));
                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);
                            addressStruct.setComment(rs.getString("param_comment"));

                            updatePS.setString(1, getAddress(getAddressFormat(rs.getString("format_key"), pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }

                        rs.close();
                        ps.close();
                    }
                    closePrepareStatements();
                } catch (SQLException ex) {
                    BGLogger.error(ex);
                } finally {
                    ServerUtils.closeConnection(con);
                }

                try {
                    if (callable != null) {
                        callable.call();
                    }
                } catch (Exception ex) {
                    BGLogger.error(ex);
                }
            }
        });

    }

    /**
     * Обновить адреса, связанные с указанным микрорайоном города
     * @param setup - настройка системы
     * @param quarterId - идентификатор микрорайона
     */
    public static void onUpdateAddressQuarter(final Setup setup, final int quarterId)
    {
    	onUpdateAddressQuarter(setup, quarterId, null);
    }

    /**
     * Обновить адреса, связанные с указанным микрорайоном города
     * @param setup - настройка системы
     * @param quarterId - идентификатор микрорайона
     * @param callable - обратный вызов после выполнения обновления
     */
    protected static void onUpdateAddressQuarter(final Setup setup, final int quarterId, final Callable<?> callable)
    {
        // Quarter task: same flow, with the quarter title fixed. This three-argument form is
        // protected, unlike the matching forms for the other levels.
        executor.execute(new UpdateAddressInfoThread(setup) {

            @Override
            public void run() {
                try {
                    init();
                    quarterPS.setInt(1, quarterId);
                    ResultSet rs = quarterPS.executeQuery();
                    if (rs.next()) {
                        AddressStruct addressStruct = AddressStruct.builder()
                            .setQuarter(AddressStruct.toTitle(rs.getString(2), rs.getString(1), rs.getString(3)))
                            .build();
                        rs.close();

                        final String query = "SELECT house.*, param.cid, param.pid, param.flat, param.room, param.pod, param.floor, param.comment as param_comment,street.cityid, param.format_key"
                            + " FROM contract_parameter_type_2 as param"
                            + " LEFT JOIN address_house as house ON house.id=param.hid"
                            + " LEFT JOIN address_street AS street ON house.streetid = street.id"
                            + " WHERE house.quarterid=? ";

                        final PreparedStatement ps = con.prepareStatement(query);
                        ps.setInt(1, quarterId);
                        rs = ps.executeQuery();
                        while (rs.next()) {
                            final int pid = rs.getInt("pid");

                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");

                            addressStruct.setCity(getCity(rs.getInt("street.cityid")));
                            addressStruct.setArea(getArea(rs.getInt("areaid")));
                            addressStruct.setStreet(getStreet(rs.getInt("streetid")));
                            addressStruct.setIndex(rs.getString("box_index"));
                            addressStruct.setHouse(String.valueOf(rs.getInt("house")));
                            addressStruct.setFrac(rs.getString("frac"));
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));
                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);
                            addressStruct.setComment(rs.getString("param_comment"));

                            updatePS.setString(1, getAddress(getAddressFormat(rs.getString("format_key"), pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        rs.close();
                        ps.close();
                    }
                    closePrepareStatements();
                } catch (SQLException ex) {
                    BGLogger.error(ex);
                } finally {
                    ServerUtils.closeConnection(con);
                }

                try {
                    if (callable != null) {
                        callable.call();
                    }
                } catch (Exception ex) {
                    BGLogger.error(ex);
                }
            }
        });

    }

    /**
     * Обновить адреса, связанные с указанным домом
     * @param setup - настройка системы
     * @param hid - идентификатор дома
     */
    public static void onUpdateHouse(final Setup setup, final int hid)
    {
    	onUpdateHouse(setup, hid, null);
    }

    /**
     * Обновить адреса, связанные с указанным домом
     * @param setup - настройка системы
     * @param hid - идентификатор дома
     * @param callable - обратный вызов после выполнения обновления
     */
    public static void onUpdateHouse(final Setup setup, final int hid, final Callable<?> callable)
    {
        // House task. Unlike the other tasks, it resolves every directory level once from the
        // house row, and only the flat-level fields vary between parameters.
        executor.execute(new UpdateAddressInfoThread(setup) {

            @Override
            public void run()
            {
                try {
                    init();

                    // hid is an int, so appending it directly produces a numeric literal in the
                    // query text.
                    StringBuilder query = new StringBuilder("SELECT house.*, street.cityid"
                        + " FROM address_house as house "
                        + " LEFT JOIN address_street AS street ON house.streetid = street.id"
                        + " WHERE house.id=").append(hid);

                    AddressStruct addressStruct = null;

                    Statement st = con.createStatement();
                    ResultSet rs = st.executeQuery(query.toString());
                    // Every level comes through the caches, so an id with no directory row leaves
                    // that level null and its group is omitted.
                    if (rs.next()) {
                        addressStruct = AddressStruct.builder()
                            .setCity(getCity(rs.getInt("street.cityid")))
                            .setArea(getArea(rs.getInt("areaid")))
                            .setQuarter(getQuarter(rs.getInt("quarterid")))
                            .setStreet(getStreet(rs.getInt("streetid")))
                            .setIndex(rs.getString("box_index"))
                            .setHouse(String.valueOf(rs.getInt("house")))
                            .setFrac(rs.getString("frac"))
                            .build();
                    }
                    rs.close();
                    st.close();

                    // If the house is missing, addressStruct stays null and no parameter row is
                    // touched.
                    if (addressStruct != null) {

                        query.setLength(0);
                        query.append("SELECT param.cid, param.pid, param.flat, param.room, " + "       param.pod, param.floor, param.comment AS param_comment, param.format_key"
                            + " FROM contract_parameter_type_2 AS param"
                            + " WHERE param.hid=").append(hid);

                        st = con.createStatement();
                        rs = st.executeQuery(query.toString());

                        while (rs.next()) {
                            final int pid = rs.getInt("pid");

                            final int podInt = rs.getInt("param.pod");
                            final int floorInt = rs.getInt("floor");

                            // Only the per-parameter fields change from row to row; the
                            // house-level fields built above stay as they are.
                            addressStruct.setFlat(rs.getString("flat"));
                            addressStruct.setRoom(rs.getString("room"));
                            addressStruct.setPod(podInt > 0 ? String.valueOf(podInt) : null);
                            addressStruct.setFloor(floorInt > 0 ? String.valueOf(floorInt) : null);
                            addressStruct.setComment(rs.getString("param_comment"));

                            updatePS.setString(1, getAddress(getAddressFormat(rs.getString("format_key"), pid), addressStruct));
                            updatePS.setInt(2, rs.getInt("cid"));
                            updatePS.setInt(3, pid);
                            updatePS.executeUpdate();
                        }
                        updatePS.close();
                        rs.close();
                        st.close();
                    }

                    closePrepareStatements();
                } catch (SQLException ex) {
                    BGLogger.error(ex);
                } finally {
                    ServerUtils.closeConnection(con);
                }
                try {
                    if (callable != null) {
                        callable.call();
                    }
                } catch (Exception ex) {
                    BGLogger.error(ex);
                }
            }
        });
    }

    /**
     * Получить полный адрес с формата по ключу «default».
     * @param setup - настройка системы
     * @param addressStruct - компоненты адреса
     * @return 
     * @deprecated - использовать с явным указанием ключа формата
     */
    @Deprecated
    public static final String getAddress(Preferences setup, AddressStruct addressStruct)
    {
        // Fixes the format key to "default" and delegates to the three-argument form.
        return getAddress(setup, addressStruct, "default");
    }

    /**
     * Получить полный адрес по компонентам и формату адреса с ключом, указанным через параметр.
     * В случае отсутствия в настройках системы формата с указанным ключом, используется формат addrs.format,
     * а при его отсутствии - значение по умолчанию ADDRESS_FORMAT.
     * @param setup - настройка системы
     * @param addressStruct - компоненты адреса
     * @param formatKey - ключ формата
     * @return
     */
    public static final String getAddress(Preferences setup, AddressStruct addressStruct, String formatKey)
    {
        // Same fallback chain as getAddressFormat, but keyed by formatKey alone, without a
        // parameter id. For example, formatKey "default" checks addrs.format.pattern.default, then
        // addrs.format.default, then addrs.format, then ADDRESS_FORMAT.
        String addressFormat = (setup.get("addrs.format.pattern." + formatKey, setup.get("addrs.format." + formatKey, setup.get("addrs.format", ADDRESS_FORMAT))));
        return getAddress(addressFormat, addressStruct);
    }

    /**
     * Получить компоненты адреса дома и дополнительного параметра адреса.
     * @param con - соединение к базе данных
     * @param houseId - идентификатор дома
     * @param attrAddress - дополнительные параметры адреса
     * @return
     * @throws BGException
     */
    public static final AddressStruct getAddressStruct(Connection con, int houseId, EntityAttrAddress attrAddress) throws BGException {
        // An entrance or floor below 1 is passed as "", so it is left out of the address.
        return getAddressStruct(con, houseId
            , attrAddress.getFlat()
            , attrAddress.getRoom()
            , attrAddress.getPod() < 1 ? "" : String.valueOf(attrAddress.getPod())
            , attrAddress.getFloor() < 1 ? "" : String.valueOf(attrAddress.getFloor())
            , attrAddress.getComment());
    }

    /**
     * Получить компоненты адреса дома и дополнительных параметров адреса.
     * @param con - соединение к базе данных
     * @param houseId - идентификатор дома
     * @param flat - квартира
     * @param room - комната
     * @param pod - подъезд
     * @param floor - этаж
     * @param comment - комментарий
     * @return
     * @throws BGException
     */
    public static final AddressStruct getAddressStruct(Connection con, int houseId, String flat, String room, String pod, String floor, String comment) throws BGException {
    	// House fields come from HouseDao, which try-with-resources closes once the struct is
    	// built. A missing country, city or street becomes "", while a missing area or quarter
    	// becomes null.
    	try( HouseDao houseDao = new HouseDao(con); )
    	{
    		House house = houseDao.get(houseId);

	        return AddressStruct.builder()
	            .setIndex(house.getPostIndex())
	            .setCountry(house.optCountry().map(IdTitle::getTitle).orElse(""))
	            .setCity(house.optCity().map(IdTitle::getTitle).orElse(""))
	            .setArea(house.optArea().map(IdTitle::getTitle).orElse(null))
	            .setQuarter(house.optQuarter().map(IdTitle::getTitle).orElse(null))
	            .setStreet(house.optStreet().map(IdTitle::getTitle).orElse(""))
	            .setHouse(String.valueOf(house.getHouse()))
	            .setFrac(house.getFrac())
	            .setFlat(flat)
	            .setRoom(room)
	            .setPod(pod)
	            .setFloor(floor)
	            .setComment(comment)
	            .build();
    	}
    }

    /**
     * Получить полный адрес по компонентам и формату адреса
     * @param _address - формат адреса
     * @param addressStruct - компоненты адреса
     * @return
     */
    public static final String getAddress(final String _address, AddressStruct addressStruct)
    {
        // Changes the caller's struct in place. An area or quarter whose title equals one of these
        // literals, and a house of "0", are cleared, so their groups vanish from the result.
        if ("Не указано".equals(addressStruct.getArea()) || "Не указан".equals(addressStruct.getArea())) {
            addressStruct.setArea(null);
        }
        if ("Не указано".equals(addressStruct.getQuarter()) || "Не указан".equals(addressStruct.getQuarter())) {
            addressStruct.setQuarter(null);
        }
        if ("0".equals(addressStruct.getHouse())) {
            addressStruct.setHouse(null);
        }

        // Splitting on "(" and then on ")" turns the template into an ordered list of chunks. Each
        // parenthesised group becomes one chunk, and text outside groups becomes chunks of its
        // own; having no macro, these always stay. Empty pieces are skipped. Example: "(${city})(,
        // ${street})" gives ["${city}", ", ${street}"].
        final List<String> addressParts = new ArrayList<String>();

        for (String a : _address.split("\\(")) {
            if (!a.isEmpty()) {
                for (String b : a.split("\\)")) {
                    if (!b.isEmpty()) {
                        addressParts.add(b);
                    }
                }
            }
        }

        // A chunk that holds several macros is wiped as soon as any one of them lacks a value,
        // even if an earlier call already filled another macro in it.
        replaceMacros("index", addressStruct.getIndex(), addressParts);
        replaceMacros("country", addressStruct.getCountry(), addressParts);
        replaceMacros("city", addressStruct.getCity(), addressParts);
        replaceMacros("area", addressStruct.getArea(), addressParts);
        replaceMacros("quarter", addressStruct.getQuarter(), addressParts);
        replaceMacros("street", addressStruct.getStreet(), addressParts);
        replaceMacros("house", addressStruct.getHouse(), addressParts);
        replaceMacros("frac", addressStruct.getFrac(), addressParts);
        replaceMacros("flat", addressStruct.getFlat(), addressParts);
        replaceMacros("room", addressStruct.getRoom(), addressParts);
        replaceMacros("pod", addressStruct.getPod(), addressParts);
        replaceMacros("floor", addressStruct.getFloor(), addressParts);
        replaceMacros("comment", addressStruct.getComment(), addressParts);

        // Extra keys from the struct's parameter map are substituted the same way, after the
        // standard ones.
        for (Map.Entry<String, String> entry : addressStruct.getParamMap().entrySet()) {
            replaceMacros(entry.getKey(), entry.getValue(), addressParts);
        }

        // Concatenates the chunks without separators, since the commas live inside the groups. A
        // macro with no matching key stays in the output verbatim.
        return addressParts.stream().collect(Collectors.joining());
    }

    /**
     * For each chunk that contains ${key}, replaces every occurrence with value when
     * Utils.notEmptyString accepts it; otherwise sets the whole chunk to "". Chunks without the
     * macro are left as they are. A null key or a null list changes nothing.
     */
    private static void replaceMacros(String key, String value, final List<String> addressParts)
    {
        if (addressParts != null && key != null) {
            for (int index = 0; index < addressParts.size(); index++) {
                String macros = "${" + key + "}";
                String result = "";
                if (addressParts.get(index).indexOf(macros) > -1) {

                    if (Utils.notEmptyString(value)) {
                        result = addressParts.get(index).replace(macros, value);
                    }

                    addressParts.set(index, result);
                }
            }
        }
    }

    /**
     * Returns the house-number suffix from the first non-digit onward: "12а" gives "а", "12/3"
     * gives "/3", "12" gives "" and "а12" gives "а12". A null or empty value gives "".
     */
    public static String getHouseFrac(String value)
    {
        String result = "";
        if (value != null && !value.isEmpty()) {
            for (int index = 0; index < value.length(); index++) {
                if (!Character.isDigit(value.charAt(index))) {
                    result = value.substring(index);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Counterpart of getHouseFrac: returns the leading run of digits, so "12/3" gives "12" and
     * "а12" gives "". Concatenating the two results restores the input.
     */
    public static String getHouse(String value)
    {
        StringBuilder buf = new StringBuilder("");

        if (value != null && !value.isEmpty()) {

            for (int index = 0; index < value.length(); index++) {
                char ch = value.charAt(index);
                if (!Character.isDigit(ch)) {
                    break;
                }
                buf.append(ch);
            }
        }

        return buf.toString();
    }

    /**
     * Adds one house per line of data for street id to table, skipping any (streetid, house, frac)
     * combination already present. The table name goes into the SQL text as given, so it must name
     * a table with streetid, house and frac columns.
     */
    public static void importHouseData(Connection con, String table, int id, String data) throws BGException, BGMessageException
    {
        try (PreparedStatement psSelect = con.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE streetid=? AND house=? AND frac=?"); PreparedStatement psInsert = con.prepareStatement("INSERT INTO " + table + " SET streetid=?, house=?, frac=?");) {
            // The street id is the same for every line, so it is bound once before the loop.
            psSelect.setInt(1, id);
            psInsert.setInt(1, id);

            for (String a : data.split("\n")) {

                String house = "", frac = "";

                // Splits each line the way getHouse and getHouseFrac do: leading digits go to
                // house, and everything from the first non-digit on goes to frac. For example,
                // "15к2" gives "15" and "к2", and an empty line gives "" and "".
                boolean digit = true;
                for (char ch : a.toCharArray()) {
                    if (digit && Character.isDigit(ch)) {
                        house += ch;
                    } else {
                        digit = false;
                        frac += ch;
                    }
                }

                psSelect.setString(2, house);
                psSelect.setString(3, frac);

                // Stays false if the count query returns no row, so a line is inserted only when a
                // count of zero is actually read.
                boolean insert = false;
                try (ResultSet resultSet = psSelect.executeQuery();) {
                    while (resultSet.next()) {
                        insert = resultSet.getInt(1) == 0;
                    }
                }

                if (insert) {
                    psInsert.setString(2, house);
                    psInsert.setString(3, frac);
                    psInsert.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            // An SQL failure stops processing of the remaining lines and is rethrown wrapped in
            // BGException.
            throw new BGException(ex);
        }
    }

    /**
     * Adds one row per line of data to table, setting title and the column named by parentName to
     * id. A title is skipped when it already exists anywhere in the table, whatever its parent.
     */
    public static void importData(Connection con, String table, String parentName, int id, String data) throws BGException, BGMessageException
    {
        try (PreparedStatement psSelect = con.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE title=?"); PreparedStatement psInsert = con.prepareStatement("INSERT INTO " + table + " SET title=?, " + parentName + "=?");) {
            // The parent id never changes during the import, so it is bound once before the loop.
            psInsert.setInt(2, id);

            for (String a : data.split("\n")) {

                psSelect.setString(1, a);

                boolean insert = false;
                // Each line reruns the same count query with a new title; insert becomes true only
                // when the count read is zero.
                ResultSet resultSet = psSelect.executeQuery();
                while (resultSet.next()) {
                    insert = resultSet.getInt(1) == 0;
                }
                resultSet.close();

                if (insert) {
                    psInsert.setString(1, a);
                    psInsert.executeUpdate();
                }
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

}
