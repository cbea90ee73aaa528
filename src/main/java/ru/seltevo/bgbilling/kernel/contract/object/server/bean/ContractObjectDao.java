/*
 * Reads and writes contract objects and their typed parameters over a JDBC connection, building on
 * AbstractEntityAttrDao, which it configures with "object" names and CONTRACT_OBJECT_SUPPORT.
 * Object rows carry id, cid, type_id, status, title, date1, date2 and pos columns. pos drives
 * ordering: it is set to the row's own id on insert and is swapped with a neighbour by
 * orderObject. Typed parameter reads go through optEntityAttribute and narrow the result by class.
 * After a parameter update, the object's title is regenerated from its type's name macro, whose
 * ${...} placeholders resolve to the type title, the object id or parameter values.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import seltevo.billing.server.contract.object.bean.ListValueManager;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamAddressValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamDateValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamFlagValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamTextValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamValue;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityAttrDao;

/**
 * Relies on inherited members such as con, tableName, get, update, list, sqlLimit and the cached
 * directory fields throughout.
 */
public class ContractObjectDao extends AbstractEntityAttrDao<ContractObject> {

  /**
   * processMacros creates a second instance on the same connection with userId 0.
   */
  public ContractObjectDao(Connection con, int userId) {
    super(con, 0, userId, "object", "object", CONTRACT_OBJECT_SUPPORT);
  }

  public EntityAttr getObjectParameter(final int objectId, final int parameterId) throws Exception {
    return super.getEntityAttribute(objectId, parameterId);
  }

  /**
   * Reloads the owner by entityAttr.getEntityId(), not by objectId, and regenerates its title
   * after the write, so macros that reference this parameter see the new value. The title step
   * only runs if the attribute write did not throw.
   */
  public boolean updateObjectParameter(final int objectId, EntityAttr entityAttr) throws Exception {
      boolean result = super.updateEntityAttribute(objectId, entityAttr);

      saveTitleByMacros(get(entityAttr.getEntityId()));

      return result;
  }

    /**
     * Returns empty both when the attribute is absent and when it exists but is not text. The
     * boolean, date, list and address readers below narrow the result the same way.
     */
    public Optional<EntityAttrText> optObjectParameterText(final int objectId, final int parameterId) throws Exception {
        return super.optEntityAttribute(objectId, parameterId).filter(a -> a instanceof EntityAttrText).map(a -> (EntityAttrText) a);
    }

    public Optional<String> optObjectParameterTextAsString(final int objectId, final int parameterId) throws Exception {
        return optObjectParameterText(objectId, parameterId).map(EntityAttrText::getValue);
    }

    public Optional<EntityAttrBoolean> optObjectParameterBoolean(final int objectId, final int parameterId) throws Exception {
        return super.optEntityAttribute(objectId, parameterId).filter(a -> a instanceof EntityAttrBoolean).map(a -> (EntityAttrBoolean) a);
    }

    public Optional<Boolean> optObjectParameterBooleanAsBoolean(final int objectId, final int parameterId) throws Exception {
        return optObjectParameterBoolean(objectId, parameterId).map(EntityAttrBoolean::getValue);
    }

    public Optional<EntityAttrDate> optObjectParameterDate(final int objectId, final int parameterId) throws Exception {
        return super.optEntityAttribute(objectId, parameterId).filter(a -> a instanceof EntityAttrDate).map(a -> (EntityAttrDate) a);
    }

    public Optional<Date> optObjectParameterDateAsDate(final int objectId, final int parameterId) throws Exception {
        return optObjectParameterDate(objectId, parameterId).map(EntityAttrDate::getValue);
    }

    public Optional<EntityAttrList> optObjectParameterList(final int objectId, final int parameterId) throws Exception {
        return super.optEntityAttribute(objectId, parameterId).filter(a -> a instanceof EntityAttrList).map(a -> (EntityAttrList) a);
    }

    /**
     * A positive stored value is looked up by id among the list values of parameterId. For
     * example, value 7 yields the title of list entry 7, or empty if no entry has that id. Zero or
     * a negative value falls back to the attribute's own title.
     */
    public Optional<String> optObjectParameterListAsString(final int objectId, final int parameterId) throws Exception {
        final EntityAttrList attrList = optObjectParameterList(objectId, parameterId).orElse(null);

        if (attrList == null) {
            return Optional.empty();
        }

        if (attrList.getValue() > 0) {
            return new ListValueManager(con).getValues(parameterId).stream()
                    .filter(a -> a.getId() == attrList.getValue())
                    .findFirst()
                    .map(IdTitle::getTitle);
        }
        return Optional.ofNullable(attrList.getTitle());
    }

    public Optional<EntityAttrAddress> optObjectParameterAddress(final int objectId, final int parameterId) throws Exception {
        return super.optEntityAttribute(objectId, parameterId).filter(a -> a instanceof EntityAttrAddress).map(a -> (EntityAttrAddress) a);
    }


    /**
     * The first argument is named contractId, but it is passed as the object id to
     * optObjectParameterAddress.
     */
    public Optional<String> getObjectParameterAddressAsString(final int contractId, final int parameterId) throws Exception {
        return optObjectParameterAddress(contractId, parameterId).map(EntityAttrAddress::getTitle);
    }

  @Override
  public Directory<? extends EntitySpec> getEntitySpecDirectory() throws BGException {
    // Built on first use and kept in the inherited field, so later calls on this DAO return the
    // same unmodifiable directory. The attribute directory below is cached the same way.
    if (entitySpecDirectory == null) {
      entitySpecDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(ContractObjectType.class, con, 0, true);
    }
    return entitySpecDirectory;
  }

  @Override
  protected Directory<? extends AbstractSpecAttr> getEntitySpecAttrDirectory() throws BGException {
    if (entitySpecAttrDirectory == null) {
      entitySpecAttrDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(ObjectParameterGroupAttr.class, con, 0, true);
    }
    return entitySpecAttrDirectory;
  }

  /**
   * Fills the caller's SearchResult in place: matching rows are appended to its list, and its page
   * receives the total match count. contractId and typeId are concatenated into the SQL as ints. A
   * typeId of 0 or less adds no type condition.
   */
  public void contractObjectTable(SearchResult<ContractObject> searchResult, int contractId, String titleFilter, int typeId) throws BGException {
    List<ContractObject> list = searchResult.getList();
    Page page = searchResult.getPage();

    StringBuilder query = new StringBuilder("SELECT SQL_CALC_FOUND_ROWS * FROM ").append(tableName).append(" WHERE cid=").append(contractId);
    if (typeId > 0) {
      query.append(" AND type_id=").append(typeId);
    }
    // A blank filter adds no condition. Otherwise the title must match it as a REGEXP pattern,
    // bound as parameter 1 because it is the only placeholder.
    if (Utils.notBlankString(titleFilter)) {
      query.append(" AND title REGEXP ?");
    }
    query.append(" ORDER BY pos").append(sqlLimit(page));

    try (PreparedStatement ps = con.prepareStatement(query.toString())) {
      if (Utils.notBlankString(titleFilter)) {
        ps.setString(1, titleFilter);
      }
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          list.add(getFromRS(rs));
        }
      }
      // SQL_CALC_FOUND_ROWS lets foundRows report the count without the LIMIT from sqlLimit(page).
      // This must run on the same connection right after the select.
      page.setRecordCount(ServerUtils.foundRows(con));
    } catch (SQLException ex) {
      throw new BGException(ex);
    }
  }

  /**
   * The loadAttributes flag is not consulted; only the object's own columns are mapped, and
   * date1/date2 become dateFrom/dateTo.
   */
  @Override
  protected ContractObject getFromRS(ResultSet rs, boolean loadAttributes) throws SQLException {
    return ContractObject.builder()
            .setId(rs.getInt("id"))
            .setContractId(rs.getInt("cid"))
            .setStatus(rs.getInt("status"))
            .setTitle(rs.getString("title"))
            .setTypeId(rs.getInt("type_id"))
            .setDateFrom(rs.getDate("date1"))
            .setDateTo(rs.getDate("date2"))
            .setPosition(rs.getInt("pos"))
            .build();
  }

  /**
   * Создание нового экземпляра или обновление существующего.
   *
   * @param contractObject ContractObject
   */
  @Override
  protected void updateImpl(ContractObject contractObject) throws BGException, SQLException {
    // A positive id means an existing row to update; zero or a negative id inserts a new row and
    // takes the generated key.
    boolean update = contractObject.getId() > 0;

    String set = " SET title=?, date1=?, date2=?, cid=?, type_id=?";
    String prefix = (update ? "UPDATE " : "INSERT INTO ") + tableName;
    String query = prefix + set;

    if (update) {
      query += " WHERE id=?";
    }

    try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
      // A null title is stored as an empty string; otherwise surrounding whitespace is trimmed.
      ps.setString(1, contractObject.getTitle() != null ? contractObject.getTitle().trim() : "");
      ps.setDate(2, TimeUtils.convertDateToSqlDate(contractObject.getDateFrom()));
      ps.setDate(3, TimeUtils.convertDateToSqlDate(contractObject.getDateTo()));
      ps.setInt(4, contractObject.getContractId());
      ps.setInt(5, contractObject.getTypeId());

      // Only the UPDATE form has a sixth placeholder, for its WHERE id.
      if (update) {
        ps.setInt(6, contractObject.getId());
      }
      ps.executeUpdate();
      if (!update) {
        // The generated key is written back into the bean, so updateSortPosition and the caller
        // see the new id.
        contractObject.setId(ServerUtils.lastInsertId(ps));
      }
    }
    // New rows get pos equal to their id, so, for example, a new object with id 42 gets pos 42.
    // Updates never touch pos.
    if (!update) {
      updateSortPosition(contractObject);
    }
  }

  private void updateSortPosition(ContractObject contractObject) throws SQLException {
    String query = "UPDATE " + tableName + " SET pos=? WHERE id=?";

    try (PreparedStatement ps = con.prepareStatement(query)) {
      ps.setInt(1, contractObject.getId());
      ps.setInt(2, contractObject.getId());
      ps.executeUpdate();
    }
  }

  public List<ContractObject> list(int contractId) throws BGException {
    return super.list("cid=?", "pos", new Object[]{contractId});
  }

  /**
   * Swaps pos with the nearest object of the same contract in the chosen direction. up picks the
   * largest lower pos, and down the smallest higher pos. With positions 10, 20 and 30, moving the
   * 20 up gives it 10 and the other object 20. The strict comparisons skip objects that share the
   * same pos, and with no neighbour nothing changes.
   */
  public void orderObject(int id, boolean up) throws Exception {
    String query;

    if (up) {
      query = "SELECT id, pos FROM " + tableName +
              " WHERE cid=? AND pos<? AND id!=? ORDER BY pos DESC LIMIT 1";
    } else {
      query = "SELECT id, pos FROM " + tableName +
              " WHERE cid=? AND pos>? AND id!=? ORDER BY pos ASC LIMIT 1";
    }

    boolean update = false;
    int contrObjectId = 0;
    int contrObjectPos = 0;
    ContractObject contractObject = get(id);

    try (PreparedStatement ps = con.prepareStatement(query)) {
      ps.setInt(1, contractObject.getContractId());
      ps.setInt(2, contractObject.getPosition());
      ps.setInt(3, id);

      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          contrObjectId = rs.getInt(1);
          contrObjectPos = rs.getInt(2);
          update = true;
        }
      }
    }

    // One statement is executed twice. First the neighbour takes this object's old pos, then this
    // object takes the neighbour's pos.
    if (update) {
      query = "UPDATE " + tableName + " SET pos=? WHERE id=?";

      try (PreparedStatement ps = con.prepareStatement(query)) {
        ps.setInt(1, contractObject.getPosition());
        ps.setInt(2, contrObjectId);
        ps.executeUpdate();
        ps.setInt(1, contrObjectPos);
        ps.setInt(2, id);
        ps.executeUpdate();
      }
    }
  }

  /**
   * Renders a parameter value as text according to the parameter's declared type. Returns null
   * when the object, the parameter definition or the value is missing, or when the type matches
   * none of the cases.
   */
  public String getObjectParamTitle(int objectId, int paramId) throws Exception {
    ContractObject object = get(objectId);
    ObjectParam objectParam = new ObjectParamDao(con).getParameter(paramId);
    Map<Integer, ParamValue> valuesMap = new ParamValueManager(con).getObjectParamMap(objectId);
    ParamValue value = valuesMap.get(paramId);

    if (object != null && objectParam != null && value != null) {
      switch (EntitySpecAttrType.optEntitySpecAttrType(objectParam.getTypeId()).get()) {
        case TEXT:
          return ((ParamTextValue) value).getValue();
        case BOOLEAN:
          // A flag renders as "true" or "false".
          return String.valueOf(((ParamFlagValue) value).getValue());
        case ADDRESS:
          return ((ParamAddressValue) value).getAddress();
        case DATE:
          return TimeUtils.formatDate(((ParamDateValue) value).getValue());
        case LIST:
          // The stored list value is an id looked up among all list values; an unknown id yields
          // "???" instead of null.
          Map<Integer, ListValue> listValuesMap =
                  new ListValueManager(con).getValuesMap();
          ListValue listValue = listValuesMap.get(((ParamListValue) value).getValue());
          if (listValue != null) {
            return listValue.getTitle();
          } else {
            return "???";
          }
      }
    }
    return null;
  }

  /**
   * Writes only when the generated title differs, so an unchanged title causes no update. The
   * object's current title must be non-null for the comparison.
   */
  public void saveTitleByMacros(ContractObject object) throws Exception {
    String generateTitle = generateTitle(object);

    if (!object.getTitle().equals(generateTitle)) {
      object.setTitle(generateTitle);
      update(object);
    }
  }

  /**
   * A type with a blank macro keeps the current title, and a missing type raises an error.
   * Otherwise the literal text between placeholders is copied and each ${name} is replaced via
   * processMacros. For example, the macro "${type} #${id}" for type "Router" and object 5 yields
   * "Router #5".
   */
  public String generateTitle(ContractObject object) throws Exception {
    String title = object.getTitle();
    ObjectType type = new ObjectTypeManager(con).getType(object.getTypeId());
    if (type == null) {
      throw new BGRuntimeException("Не найден тип объекта!");
    }
    String macros = type.getNameMakros();
    if (Utils.isBlankString(macros)) {
      return title;
    }
    // Placeholder names may hold word characters and colons, such as ${text:12}. Braces holding
    // anything else stay as literal text.
    Pattern pattern = Pattern.compile("\\$\\{([\\w:]+)\\}");
    Matcher m = pattern.matcher(macros);

    StringBuffer result = new StringBuffer();
    int end = 0;
    while (m.find()) {
      int start = m.start();
      result.append(macros.substring(end, start));
      result.append(processMacros(m.group(1), type, object));
      end = m.end();
    }

    // Appends the text after the last placeholder, or the whole macro when it has none.
    result.append(macros.substring(end, macros.length()));
    title = result.toString();

    return title;
  }

  /**
   * Handles type, id and the prefixed forms address:, date:, text: and list:, whose suffix is a
   * parameter id. An unknown name, a missing value or an unparsable id yields an empty string. For
   * example, "date:3" reads date parameter 3 of the object and formats it with
   * TimeUtils.formatDate.
   */
  private String processMacros(String macros, ObjectType type,
                               ContractObject object) throws Exception {
    String result = "";
    ParamValueManager valueManager = new ParamValueManager(con);

    // A separate DAO on the same connection serves the date, text and list lookups and is closed
    // at the end of the block. Address values come from ParamValueManager instead.
    try (ContractObjectDao contractObjectDao = new ContractObjectDao(con, 0)) {
      if (macros.equals("type")) {
        result = type.getTitle();
      } else if (macros.equals("id")) {
        result = String.valueOf(object.getId());
      } else if (macros.startsWith("address:")) {
        ParamAddressValue value = valueManager.getAddressParamValue(object.getId(), getParamId(macros));
        if (value != null) {
          result = value.getAddress();
        }
      } else if (macros.startsWith("date:")) {
        result = contractObjectDao.optObjectParameterDateAsDate(object.getId(), getParamId(macros))
                .map(a -> TimeUtils.formatDate(a))
                .orElse(result);

      } else if (macros.startsWith("text:")) {
        result = contractObjectDao.optObjectParameterTextAsString(object.getId(), getParamId(macros))
                .orElse(result);
      } else if (macros.startsWith("list:")) {
        result = contractObjectDao.optObjectParameterListAsString(object.getId(), getParamId(macros))
                .orElse(result);
      }
    }

    return result;
  }

  /**
   * Parses the text after the first colon. A missing colon, a leading or trailing colon, or a
   * non-numeric suffix gives 0. For example, "list:15" gives 15 and "list:" gives 0.
   */
  private int getParamId(String text) {
    int result = 0;

    int pos = text.indexOf(':');

    if (pos > 0 && pos < text.length() - 1) {
      result = Utils.parseInt(text.substring(pos + 1), 0);
    }

    return result;
  }

}
