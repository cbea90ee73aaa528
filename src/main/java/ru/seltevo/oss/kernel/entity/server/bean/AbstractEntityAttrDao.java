/*
 * Stores and queries typed attribute values for entities kept in one main table, with each value
 * type held in its own table and handled by its own typed DAO. Reads, updates, deletes and checks
 * look up the attribute's spec in a directory and dispatch on its type to the matching typed DAO.
 * Each typed DAO is created lazily through the EntityAttrDaoSupport given to the constructor,
 * which also supplies the column names used in the generated SQL. Listing builds one SELECT in
 * which each attribute filter becomes an aliased INNER JOIN plus a WHERE condition, and filterToPS
 * then binds the values in the same order, so both must see the list returned by filterInit. A
 * nested listener reacts to address directory changes by running address-attribute updates on a
 * shared background executor, one at a time.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.worker.WorkerTask;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.event.AreaModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.CityModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.HouseModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.QuarterModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.StreetModifiedEvent;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrContract;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrHouse;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrInt;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;

/**
 * Subclasses supply the row mapping in getFromRS(ResultSet, boolean) and pick the support
 * strategy; E is the bean type returned by the list queries.
 */
public abstract class AbstractEntityAttrDao<E extends Id> extends AbstractIdDao<E> {

	/**
	 * Ready-made support strategies a subclass can pass to the constructor; being static, each is
	 * a single instance shared by every DAO that uses it.
	 */
	protected static final EntityAttrDaoSupport ENTITY_SUPPORT = new EntityAttrDaoSupport();
	protected static final EntityAttrDaoSupport CONTRACT_SUPPORT = new ContractDaoSupport();
	protected static final EntityAttrDaoSupport CONTRACT_OBJECT_SUPPORT = new ContractObjectDaoSupport();

	/**
	 * Supplies the id, owner-id, type and value column names and the typed-DAO factories; the
	 * typed-DAO getters, filterJoin and deleteEntityAttributes all read it, and it is null after
	 * the four-argument constructor.
	 */
	final EntityAttrDaoSupport support;

	/**
	 * Typed DAOs, one per value type, each built on first use by its getter and then kept for this
	 * DAO's lifetime on the same connection.
	 */
	private EntityAttrTextDao textDao;
	private EntityAttrIntDao intDao;
	private EntityAttrListDao listDao;
	private EntityAttrDateDao dateDao;
	private EntityAttrHouseDao houseDao;
	private EntityAttrAddressDao addressDao;
	private EntityAttrMultiListDao multiListDao;
	private EntityAttrEmailDao emailDao;
	private EntityAttrContractDao contractDao;
	private EntityAttrBooleanDao booleanDao;
	private EntityAttrPhoneDao phoneDao;
    private EntityAttrServicingPersonDao servicingPersonDao;
	protected final int userId;
	/**
	 * Holds "_suffix", "_suffix_module" or "" from the six-argument constructor, and null from the
	 * four-argument one.
	 */
	protected final String entityTableSuffix;

	/**
	 * Multi-table delete statement, prepared on the first deleteEntityAttributes call and reused
	 * for every later entity id.
	 */
	private PreparedStatement deleteAttributesPS = null;

	/**
	 * Spec and spec-attribute directories, each loaded on first access and then reused by this
	 * instance.
	 */
	protected Directory<? extends EntitySpec> entitySpecDirectory;
	protected Directory<? extends AbstractSpecAttr> entitySpecAttrDirectory;

	public AbstractEntityAttrDao(Connection con, int moduleId, int userId, String tableName, String entityTableSuffix, EntityAttrDaoSupport support) {
		super(con, moduleId, tableName);
		this.userId = userId;
		this.support = support;
		// With entityTableSuffix "x" and moduleId 5 this stores "_x_5"; with moduleId 0 it stores
		// "_x"; a null suffix gives "" rather than null.
		this.entityTableSuffix = entityTableSuffix != null ? "_" + entityTableSuffix + (moduleId > 0 ? "_" + moduleId : "") : "";
	}

	/**
	 * Leaves support and entityTableSuffix null, so getEntityTableSuffix returns null here instead
	 * of the "" the other constructor gives for a missing suffix.
	 */
	public AbstractEntityAttrDao(Connection con, int moduleId, int userId, String tableName) {
		super(con, moduleId, tableName);
		this.userId = userId;
		this.support = null;
		this.entityTableSuffix = null;
	}

	public String getEntityTableSuffix() {
		return this.entityTableSuffix;
	}

	/**
	 * Built on the first call over the shared connection and reused afterwards;
	 * getEntityAttributes casts its items to EntitySpec.
	 */
	public Directory<? extends Id> getEntitySpecDirectory() throws BGException {
		if (entitySpecDirectory == null) {
			entitySpecDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(EntitySpec.class, con, 0, true);
		}
		return entitySpecDirectory;
	}

	protected Directory<? extends Id> getEntitySpecAttrDirectory() throws BGException {
		if (entitySpecAttrDirectory == null) {
			entitySpecAttrDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(EntitySpecAttr.class, con, 0, true);
		}
		return entitySpecAttrDirectory;
	}

	/**
	 * Dispatches on the spec's type code to the typed DAO's get. Optional.get throws
	 * NoSuchElementException when the code maps to no constant. SEPARATOR holds no stored value
	 * and yields null, and the log line after the switch is reached only for a constant that has
	 * no case here.
	 */
	protected EntityAttr getAttribute(int entityId, AbstractSpecAttr spec) throws BGException {
		switch (EntitySpecAttrType.optEntitySpecAttrType(spec.getType()).get()) {
			case TEXT:
				return getTextDao().get(entityId, spec.getId());
			case INT:
				return getIntDao().get(entityId, spec.getId());
			case BOOLEAN:
				return getBooleanDao().get(entityId, spec.getId());
			case LIST:
				return getListDao().get(entityId, spec.getId());
			case DATE:
				return getDateDao().get(entityId, spec.getId());
			case HOUSE:
				return getHouseDao().get(entityId, spec.getId());
			case ADDRESS:
				return getAddressDao().get(entityId, spec.getId());
			case EMAIL:
				return getEmailDao().get(entityId, spec.getId());
			case CONTRACT:
				return getContractDao().get(entityId, spec.getId());
			case PHONE:
				return getPhoneDao().get(entityId, spec.getId());
			case MULTILIST:
				return getMultiListDao().get(entityId, spec.getId());
            case SERVICING_PERSON:
                return getServicingPersonDao().get(entityId, spec.getId());
			case SEPARATOR:
				return null;
		}
		this.getLogger().error("Unknown specAttrType={}", spec.getType());
		return null;
	}

	/**
	 * Walks the spec's attribute list in order, so the LinkedHashMap keeps that order, keyed by
	 * spec-attr id. Returns null for an id of zero or below or an unknown spec. With fullMap,
	 * attributes with no stored value get a fresh empty instance from EntityAttr.newInstance, so
	 * callers see every slot; without it only stored values appear.
	 */
	protected Map<Integer, EntityAttr> getEntityAttributes(final int entitySpecId, final int entityId, final boolean fullMap) throws BGException {
		if (entitySpecId <= 0)
			return null;

		var dir = getEntitySpecDirectory();
		var spec = (EntitySpec)dir.get(entitySpecId);
		if (spec == null)
			return null;
		var result = new LinkedHashMap<Integer, EntityAttr>(spec.getAttributeList().size());
		for (var specAttr : spec.getAttributeList()) {
			var entityAttr = getAttribute(entityId, specAttr);
			if (entityAttr != null) {
				result.put(entityAttr.getEntitySpecAttrId(), entityAttr);
			}
			else if (fullMap) {
				result.put(specAttr.getId(), EntityAttr.newInstance(specAttr.getType(), entityId, specAttr.getId()));
			}
		}
		return result;
	}

	/**
	 * Scans every spec attribute in the directory and loads only those whose id is in
	 * entitySpecAttrIds; a null set means all of them. Attributes without a value are left out,
	 * and the map follows directory order.
	 */
	protected Map<Integer, EntityAttr> getEntityAttributes(final int entityId, Set<Integer> entitySpecAttrIds) throws Exception {
		var list = getEntitySpecAttrDirectory().list();
		var result = new LinkedHashMap<Integer, EntityAttr>(list.size());
		for (var listItem: list) {
			if (listItem instanceof AbstractSpecAttr abstractSpecAttr) {
				if (entitySpecAttrIds == null || entitySpecAttrIds.contains(abstractSpecAttr.getId())) {
					var entityAttr = getAttribute(entityId, abstractSpecAttr);
					if (entityAttr != null) {
						result.put(entityAttr.getEntitySpecAttrId(), entityAttr);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Works like the id-set variant with no restriction, but accepts only EntitySpecAttr items
	 * and, with fullMap, adds empty instances for attributes with no stored value.
	 */
	protected Map<Integer, EntityAttr> getAllEntityAttributes(final int entityId, final boolean fullMap) throws Exception {
		var list = getEntitySpecAttrDirectory().list();
		var result = new LinkedHashMap<Integer, EntityAttr>(list.size());
		for (var listItem: list) {
			if (listItem instanceof EntitySpecAttr entitySpecAttr) {
				var entityAttr = getAttribute(entityId, entitySpecAttr);
				if (entityAttr != null) {
					result.put(entityAttr.getEntitySpecAttrId(), entityAttr);
				} else if (fullMap) {
					result.put(entitySpecAttr.getId(), EntityAttr.newInstance(entitySpecAttr.getType(), entityId, entitySpecAttr.getId()));
				}
			}
		}
		return result;
	}

	/**
	 * Maps each requested id to its value's toString, or to "" when the directory has no such spec
	 * attribute or the entity has no value for it, so every id in ids gets an entry. The directory
	 * list is rescanned for each id, so the cost grows with ids times attributes. Example: ids {3,
	 * 9} where only 3 has a value gives {3: its text, 9: ""}.
	 */
	protected Map<Integer, String> getEntityValueForIds(final int entityId, final Set<Integer> ids) throws Exception {
		var result = new HashMap<Integer, String>();
		var list = getEntitySpecAttrDirectory().list();
		for (var id: ids) {
			String value = "";
			for (var listItem: list) {
				// The pattern binding also narrows the item to AbstractSpecAttr; items of other
				// types, or with another id, are passed over.
				if (!(listItem instanceof AbstractSpecAttr entitySpecAttr) || entitySpecAttr.getId() != id) {
					continue;
				}
				var entityAttr = getAttribute(entityId, entitySpecAttr);
				if (entityAttr != null) {
					value = entityAttr.toString();
					break;
				}
			}
			result.put(id, value);
		}
		return result;
	}

	/**
	 * Returns null for an id of zero or below or one the directory doesn't know; otherwise it
	 * returns whatever the typed DAO's lookup gives.
	 */
	protected EntityAttr getEntityAttribute(final int entityId, final int entityAttrId) throws BGException {
		if (entityAttrId <= 0)
			return null;

		var dir = getEntitySpecAttrDirectory();
		var specAttr = (AbstractSpecAttr)dir.get(entityAttrId);
		if (specAttr == null)
			return null;

		return getAttribute(entityId, specAttr);
	}

	protected Optional<EntityAttr> optEntityAttribute(final int entityId, final int entityAttrId) throws BGException {
		return Optional.ofNullable(getEntityAttribute(entityId, entityAttrId));
	}

	/**
	 * The spec-attr id carried by entityAttr picks the typed DAO, and entityId names the owner. An
	 * id unknown to the directory returns false without writing; otherwise the typed DAO's update
	 * decides the result.
	 */
	protected boolean updateEntityAttribute(final int entityId, final EntityAttr entityAttr) throws SQLException, BGException {
		var dir = getEntitySpecAttrDirectory();
		var entitySpecAttr = (AbstractSpecAttr)dir.get(entityAttr.getEntitySpecAttrId());
		if (entitySpecAttr != null) {
			switch (EntitySpecAttrType.optEntitySpecAttrType(entitySpecAttr.getType()).get()) {
				case TEXT:
					return getTextDao().update(entityId, entitySpecAttr, entityAttr);
				case INT:
					return getIntDao().update(entityId, entitySpecAttr, entityAttr);
				case BOOLEAN:
					return getBooleanDao().update(entityId, entitySpecAttr, entityAttr);
				case LIST:
					return getListDao().update(entityId, entitySpecAttr, entityAttr);
				case DATE:
					return getDateDao().update(entityId, entitySpecAttr, entityAttr);
				case HOUSE:
					return getHouseDao().update(entityId, entitySpecAttr, entityAttr);
				case ADDRESS:
					return getAddressDao().update(entityId, entitySpecAttr, entityAttr);
				case EMAIL:
					return getEmailDao().update(entityId, entitySpecAttr, entityAttr);
				case CONTRACT:
					return getContractDao().update(entityId, entitySpecAttr, entityAttr);
				case PHONE:
					return getPhoneDao().update(entityId, entitySpecAttr, entityAttr);
				case MULTILIST:
					return getMultiListDao().update(entityId, entitySpecAttr, entityAttr);
                case SERVICING_PERSON:
                    return getServicingPersonDao().update(entityId, entitySpecAttr, entityAttr);
				default:
					throw new IllegalArgumentException();
			}
		}

		return false;
	}

	/**
	 * Same dispatch as updateEntityAttribute but removes one stored value; false when the spec id
	 * is unknown to the directory.
	 */
	public boolean deleteEntityAttribute(int entityId, int entitySpecAttrId) throws BGException {
		var dir = getEntitySpecAttrDirectory();
		var entitySpecAttr = (AbstractSpecAttr)dir.get(entitySpecAttrId);
		if (entitySpecAttr != null) {
			switch (EntitySpecAttrType.optEntitySpecAttrType(entitySpecAttr.getType()).get()) {
				case TEXT:
					return getTextDao().delete(entityId, entitySpecAttr);
				case INT:
					return getIntDao().delete(entityId, entitySpecAttr);
				case BOOLEAN:
					return getBooleanDao().delete(entityId, entitySpecAttr);
				case LIST:
					return getListDao().delete(entityId, entitySpecAttr);
				case DATE:
					return getDateDao().delete(entityId, entitySpecAttr);
				case HOUSE:
					return getHouseDao().delete(entityId, entitySpecAttr);
				case ADDRESS:
					return getAddressDao().delete(entityId, entitySpecAttr);
				case EMAIL:
					return getEmailDao().delete(entityId, entitySpecAttr);
				case CONTRACT:
					return getContractDao().delete(entityId, entitySpecAttr);
				case PHONE:
					return getPhoneDao().delete(entityId, entitySpecAttr);
				case MULTILIST:
					return getMultiListDao().delete(entityId, entitySpecAttr);
                case SERVICING_PERSON:
                    return getServicingPersonDao().delete(entityId, entitySpecAttr);
				default:
					throw new IllegalArgumentException();
			}
		}

		return false;
	}

	/**
	 * Asks the typed DAO for the attribute's type whether this spec attribute may be deleted,
	 * rethrowing SQL errors as BGException.
	 */
	public boolean checkEntitySpecAttrDelete(final int entitySpecAttrId) throws BGException {
		var dir = getEntitySpecAttrDirectory();
		var entitySpecAttr = (EntitySpecAttr)dir.get(entitySpecAttrId);
		try {
			switch (EntitySpecAttrType.optEntitySpecAttrType(entitySpecAttr.getType()).get()) {
				case TEXT:
					return getTextDao().checkEntitySpecAttrDelete(entitySpecAttrId);
				case INT:
					return getIntDao().checkEntitySpecAttrDelete(entitySpecAttrId);
				case BOOLEAN:
					return getBooleanDao().checkEntitySpecAttrDelete(entitySpecAttrId);
				case LIST:
					return getListDao().checkEntitySpecAttrDelete(entitySpecAttrId);
				case DATE:
					return getDateDao().checkEntitySpecAttrDelete(entitySpecAttrId);
				case HOUSE:
					return getHouseDao().checkEntitySpecAttrDelete(entitySpecAttrId);
				case ADDRESS:
					return getAddressDao().checkEntitySpecAttrDelete(entitySpecAttrId);
				case EMAIL:
					return getEmailDao().checkEntitySpecAttrDelete(entitySpecAttrId);
				case CONTRACT:
					return getContractDao().checkEntitySpecAttrDelete(entitySpecAttrId);
				case PHONE:
					return getPhoneDao().checkEntitySpecAttrDelete(entitySpecAttrId);
				case MULTILIST:
					return getMultiListDao().checkEntitySpecAttrDelete(entitySpecAttrId);
                case SERVICING_PERSON:
                    return getServicingPersonDao().checkEntitySpecAttrDelete(entitySpecAttrId);
				default:
					throw new IllegalArgumentException();
			}
		} catch (SQLException ex) {
			throw new BGException(ex);
		}
	}

	/**
	 * Replaces every attribute of the entity: all stored values are deleted first, so a null or
	 * empty map leaves the entity with none. Only the map's values are used, and each value's
	 * spec-attr id picks the typed DAO that inserts it. If an insert fails partway, only the
	 * values inserted before it remain unless the caller's transaction undoes the work.
	 */
	protected void updateEntityAttributes(final int entityId, Map<Integer, EntityAttr> entityAttributes) throws BGException, SQLException {
		deleteEntityAttributes(entityId);

		if (entityAttributes == null || entityAttributes.size() == 0)
			return;

		var dir = getEntitySpecAttrDirectory();
		for (var entityAttr : entityAttributes.values()) {
			var entitySpecAttr = (EntitySpecAttr)dir.get(entityAttr.getEntitySpecAttrId());
			// A type with no case here falls to the default and raises IllegalArgumentException.
			switch (EntitySpecAttrType.optEntitySpecAttrType(entitySpecAttr.getType()).get()) {
				case TEXT:
					getTextDao().insert(entityId, entityAttr);
					break;
				case INT:
					getIntDao().insert(entityId, entityAttr);
					break;
				case BOOLEAN:
					getBooleanDao().insert(entityId, entityAttr);
					break;
				case LIST:
					getListDao().insert(entityId, entityAttr);
					break;
				case DATE:
					getDateDao().insert(entityId, entityAttr);
					break;
				case HOUSE:
					getHouseDao().insert(entityId, entityAttr);
					break;
				case ADDRESS:
					getAddressDao().insert(entityId, entityAttr);
					break;
				case EMAIL:
					getEmailDao().insert(entityId, entityAttr);
					break;
				case CONTRACT:
					getContractDao().insert(entityId, entityAttr);
					break;
				case PHONE:
					getPhoneDao().insert(entityId, entityAttr);
					break;
				case MULTILIST:
					getMultiListDao().insert(entityId, entityAttr);
					break;
                case SERVICING_PERSON:
                    getServicingPersonDao().insert(entityId, entityAttr);
                    break;
				default:
					throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Deletes the entity's rows from every value table in one MySQL multi-table DELETE ... USING
	 * statement. The main table appears only in USING, so its own row stays.
	 */
	protected void deleteEntityAttributes(final int entityId) throws BGException, SQLException {
		var ps = this.deleteAttributesPS;
		if (ps == null) {
			// The text table opens the target list and the date table closes it, so each optional
			// table can add itself followed by a comma and the list still ends without a trailing
			// comma.
			var query = new StringBuilder(100);
			query.append("DELETE FROM ").append(getTextDao().table).append(", ");
			if (getIntDao() != null) query.append(getIntDao().table).append(", ");
			if (getBooleanDao() != null) query.append(getBooleanDao().table).append(", ");
			if (getListDao() != null) query.append(getListDao().table).append(", ");
			if (getHouseDao() != null) query.append(getHouseDao().table).append(", ");
			if (getAddressDao() != null) query.append(getAddressDao().table).append(", ");
			if (getContractDao() != null) query.append(getContractDao().table).append(", ");
			if (getEmailDao() != null) query.append(getEmailDao().table).append(", ");
			if (getPhoneDao() != null) query.append(getPhoneDao().table).append(", ").append(getPhoneDao().itemTable).append(", ");
			if (getMultiListDao() != null) query.append(getMultiListDao().table).append(", ").append(getMultiListDao().itemTable).append(", ");
			if (getServicingPersonDao() != null) query.append(getServicingPersonDao().table).append(", ");
			query.append(getDateDao().table);

			// Each value table is LEFT JOINed to the main table, so a table holding no rows for
			// the entity doesn't stop rows in the others from being deleted.
			query.append(" USING ").append(tableName);

			// With, say, main table "t", id column "oid" and bean id column "id", these give
			// "t.id" for the WHERE and ".oid=t.id", which is appended after each value table's
			// name to form its ON condition.
			final String tableNameDotBeanId = tableName + "." + support.beanIdName();
			final String dotIdDotTableNameDotBeanId = "." + support.idName() + "=" + tableName + "." + support.beanIdName();

			query.append(" LEFT JOIN ").append(getTextDao().table).append(" ON ").append(getTextDao().table).append(dotIdDotTableNameDotBeanId);
			if (getIntDao() != null) query.append(" LEFT JOIN ").append(getIntDao().table).append(" ON ").append(getIntDao().table).append(dotIdDotTableNameDotBeanId);
			if (getBooleanDao() != null) query.append(" LEFT JOIN ").append(getBooleanDao().table).append(" ON ").append(getBooleanDao().table).append(dotIdDotTableNameDotBeanId);
			if (getListDao() != null) query.append(" LEFT JOIN ").append(getListDao().table).append(" ON ").append(getListDao().table).append(dotIdDotTableNameDotBeanId);
			if (getContractDao() != null) query.append(" LEFT JOIN ").append(getContractDao().table).append(" ON ").append(getContractDao().table).append(dotIdDotTableNameDotBeanId);
			if (getHouseDao() != null) query.append(" LEFT JOIN ").append(getHouseDao().table).append(" ON ").append(getHouseDao().table).append(dotIdDotTableNameDotBeanId);
			if (getAddressDao() != null) query.append(" LEFT JOIN ").append(getAddressDao().table).append(" ON ").append(getAddressDao().table).append(dotIdDotTableNameDotBeanId);
			if (getEmailDao() != null) query.append(" LEFT JOIN ").append(getEmailDao().table).append(" ON ").append(getEmailDao().table).append(dotIdDotTableNameDotBeanId);
			if (getPhoneDao() != null) query.append(" LEFT JOIN ").append(getPhoneDao().table).append(" ON ").append(getPhoneDao().table).append(dotIdDotTableNameDotBeanId)
					.append(" LEFT JOIN ").append(getPhoneDao().itemTable).append(" ON ").append(getPhoneDao().itemTable).append(dotIdDotTableNameDotBeanId);
			if (getMultiListDao() != null) query.append(" LEFT JOIN ").append(getMultiListDao().table).append(" ON ").append(getMultiListDao().table).append(dotIdDotTableNameDotBeanId)
					.append(" LEFT JOIN ").append(getMultiListDao().itemTable).append(" ON ").append(getMultiListDao().itemTable).append(dotIdDotTableNameDotBeanId);
			if (getServicingPersonDao() != null) query.append(" LEFT JOIN ").append(getServicingPersonDao().table).append(" ON ").append(getServicingPersonDao().table).append(dotIdDotTableNameDotBeanId);
			query.append(" LEFT JOIN ").append(getDateDao().table).append(" ON ").append(getDateDao().table).append(dotIdDotTableNameDotBeanId);

			query.append(" WHERE ").append(tableNameDotBeanId).append("=?");
			// Cached in the field, so the table list is fixed at first use; each call binds only
			// the entity id.
			ps = this.deleteAttributesPS = con.prepareStatement(query.toString());
		}

		ps.setInt(1, entityId);
		ps.executeUpdate();
	}

	/**
	 * Sorts filters by type, int first and boolean last. A filter type missing from the chain
	 * makes getWeight throw IllegalArgumentException, which escapes the sort in filterInit.
	 */
	protected static final Comparator<FilterEntityAttr> filterWeightComparator = new Comparator<FilterEntityAttr>() {
		private int getWeight(FilterEntityAttr o) {
			if (o instanceof FilterEntityAttrInt) {
				return 0;
			} else if (o instanceof FilterEntityAttrHouse) {
				return 1;
			} else if (o instanceof FilterEntityAttrContract) {
				return 2;
			} else if (o instanceof FilterEntityAttrList) {
				return 3;
			} else if (o instanceof FilterEntityAttrDate) {
				return 4;
			} else if (o instanceof FilterEntityAttrText) {
				return 5;
			} else if (o instanceof FilterEntityAttrAddress) {
				return 6;
			} else if (o instanceof FilterEntityAttrEmail) {
				return 7;
			} else if (o instanceof FilterEntityAttrBoolean) {
				return 8;
			} else
				throw new IllegalArgumentException();
		}

		@Override
		public int compare(FilterEntityAttr o1, FilterEntityAttr o2) {
			// Weights lie between 0 and 8, so the plain subtraction can't overflow.
			return getWeight(o1) - getWeight(o2);
		}
	};

	/**
	 * Prefixes the select list with DISTINCT and SQL_CALC_FOUND_ROWS so that, when a page is
	 * given, ServerUtils.foundRows can read the full match count right after the query on the same
	 * connection.
	 */
	protected List<E> list(boolean loadAttributes, Page page, String what, String join, List<FilterEntityAttr> entityFilter, String filter, String groupBy, String orderBy, Object... params) throws BGException {
		try {
			// When this setting is on and no select list is given, rows are also sorted by title
			// length first. Example: orderBy "title" becomes "titleLength, title", and a null
			// orderBy becomes "titleLength". A caller-supplied list leaves orderBy unchanged.
			if (Setup.getSetup().getBoolean("contract.search.order.title.length", false)) {
				orderBy = what == null ? "titleLength" + (orderBy != null ? ", " + orderBy : "") : orderBy;
				what = "DISTINCT SQL_CALC_FOUND_ROWS " +
						(what == null ? tableName + ".*, LENGTH(" + tableName + ".title) as titleLength" : what);
			} else {
				what = "DISTINCT SQL_CALC_FOUND_ROWS " +
						(what == null ? tableName + ".*" : what);
			}
			List<E> result = listImpl(loadAttributes, page, what, join, null, entityFilter, filter, groupBy, orderBy, params);
			if (page != null) {
				page.setRecordCount(ServerUtils.foundRows(con));
			}
			return result;
		} catch (SQLException e) {
			processException(e);
			return Collections.emptyList();
		}
	}

	/**
	 * Returns an empty list for null, leaves a single filter as it is, and sorts two or more by
	 * weight. An ArrayList passed in is sorted in place, so the caller's list is reordered; other
	 * list types are copied first. filterJoin and filterToPS must both get the returned list so
	 * placeholders and bound values line up.
	 */
	public List<FilterEntityAttr> filterInit(List<FilterEntityAttr> entityFilter) {
		if (entityFilter == null) {
			entityFilter = Collections.emptyList();
		} else if (entityFilter.size() > 1) {
			if (!(entityFilter instanceof ArrayList)) {
				entityFilter = new ArrayList<>(entityFilter);
			}
			// сортируем фильтры по весу
			Collections.sort(entityFilter, filterWeightComparator);
		}

		return entityFilter;
	}

	/**
	 * Main table named in the filter join conditions; an override changes what the filter joins
	 * attach to, while listImpl's FROM clause keeps using tableName.
	 */
	protected String getEntityTableName() {
		return tableName;
	}

	/**
	 * Builds SELECT what FROM tableName, then join1 and join2, then one INNER JOIN per filter,
	 * then WHERE with the caller's filter placed before the filter conditions, then GROUP BY, a
	 * checked ORDER BY and the page limit.
	 */
	protected List<E> listImpl(boolean loadAttributes, Page page, String what, String join1, String join2, List<FilterEntityAttr> entityFilter, String filter, String groupBy, String orderBy, Object... params) throws BGException {
		var query = new StringBuilder(128);
		try {
			entityFilter = filterInit(entityFilter);
			query.append("SELECT ").append(what).append(" FROM ").append(tableName);

			if (join1 != null)
				query.append('\n').append(join1);
			if (join2 != null)
				query.append('\n').append(join2);

			var where = new StringBuilder(64);

			filterJoin(query, "", where, entityFilter);

			// WHERE is written only when the caller's filter or the filter conditions are
			// non-empty, and AND joins them only when both are present.
			if ((filter != null && filter.length() > 0) || where.length() > 0) {
				query.append("\n WHERE ");
				if (filter != null && filter.length() > 0) {
					query.append(filter);
					if (where.length() > 0) {
						query.append("\n AND");
					}
				}
				query.append(where);
			}

			if (groupBy != null && groupBy.length() > 0)
				query.append("\n GROUP BY ").append(groupBy);

			if (orderBy != null && orderBy.length() > 0) {
				// orderBy goes into the SQL text as it is, so it must match orderByPattern, or a
				// BGException is thrown before any statement is prepared.
				if (!orderByPattern.matcher(orderBy).matches()) {
					throw new BGException("Неправильный запрос");
				}

				query.append("\n ORDER BY ").append(orderBy);
			}
			query.append(sqlLimit(page));

			// Caller params are bound first and filter values after them. This matches the text
			// only because any placeholders in what, the joins and filter come before the filter
			// conditions, and the filter joins themselves hold no placeholders.
			try (var ps = con.prepareStatement(query.toString())) {
				int idx = 0;
				for (int i = 0; i < params.length; i++) {
					setStatementParam(ps, ++idx, params[i]);
				}
				idx = filterToPS(ps, idx, entityFilter);

				var result = new ArrayList<E>();
				try (var rs = ps.executeQuery()) {
					while (rs.next()) {
						// Each row goes through the subclass mapper, which loads attributes only
						// when loadAttributes is true.
						var bean = getFromRS(rs, loadAttributes);
						result.add(bean);
					}
				}
				return result;
			}
		} catch (SQLException ex) {
			// SQL errors are logged and rethrown as BGException, so callers never get a
			// SQLException from here.
			BGLogger.error(ex);
			throw new BGException(ex);
		}
	}

	/**
	 * The one-argument form always loads attributes.
	 */
	@Override
	protected E getFromRS(ResultSet rs) throws SQLException, BGException {
		return getFromRS(rs, true);
	}

	protected abstract E getFromRS(ResultSet rs, boolean loadAttributes) throws SQLException, BGException;

	/**
	 * Appends one aliased INNER JOIN per filter to query, and one parenthesised condition per
	 * filter to where, joined by AND. Aliases are the table name plus a running index from 1, so
	 * two filters on the same value table get separate joins, for example <table>_1 and <table>_2.
	 * wherePrefix is written only before the first condition, and an empty list writes nothing.
	 */
	public void filterJoin(StringBuilder query, String wherePrefix, StringBuilder where, List<FilterEntityAttr> entityFilter) {
		int tableId = 0;
		int whereLength = where.length();
		for (int i = 0, size = entityFilter.size(); i < size; i++) {
			FilterEntityAttr attr = entityFilter.get(i);
			tableId++;

			query.append("\n INNER JOIN ");
			String tableName;
			if (i == 0) {
				where.append(wherePrefix);
			}
			where.append(" (");
			String addressHouseTableName = null;
			String addressStreetTableName = null;

			// Mode 1 is a LIKE match, mode 2 a REGEXP, and any other mode equality; filterToPS
			// adds % around the value only for mode 1.
			if (attr instanceof FilterEntityAttrText) {
				tableName = getTextDao().table + "_" + tableId;
				query.append(getTextDao().table).append(" AS ").append(tableName);

				where.append(tableName).append('.').append(support.defaultValueName());
				switch (((FilterEntityAttrText) attr).getMode()) {
					case 1:
						where.append(" LIKE ?");
						break;
					case 2:
						where.append(" REGEXP ?");
						break;
					default:
						where.append("=?");
						break;
				}
			} else if (attr instanceof FilterEntityAttrInt) {
				tableName = getIntDao().table + "_" + tableId;
				query.append(getIntDao().table).append(" AS ").append(tableName);

				where.append(tableName).append('.').append(support.defaultValueName()).append("=?");
			} else if (attr instanceof FilterEntityAttrBoolean) {
				tableName = getBooleanDao().table + "_" + tableId;
				query.append(getBooleanDao().table).append(" AS ").append(tableName);

				where.append(tableName).append('.').append(support.defaultValueName()).append("=?");
			} else if (attr instanceof FilterEntityAttrMultiList) {
				tableName = getMultiListDao().itemTable + "_" + tableId;
				query.append(getMultiListDao().itemTable).append(" AS ").append(tableName);

				where.append(tableName).append('.').append(support.typeName()).append("=?");
			} else if (attr instanceof FilterEntityAttrList) {
				tableName = getListDao().table + "_" + tableId;
				query.append(getListDao().table).append(" AS ").append(tableName);

				where.append(tableName).append('.').append(support.typeName()).append("=?");
			} else if (attr instanceof FilterEntityAttrDate) {
				tableName = getDateDao().table + "_" + tableId;
				query.append(getDateDao().table).append(" AS ").append(tableName);

				// Equal non-null bounds give one equality and one bound value. Otherwise the
				// surrounding parentheses close around two halves, col>=? OR ? IS NULL and col<=?
				// OR ? IS NULL, each bound twice by filterToPS, so a bound that reaches SQL as
				// NULL switches its half off.
				FilterEntityAttrDate period = (FilterEntityAttrDate) attr;
				if (period.getPeriodFrom() != null && period.getPeriodTo() != null && period.getPeriodFrom().equals(period.getPeriodTo())) {
					where.append(tableName).append('.').append(support.defaultValueName()).append("=?");
				} else {
					where.append(tableName).append('.').append(support.defaultValueName()).append(">=? OR ? IS NULL) AND (");
					where.append(tableName).append('.').append(support.defaultValueName()).append("<=? OR ? IS NULL");
				}
			} else if (attr instanceof FilterEntityAttrHouse) {
				tableName = getHouseDao().table + "_" + tableId;
				query.append(getHouseDao().table).append(" AS ").append(tableName);

				where.append(tableName).append('.').append(support.defaultValueName()).append("=?");
			} else if (attr instanceof FilterEntityAttrAddress) {
				tableName = getAddressDao().table + "_" + tableId;
				addressHouseTableName = "address_house_" + tableId;
				addressStreetTableName = "address_street_" + tableId;
				query.append(getAddressDao().table).append(" AS ").append(tableName);

				where.append(" (? OR ").append(addressStreetTableName).append('.').append("cityid=?)");
				where.append(" AND (? OR ").append(addressHouseTableName).append('.').append("streetid=?)");
				where.append(" AND (? OR ").append(addressHouseTableName).append('.').append("house=?)");
				where.append(" AND (? OR ").append(addressHouseTableName).append('.').append("frac=?)");
				where.append(" AND (? OR ").append(tableName).append('.').append("pod=?)");
				where.append(" AND (? OR ").append(tableName).append('.').append("flat=?)");
				where.append(" AND (? OR ").append(tableName).append('.').append("room=?)");
			} else if (attr instanceof FilterEntityAttrEmail) {
				tableName = getEmailDao().table + "_" + tableId;
				query.append(getEmailDao().table).append(" AS ").append(tableName);

				where.append(tableName).append('.').append("email");
				// Modes 1 and 2 mirror the text filter, but the default mode is also REGEXP: for
				// it filterToPS wraps the value in word-boundary markers so that it matches only
				// as a whole word.
				switch (((FilterEntityAttrEmail) attr).getMode()) {
					case 1:
						where.append(" LIKE ?");
						break;
					case 2:
						where.append(" REGEXP ?");
						break;
					default:
						where.append(" REGEXP ?");
						break;
				}
			} else if (attr instanceof FilterEntityAttrContract) {
				tableName = getContractDao().table + "_" + tableId;
				query.append(getContractDao().table).append(" AS ").append(tableName);

				where.append(tableName).append('.').append(support.typeName()).append("=?");
			} else if (attr instanceof FilterEntityAttrPhone) {
				// Phone filters match against the phone column of the phone item table, with the
				// same three modes as text.
				tableName = getPhoneDao().itemTable + "_" + tableId;
				query.append(getPhoneDao().itemTable).append(" AS ").append(tableName);

				where.append(tableName).append('.').append("phone");
				switch (((FilterEntityAttrPhone) attr).getMode()) {
					case 1:
						where.append(" LIKE ?");
						break;
					case 2:
						where.append(" REGEXP ?");
						break;
					default:
						where.append("=?");
						break;
				}
			} else {
				throw new IllegalArgumentException();
			}

			// Ties the value row to the entity, then restricts it to the given spec-attr ids. List
			// filters compare those ids with the value column and all other filters with the type
			// column. With no ids, the IN part is left off.
			query.append(" ON ").append(tableName).append('.').append(support.idName()).append('=').append(getEntityTableName()).append('.').append(support.beanIdName());
			query.append(" AND ").append(tableName).append('.');
			if (attr instanceof FilterEntityAttrList) {
				query.append(support.defaultValueName());
			} else {
				query.append(support.typeName());
			}
			if (attr.getEntitySpecAttrIds() != null && attr.getEntitySpecAttrIds().size() > 0) {
				query.append(" IN (").append(Utils.toString(attr.getEntitySpecAttrIds())).append(")");
			}

			// Address filters add the house and street lookups after their own ON clause as LEFT
			// JOINs, keyed through the address table's house-id column, so the WHERE pairs above
			// can reach cityid and streetid.
			if (attr instanceof FilterEntityAttrAddress) {
				query.append("\n LEFT JOIN address_house AS ").append(addressHouseTableName);
				query.append(" ON ").append(addressHouseTableName).append(".id=").append(tableName).append('.').append(getAddressDao().addressHouseIdName);
				query.append("\n LEFT JOIN address_street AS ").append(addressStreetTableName);
				query.append(" ON ").append(addressStreetTableName).append(".id=").append(addressHouseTableName).append('.').append("streetid");
			}

			where.append(")\n AND");
		}
		// Each condition ends with ")\n AND". The last five characters, "\n AND", are cut once at
		// the end, leaving the final closing parenthesis. Comparing with the starting length keeps
		// an empty filter list from cutting text the caller had already put in where.
		if (where.length() > whereLength) {
			where.setLength(where.length() - 5);
		}
	}

	/**
	 * Binds filter values from idx + 1 in the order filterJoin wrote their placeholders, and
	 * returns the last index used so more parameters can follow. Example: with idx 2 and the
	 * sorted list [int, date range], the int takes 3, the range takes 4 to 7, and 7 is returned.
	 */
	public int filterToPS(PreparedStatement ps, int idx, List<FilterEntityAttr> entityFilter) throws SQLException {
		for (int i = 0, size = entityFilter.size(); i < size; i++) {
			FilterEntityAttr attr = entityFilter.get(i);

			// Each branch here must bind exactly as many values as the matching branch in
			// filterJoin wrote placeholders, or every later parameter shifts.
			if (attr instanceof FilterEntityAttrText) {
				FilterEntityAttrText attrText = (FilterEntityAttrText) attr;
				switch (attrText.getMode()) {
					case 1:
						ps.setString(++idx, "%" + attrText.getValue() + "%");
						break;
					default:
						ps.setString(++idx, attrText.getValue());
						break;
				}
			} else if (attr instanceof FilterEntityAttrInt) {
				FilterEntityAttrInt attrInt = (FilterEntityAttrInt) attr;
				ps.setInt(++idx, attrInt.getValue());
			} else if (attr instanceof FilterEntityAttrBoolean) {
				FilterEntityAttrBoolean attrBoolean = (FilterEntityAttrBoolean) attr;
				ps.setBoolean(++idx, attrBoolean.getValue());
			} else if (attr instanceof FilterEntityAttrList) {
				FilterEntityAttrList attrList = (FilterEntityAttrList) attr;
				ps.setInt(++idx, attrList.getValue());
			} else if (attr instanceof FilterEntityAttrHouse) {
				FilterEntityAttrHouse attrHouse = (FilterEntityAttrHouse) attr;
				ps.setInt(++idx, attrHouse.getValue());
			} else if (attr instanceof FilterEntityAttrDate) {
				FilterEntityAttrDate attrDate = (FilterEntityAttrDate) attr;
				// In the range case each bound is bound twice, once for its comparison and once
				// for its IS NULL test, in from, from, to, to order.
				if (attrDate.getPeriodFrom() != null && attrDate.getPeriodTo() != null && attrDate.getPeriodFrom().equals(attrDate.getPeriodTo())) {
					ps.setDate(++idx, TimeUtils.convertDateToSqlDate(attrDate.getPeriodFrom()));
				} else {
					Date periodFrom = TimeUtils.convertDateToSqlDate(attrDate.getPeriodFrom());
					Date periodTo = TimeUtils.convertDateToSqlDate(attrDate.getPeriodTo());
					ps.setDate(++idx, periodFrom);
					ps.setDate(++idx, periodFrom);
					ps.setDate(++idx, periodTo);
					ps.setDate(++idx, periodTo);
				}
			} else if (attr instanceof FilterEntityAttrAddress) {
				FilterEntityAttrAddress attrAddress = (FilterEntityAttrAddress) attr;
				// Example: city id 0 binds true and then 0, so (true OR cityid=0) holds for every
				// row; a blank house string does the same for the house pair.
				ps.setBoolean(++idx, attrAddress.getCityId() <= 0);
				ps.setInt(++idx, attrAddress.getCityId());
				ps.setBoolean(++idx, attrAddress.getStreetId() <= 0);
				ps.setInt(++idx, attrAddress.getStreetId());
				ps.setBoolean(++idx, Utils.isBlankString(attrAddress.getHouse()));
				ps.setString(++idx, attrAddress.getHouse());
				ps.setBoolean(++idx, Utils.isBlankString(attrAddress.getFrac()));
				ps.setString(++idx, attrAddress.getFrac());
				ps.setBoolean(++idx, attrAddress.getPod() <= 0);
				ps.setInt(++idx, attrAddress.getPod());
				ps.setBoolean(++idx, Utils.isBlankString(attrAddress.getFlat()));
				ps.setString(++idx, attrAddress.getFlat());
				ps.setBoolean(++idx, Utils.isBlankString(attrAddress.getRoom()));
				ps.setString(++idx, attrAddress.getRoom());
			} else if (attr instanceof FilterEntityAttrEmail) {
				FilterEntityAttrEmail attrEmail = (FilterEntityAttrEmail) attr;
				switch (attrEmail.getMode()) {
					case 1:
						ps.setString(++idx, "%" + attrEmail.getValue() + "%");
						break;
					case 2:
						ps.setString(++idx, attrEmail.getValue());
						break;
					default:
						// [[:<:]] and [[:>:]] are MySQL word-boundary markers, so the default mode
						// matches the value only as a whole word inside the column.
						ps.setString(++idx, "[[:<:]]" + attrEmail.getValue() + "[[:>:]]");
						break;
				}
			} else if (attr instanceof FilterEntityAttrContract) {
				FilterEntityAttrContract attrContract = (FilterEntityAttrContract) attr;
				ps.setInt(++idx, attrContract.getValue());
			} else if (attr instanceof FilterEntityAttrPhone) {
				FilterEntityAttrPhone attrPhone = (FilterEntityAttrPhone) attr;
				switch (attrPhone.getMode()) {
					case 1:
						ps.setString(++idx, "%" + attrPhone.getValue() + "%");
						break;
					default:
						ps.setString(++idx, attrPhone.getValue());
						break;
				}
			}
		}
		return idx;
	}

	/**
	 * Background pool for address-driven updates, shared by every DAO class in the process. When
	 * it rejects a task, the handler blocks the submitting thread until the queue has room, so
	 * notify can stall instead of losing work. If that wait is interrupted, Thread.interrupted()
	 * clears the flag, the error is logged and the task is not queued.
	 */
	private static final Executor executor = WorkerTask.newFixedThreadPool("AddressUpdater", null, null, 1, 30, new RejectedExecutionHandler() {
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			try {
				executor.getQueue().put(r);
			} catch (InterruptedException ex) {
				Thread.interrupted();
				BGLogger.error(ex);
			}
		}
	});

	/**
	 * Locks on the class itself, so only one address update runs at a time across all instances
	 * and subclasses, whatever thread calls it.
	 */
	protected void onAddressItemUpdate(ServerContext context, Class<?> clazz, int id) throws SQLException, BGException {
		synchronized (AbstractEntityAttrDao.class) {
			getAddressDao().onUpdate(context, clazz, id);
		}
	}

	/**
	 * Base for listeners that refresh address attributes after a city, area, street, quarter or
	 * house changes; a subclass only says how to build its DAO for a given context.
	 */
	public static abstract class AddressItemModifiedEventListener implements EventListener<Event> {
		/**
		 * Registers with the EventProcessor on a separate short-lived thread, so the constructor
		 * returns at once and registration may finish later. A BGException there is only logged,
		 * which leaves the listener unregistered.
		 */
		public AddressItemModifiedEventListener() throws BGException {
			new Thread("AddressItemModifiedEventListener-init") {
				@Override
				public void run() {
					try {
						EventProcessor ep = EventProcessor.getInstance();
						ep.addListener(AddressItemModifiedEventListener.this, CityModifiedEvent.class);
						ep.addListener(AddressItemModifiedEventListener.this, AreaModifiedEvent.class);
						ep.addListener(AddressItemModifiedEventListener.this, StreetModifiedEvent.class);
						ep.addListener(AddressItemModifiedEventListener.this, QuarterModifiedEvent.class);
						ep.addListener(AddressItemModifiedEventListener.this, HouseModifiedEvent.class);
					} catch (BGException ex) {
						BGLogger.error(ex);
					}
				}
			}.start();
		}

		/**
		 * Called once for each queued update, on the executor thread, with the context created for
		 * that run.
		 */
		abstract protected AbstractEntityAttrDao<?> newDao(ServerContext context);

		@Override
		public void notify(Event e, EventListenerContext ctx) throws BGException {
			// Maps the event to the changed item's class and takes the event's new item as the Id
			// to update; other events and events with no new item are ignored.
			Class<?> clazz;
			Id id;
			if (e instanceof CityModifiedEvent) {
				clazz = City.class;
				id = (Id) ((CityModifiedEvent) e).getNewItem();
			} else if (e instanceof AreaModifiedEvent) {
				clazz = Area.class;
				id = (Id) ((AreaModifiedEvent) e).getNewItem();
			} else if (e instanceof StreetModifiedEvent) {
				clazz = Street.class;
				id = (Id) ((StreetModifiedEvent) e).getNewItem();
			} else if (e instanceof QuarterModifiedEvent) {
				clazz = Quarter.class;
				id = (Id) ((QuarterModifiedEvent) e).getNewItem();
			} else if (e instanceof HouseModifiedEvent) {
				clazz = House.class;
				id = (Id) ((HouseModifiedEvent) e).getNewItem();
			} else
				return;

			if (id == null)
				return;

			// The work runs off the event thread. Each task gets its own ServerContext, commits
			// only when the update finishes without an exception, and always destroys the context.
			// Failures are logged and not passed back to the event sender.
			executor.execute(
					new Runnable() {
						@Override
						public void run() {
							ServerContext context = new ServerContext(Setup.getSetup(), 0, 0);
							context.init();
							try {
								AbstractEntityAttrDao<?> dao = newDao(context);
								dao.onAddressItemUpdate(context, clazz, id.getId());
								context.commit();
							} catch (Exception ex) {
								BGLogger.error(ex);
							} finally {
								context.destroy();
							}
						}
					});
		}
	}

	/**
	 * Validates only EMAIL and PHONE values, through their static check methods; other types, and
	 * spec ids the directory doesn't know, pass without any check.
	 */
	protected void checkEntityAttribute(EntityAttr entityAttr) throws BGException {
		var dir = getEntitySpecAttrDirectory();
		var entitySpecAttr = (AbstractSpecAttr)dir.get(entityAttr.getEntitySpecAttrId());
		if (entitySpecAttr != null) {
			switch (EntitySpecAttrType.optEntitySpecAttrType(entitySpecAttr.getType()).get()) {
				case EMAIL:
					EntityAttrEmail.check((EntityAttrEmail)entityAttr);
					break;

				case PHONE:
					EntityAttrPhoneDao.check((EntityAttrPhone) entityAttr, false);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Each typed-DAO getter builds its DAO through support on the first call, passing the
	 * connection and this DAO as owner, then returns the cached field on later calls.
	 */
	private EntityAttrTextDao getTextDao() {
		if (textDao == null) {
			textDao = support.newTextDao(con, this);
		}
		return textDao;
	}

	private EntityAttrIntDao getIntDao() {
		if (intDao == null) {
			intDao = support.newIntDao(con, this);
		}
		return intDao;
	}

	private EntityAttrListDao getListDao() {
		if (listDao == null) {
			listDao = support.newListDao(con, this);
		}
		return listDao;
	}

	private EntityAttrDateDao getDateDao() {
		if (dateDao == null) {
			dateDao = support.newDateDao(con, this);
		}
		return dateDao;
	}

	private EntityAttrHouseDao getHouseDao() {
		if (houseDao == null) {
			houseDao = support.newHouseDao(con, this);
		}
		return houseDao;
	}

	private EntityAttrAddressDao getAddressDao() {
		if (addressDao == null) {
			addressDao = support.newAddressDao(con, this);
		}
		return addressDao;
	}

	private EntityAttrMultiListDao getMultiListDao() {
		if (multiListDao == null) {
			multiListDao = support.newMultiListDao(con, this);
		}
		return multiListDao;
	}

	private EntityAttrEmailDao getEmailDao() {
		if (emailDao == null) {
			emailDao = support.newEmailDao(con, this);
		}
		return emailDao;
	}

	private EntityAttrContractDao getContractDao() {
		if (contractDao == null) {
			contractDao = support.newContractDao(con, this);
		}
		return contractDao;
	}

	private EntityAttrBooleanDao getBooleanDao() {
		if (booleanDao == null) {
			booleanDao = support.newBooleanDao(con, this);
		}
		return booleanDao;
	}

	private EntityAttrPhoneDao getPhoneDao() {
		if (phoneDao == null) {
			phoneDao = support.newPhoneDao(con, this);
		}
		return phoneDao;
	}

    /**
     * Follows the same lazy pattern as the other getters, for the servicing-person value type.
     */
    private EntityAttrServicingPersonDao getServicingPersonDao() {
        if (servicingPersonDao == null) {
            servicingPersonDao = support.newServicingPersonDao(con, this);
        }
        return servicingPersonDao;
    }
}
