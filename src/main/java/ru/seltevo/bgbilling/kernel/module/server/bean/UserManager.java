/*
 * Keeps users in the user table through AbstractIdDao, which supplies the connection, the table
 * name and the generic get, list and executeUpdate helpers. Writes fold the need-change-password
 * and disable-save-password flags into the config text, and reads derive the flags from that text
 * again, so config is where those flags are stored. Lookups include a map by id with two added
 * pseudo users, a paged and filtered search that fills a SearchResult, a login uniqueness check
 * and a lookup by login.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class UserManager extends AbstractIdDao<User> {
  public UserManager(Connection con) {
    // A null connection fails at once with the given message instead of at the first query.
    super(Objects.requireNonNull(con, "'con' must be not null"), 0, "user");
  }

  @Override
  protected void updateImpl(User user) throws SQLException {
    Objects.requireNonNull(user);
    // Ids of 0 or less (a new user, as the client sends it) insert and set dt to now().
    boolean update = user.getId() > 0;
    String querySet = " SET login=?, name=?, email=?, descr=?, pswd=?, status=?, contract_pid=?, contract_cid=?, config=?, menu_id=?, role_id=?";
    // Only an insert sets dt, to the database's current time; an update leaves it unchanged.
    String query = (update ? "UPDATE " : "INSERT INTO ") + tableName + querySet + (update ? " WHERE id=?" : ", dt=now()");
    try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
      String config = Utils.maskNull(user.getConfig());
      // Each flag line is removed whatever its value, then added back below only when the flag is
      // true.
      config = config.replace("need.change.password=true","").replace("need.change.password=false","");
      config = config.replace("disable.save.password=true","").replace("disable.save.password=false","");
      if (user.isNeedChangePassword())
        config = config + "\nneed.change.password=true";
      if (user.isDisableSavePassword())
        config = config + "\ndisable.save.password=true";
      // With config "a=1\nneed.change.password=false" and the flag set, the steps give
      // "a=1\n\nneed.change.password=true", and collapsing repeated newlines leaves
      // "a=1\nneed.change.password=true"; the result is also written back into the caller's
      // object.
      user.setConfig( config.replaceAll("\\n{2,}","\n"));
      int index = 1;
      ps.setString(index++, user.getLogin());
      ps.setString(index++, user.getName());
      ps.setString(index++, user.getEmail());
      ps.setString(index++, user.getDescription());
      ps.setString(index++, user.getPassword());
      ps.setInt   (index++, user.getStatus());
      ps.setInt   (index++, user.getContractPid());
      ps.setInt   (index++, user.getContractCid());
      ps.setString(index++, user.getConfig());
      ps.setInt   (index++, user.getMenuId());
      ps.setInt   (index++, user.getRoleId());

      // index is 12 here, the position of the WHERE id placeholder when updating.
      executeUpdate(user, index, ps);
    }
  }

  @Override
  protected User getFromRS(ResultSet rs) throws SQLException {
    User user = new User();
    user.setId(rs.getInt("id"));
    user.setLogin(rs.getString("login"));
    user.setName(rs.getString("name"));
    user.setEmail(rs.getString("email"));
    user.setDescription(rs.getString("descr"));
    user.setPassword(rs.getString("pswd"));
    user.setStatus(rs.getInt("status"));
    user.setDate(TimeUtils.convertTimestampToCalendar(rs.getTimestamp("dt")));
    user.setContractPid(rs.getInt("contract_pid"));
    user.setContractCid(rs.getInt("contract_cid"));
    // The display title joins login and name, for example "ivan [ Ivan Petrov ]".
    user.setTitle(user.getLogin() + " [ " + user.getName() + " ]");
    user.setConfig(rs.getString("config"));
    // The flags are true only when the literal "=true" line is present, which matches what
    // updateImpl writes.
    user.setNeedChangePassword(user.getConfig().contains("need.change.password=true"));
    user.setDisableSavePassword(user.getConfig().contains("disable.save.password=true"));
    user.setMenuId(rs.getInt("menu_id"));
    user.setRoleId(rs.getInt("role_id"));
    return user;
  }

  /** Получение списка пользователей
   * @return
   * @throws SQLException
   */
  public Map<Integer, User> getUsersMap() throws SQLException {
    Map<Integer, User> result = new HashMap<>();

    String s;
    // PostgreSQL reserves the word user, so the table name is quoted there; other databases use it
    // as is.
    switch (Setup.getSetup().dbType()) {
      case POSTGRE -> {
        s = "\"" + tableName + "\"";
      }
      default -> {
        s = tableName;
      }
    }
    final String tableName = s;

    String query = "SELECT * FROM " + tableName;
    try(PreparedStatement ps = con.prepareStatement(query)){
      try(ResultSet rs = ps.executeQuery()){
        while(rs.next()){
          User user = getFromRS(rs);
          result.put(user.getId(), user);
        }
      }

      // Ids 0 and -1 are added after the stored rows and replace any stored user with those ids.
      result.put(0, new User(0, "Сервер").setName("Сервер"));
      result.put(-1, new User(-1, "Пользователь").setName("Пользователь"));

    }
    return result;
  }

  /** Загружает данные в SearchResult
   * @param searchResult - входной объект для которого выполняется выборка,
   * список объектов будет сформирован и помещен обратно в список.
   * @throws BGException
   * @throws BGMessageException
   */
  public void findSearchResult(SearchResult<User> searchResult) throws BGException, BGMessageException {
    if(searchResult == null){
      return;
    }

    Page page = searchResult.getPage();
    List<User> list = searchResult.getList();

    // формирование фильтра
    String filterField = searchResult.optAttribute("field").orElse("none");
    // Only these four column names may reach the SQL text; any other field, or none, turns the
    // text filter off.
    if(Stream.of("login", "name", "email", "descr").filter(filterField::equals).count() == 0){
      filterField = null;
    }
    String filterStatus = searchResult.getAttribute("status");
    String groupId = searchResult.getAttribute("groupId");

    // формирование запроса
    StringBuilder query = new StringBuilder();

    // SQL_CALC_FOUND_ROWS is MySQL syntax that lets foundRows report the total without the LIMIT;
    // WHERE true lets every later filter start with AND.
    query.append("SELECT SQL_CALC_FOUND_ROWS user.*, title FROM " + tableName + " LEFT JOIN contract ON contract.id = user.contract_cid WHERE true" + 
        (filterField != null ? " AND " + filterField + " LIKE ?" : "")
    );
    // The status "-1" means any status, the same as leaving the attribute out.
    if(filterStatus != null && !filterStatus.equals("-1")){
      query.append(" AND user.status=?");
    }

    if(groupId != null && !groupId.equals("-1")){
      query.append(" AND user.id IN (SELECT uid FROM bgs_user_group WHERE gid=?)");
    }

    // A role id of 0 or less adds no role filter.
    int roleId = Utils.parseInt(searchResult.getAttribute("roleId"));
    if(roleId > 0){
      query.append(" AND role_id=?");
    }

    query.append(" ORDER BY name");
    // sqlLimit adds the paging clause for the requested page.
    query.append( sqlLimit(page));

    // выполнение запроса
    try{
      try(PreparedStatement ps = con.prepareStatement(query.toString())){
        // Parameters are bound in the order their clauses were added and under the same
        // conditions, so the placeholders line up.
        int index = 1;
        if(filterField != null){
          // The value is matched as a substring; a missing value gives "%%".
          ps.setString(index++, "%"+searchResult.optAttribute("value").orElse("")+"%");
        }
        if(filterStatus != null && !filterStatus.equals("-1")){
          ps.setInt(index++, Integer.valueOf(filterStatus));
        }
        if(groupId != null && !groupId.equals("-1")){
          ps.setInt(index++, Integer.valueOf(groupId));
        }

        if(roleId > 0){
          ps.setInt(index++, roleId);
        }

        try(ResultSet resultSet = ps.executeQuery()){
          while(resultSet.next()){
            list.add(getFromRS(resultSet));
          }
        }

        if(page != null){
          // The total row count is read right after the paged query on the same connection.
          page.setRecordCount(ServerUtils.foundRows(con));
        }
      }
    }catch(Exception ex){
      // Any failure, including a status or group id that Integer.valueOf cannot parse, is rethrown
      // as a message exception carrying only the message text.
      throw new BGMessageException(ex.getMessage());
    }
  }

  /** Проверяет уникальность логина
   * @param login - логин
   * @param userID - ID пользователя, который не учитывается в проверке
   * @return
   * @throws SQLException
   */
  public boolean checkLogin(String login, int userID) throws SQLException {
    boolean result = false;

    // Leaving out userID lets a user keep their own login; a true result means another row already
    // uses it.
    String query = "SELECT COUNT(*) FROM " + tableName + " WHERE login=? AND id<>?";
    try(PreparedStatement ps = con.prepareStatement(query)){
      int index = 1;
      ps.setString(index++, login);
      ps.setInt(index++, userID);
      try(ResultSet rs = ps.executeQuery()){
        result = rs.next() && rs.getInt(1) > 0;
      }
    }
    return result;
  }

  public List<User> list() throws SQLException {
    // An empty condition lists all users, sorted by name.
    return list("", "name");
  }

  /** Возвращает пользователя по логину
   *
   * @param login - логин пользователя
   * @return
   * @throws SQLException
   */
  public User getUserByLogin(String login) throws SQLException {
    // Matches the login exactly through the base class get with a bound parameter.
    return get("login=?", login);
  }
}
