/*
 * Decides whether a user's role allows a module action, a contract or a contract parameter, and
 * keeps in-memory caches for those checks: users by id, each user's role, contract labels, and the
 * permission kits collected per role. The singleton constructor loads the caches and registers
 * event listeners that reload users and roles or drop cached kits when modules, roles, kits,
 * contracts or domains change. Both public checkActionAllow entry points reduce their input to a
 * parameter id and an optional second id, then call the private checkActionAllow. That method
 * resolves the role, its kits and any agent or contract restriction, then tests the action. A
 * denial is a BGIllegalAccessException, which the map-based overload turns into a message string,
 * with null meaning allowed.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalAccessException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.bgsecure.server.UserActionRecorderCache;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.RoleDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserRecordLogDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.common.event.PermissionKitUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.common.event.RoleUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.kernel.directories.domain.common.event.DomainModifiedEvent;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntimeMap;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Контролер доступа роли к действиям в системе.
 */
public class PermissionOfRoles
	extends AbstractPermissionChecker
{
	/**
	 * When this setting is true, both checkActionAllow entry points and the two contract-parameter
	 * checks allow everything without looking at roles.
	 */
	private static final String PERMISSION_DISABLE_KEY = "bgsecure.checker.disable";

	/**
	 * ContractService operations whose parameter id comes from the EntityAttr in the "parameter"
	 * entry instead of the "pid" entry.
	 */
	private static final List<String> PARAMETER_UPDATE_OPERATIONS = Arrays.asList(
		"contractParameterUpdate",
		"contractParameterTextUpdate",
		"contractParameterDateUpdate",
		"contractParameterBooleanUpdate",
		"contractParameterPhoneUpdate",
		"contractParameterListUpdate",
		"contractParameterIntUpdate",
		"contractParameterAddressUpdate",
		"contractParameterEmailUpdate",
		"contractParameterContractUpdate",
		"contractParameterMultiListUpdate"
	);

	/**
	 * Static, but it is set only in the private constructor, so it holds the value read when the
	 * singleton was created.
	 */
	private static boolean permissionCheckerDisabled = false;

	/**
	 * reloadUserRoles clears this map and then refills it, so a lookup made during a reload can
	 * briefly find no user.
	 */
	private static final Map<Integer, User> usersById = new ConcurrentHashMap<>();

	/**
	 * reloadUserRoles replaces this map as a whole. Users whose role id matches no loaded role map
	 * to null, so getRoleByUserId returns empty for them.
	 */
	private static Map<Integer, Role> userWithRole = new ConcurrentHashMap<>();

	/**
	 * Наборы ограничений ролей.
	 */
	private final Map<Integer, List<PermissionKit>> permissionKitsOfRole = new ConcurrentHashMap<>();

	/** Метки договоров. */
	private static final Map<Integer, List<Integer>> contractLabels = new HashMap<>();

	/**
	 * Created eagerly, so loading this class already reads the database and registers the
	 * listeners.
	 */
	private static final PermissionOfRoles instance = new PermissionOfRoles();

	public static PermissionOfRoles getInstance()
	{
		return instance;
	}

	private PermissionOfRoles()
	{
		super(Setup.getSetup());
		permissionCheckerDisabled = setup.getBoolean(PERMISSION_DISABLE_KEY, false);

		if (permissionCheckerDisabled)
		{
			getLogger().warn("Проверка прав для пользователей ОТКЛЮЧЕНА!");
		}

		addCheckerAsListener();

		// Load failures are only logged. With an empty role map, every non-admin action check is
		// rejected because no role is found.
		reloadUserRoles();
		loadContractLabels();
	}

	/**
	 * Подписываемся на события, влияющие на проверку прав.
	 */
	@SuppressWarnings("rawtypes")
	private void addCheckerAsListener()
	{
		// One try covers every registration, so an exception stops the remaining registrations and
		// is only logged.
		try
		{
			EventProcessor eventProcessor = EventProcessor.getInstance();

			eventProcessor.addListener(
				(e, ctx) -> reloadUserRoles(),
				ModulesChangedEvent.class
			);

			eventProcessor.addListener(
				(e, ctx) ->
				{
					// Reload first so user-to-role links are current. A positive role id drops
					// only that role's cached kits; any other id clears the whole kit cache.
					reloadUserRoles();

					int roleId = e.getRoleId();

					if (roleId > 0)
					{
						permissionKitsOfRole.remove(roleId);
					}
					else
					{
						permissionKitsOfRole.clear();
					}
				}, RoleUpdateEvent.class
			);

			eventProcessor.addListener(
				(e, ctx) ->
				{
					// Only positive ids refresh that contract's label ids. Other ids are ignored,
					// and database errors are logged.
					int contractId = e.getContractId();

					if (contractId > 0)
					{
						try (Connection con = Setup.getSetup().getDBConnectionFromPool())
						{
							contractLabels.put(contractId, new ContractLabelManager(con).getContractLabelIds(contractId));
						}
						catch (Exception ex)
						{
							logError(ex);
						}
					}
				}, ContractModifiedEvent.class
			);

			eventProcessor.addListener(
				(e, ctx) ->
				{
					reloadUserRoles();

					// Same pattern as role updates: drop the listed roles' kits, or clear the
					// whole cache when the event names no roles.
					if (Utils.notEmptyCollection(e.getRolesWithKit()))
					{
						e.getRolesWithKit().forEach(permissionKitsOfRole::remove);
					}
					else
					{
						permissionKitsOfRole.clear();
					}
				}, PermissionKitUpdateEvent.class
			);

			// Builds DomainRuntimeMap from a connection set that is closed right after this block.
			// Domain changes then trigger a role reload.
			try (ConnectionSet connectionSet = ConnectionSet.newInstance(setup, true))
			{
				// initialize DomainRuntimeMap
				DomainRuntimeMap.getInstance(connectionSet);
			}
			eventProcessor.addListener((e, ctx) -> reloadUserRoles(), DomainModifiedEvent.class);
		}
		catch (Exception ex)
		{
			logError(ex);
		}
	}

	/**
	 * Перезагружаем данные по ролям пользователей.
	 */
	public synchronized void reloadUserRoles()
	{
		// Synchronized so that concurrent event-driven reloads do not interleave the clear and
		// refill of usersById. The role map is built separately and swapped in at the end.
		getLogger().info("Reload user roles");
		try (Connection connection = Setup.getSetup().getDBConnectionFromPool())
		{
			RoleDao roleDao = new RoleDao(connection);
			UserManager userManager = new UserManager(connection);

			Map<Integer, Role> userRoleMap = new HashMap<>();
			List<User> users = userManager.list();
			getLogger().info("All users count = " + users.size());

			usersById.clear();
			users.forEach(user -> usersById.put(user.getId(), user));

			List<Role> roles = roleDao.list(null, null);
			getLogger().info("All roles loaded = " + roles.size());

			// toMap throws on duplicate role ids. The exception is caught and logged, which leaves
			// the old role map in place while usersById has already been refilled.
			Map<Integer, Role> roleMap = roles.stream().collect(
				Collectors.toMap(Id::getId, Function.identity())
			);

			for (var user : users)
			{
				userRoleMap.put(user.getId(), roleMap.get(user.getRoleId()));
			}

			userWithRole = userRoleMap;
		}
		catch (Exception ex)
		{
			logError(ex);
		}
	}

	private void loadContractLabels()
	{
		try (Connection con = setup.getDBConnectionFromPool())
		{
			// Replaces all labels with those returned by getContractListWithLabels. Errors are
			// logged and leave the map empty.
			contractLabels.clear();
			contractLabels.putAll(new ContractLabelManager(con).getContractListWithLabels());
		}
		catch (Exception ex)
		{
			logError(ex);
		}
	}

	public String checkActionAllow(HttpServletRequest req, String moduleId, ModuleAction moduleAction, int userId, int cid)
	{
		Map<String, String> requestMap = getRequestMap(req);
		return checkActionAllow(requestMap, moduleId, moduleAction, userId, cid);
	}

	public String checkActionAllow(Map<String, String> requestMap, String moduleId, ModuleAction moduleAction, int userId, int contractId)
	{
		// A return of null means allowed. A non-null string is the denial message.
		if (isAdmin(userId) || permissionCheckerDisabled)
		{
			return null;
		}

		if (moduleAction == null)
		{
			// An action missing from the dictionary is stored as an unregistered request and then
			// allowed.
			String action = requestMap.get("action");

			getLogger().debug(
				"Action " + action + " not found in dictionary for module " + moduleId
			);

			try (Connection con = Setup.getSetup().getDBConnectionFromPool())
			{
				new UserRecordLogDao(con).update(
					UnregRequestRecord.builder()
						.setLastTime(LocalDateTime.now())
						.setAction(action)
						.setModuleId(moduleId)
						.setContractId(contractId)
						.setUserId(userId)
						.build()
				);
			}
			catch (Exception ex)
			{
				logError(ex);
			}

			return null;
		}

		try
		{
			String action = requestMap.get("action");
			// A missing or unparseable "pid" or "param" becomes -1.
			int pid = Utils.parseInt(requestMap.get("pid"), -1);
			int opid = Utils.parseInt(requestMap.get("param"), -1);

			// The request's "action" value is passed in the service position and the operation is
			// null.
			checkActionAllow(userId, moduleId, moduleAction, action, null, contractId, pid, opid);
		}
		catch (BGIllegalAccessException ex)
		{
			return ex.getMessage();
		}

		return null;
	}

	public void checkActionAllow(int userId, String moduleId, ModuleAction moduleAction, String service, String operation, final int contractId, Map<String, Object> params)
		throws BGIllegalAccessException
	{
		if (isAdmin(userId) || permissionCheckerDisabled)
		{
			return;
		}

		if (moduleAction == null)
		{
			if (getLogger().isDebugEnabled())
			{
				getLogger().debug(
					"Action {}:{} not found in dictionary for module {}",
					new Object[] { service, operation, moduleId }
				);
			}

			try (Connection con = Setup.getSetup().getDBConnectionFromPool())
			{
				new UserRecordLogDao(con).update(
					UnregRequestRecord.builder()
						.setLastTime(LocalDateTime.now())
						.setModuleId(moduleId)
						.setService(service)
						.setOperation(operation)
						.setContractId(contractId)
						.setUserId(userId)
						.build()
				);
			}
			catch (Exception ex)
			{
				logError(ex);
			}

			return;
		}

		// pid stays 0 unless it is found. For the listed ContractService updates it is the
		// EntityAttr's spec attribute id; otherwise it is taken from "pid" only when that value is
		// an Integer. The second id is always 0 here.
		int pid = 0;
		if (params != null)
		{
			if ("ContractService".equals(service) && PARAMETER_UPDATE_OPERATIONS.contains(operation))
			{
				var parameter = (EntityAttr) params.get("parameter");
				if (parameter != null)
				{
					pid = parameter.getEntitySpecAttrId();
				}
			}
			else
			{
				var pidObj = params.get("pid");
				if (pidObj instanceof Integer)
				{
					pid = (int) pidObj;
				}
			}
		}

		checkActionAllow(userId, moduleId, moduleAction, service, operation, contractId, pid, 0);
	}

	private void checkActionAllow(int userId, String moduleId, final ModuleAction moduleAction, String service, String operation, final int contractId, final int pid, int opid)
		throws BGIllegalAccessException
	{

		// Throws instead of returning so that both public callers handle denial the same way.
		Optional<Role> roleOpt = getRoleByUserId(userId);
		if (roleOpt.isEmpty())
		{
			throw new BGIllegalAccessException("Не найдена установленная Роль для пользователя ID=" + userId);
		}

		Role role = roleOpt.get();

		// Cached kits are used when present; otherwise they are collected from the role and its
		// children. An empty result is never cached, so a role without kits is recomputed and
		// rejected on every call.
		List<PermissionKit> permissionKits = permissionKitsOfRole.get(role.getId());
		if (Utils.isEmptyCollection(permissionKits))
		{
			permissionKits = getPermissionKitsOfRole(role);
		}

		if (Utils.isEmptyCollection(permissionKits))
		{
			throw new BGIllegalAccessException("Не определён набор ограничений для роли ID=" + role.getId());
		}

		permissionKitsOfRole.put(role.getId(), permissionKits);

		// Contract rules apply only to positive contract ids. Agents are checked first, then the
		// kit list is replaced by the kits that allow this contract, and an empty list means
		// denial.
		if (contractId > 0)
		{
			if (userIsAgent(usersById.get(userId)) && isContractDisallowForAgent(contractId, userId))
			{
				throw new BGIllegalAccessException("Запрещено работать с этим договором!");
			}

			permissionKits = CheckPermissionKitToAllowContract.checkAllowContract(permissionKits, contractId);
			if (Utils.isEmptyCollection(permissionKits))
			{
				throw new BGIllegalAccessException("Для данного пользователя запрещено действие над этим договором!");
			}
		}

		if (checkAllow(permissionKits, moduleId, moduleAction, service, operation, pid, opid, userId))
		{
			return;
		}

		// The message shows the modulePluginMap entry for moduleId and the action title.
		throw new BGIllegalAccessException(
			"[UserID #" + userId + "] Действие \"" + modulePluginMap.get(moduleId) + ": "
				+ moduleAction.title + "\" запрещено!"
		);
	}

	private boolean isContractDisallowForAgent(int contractId, int userId)
	{
		// Starts as disallowed, and only a matching row allows the contract. A user that is not an
		// agent returns false at once. An SQL error is logged and the result stays disallowed.
		boolean isDisallow = true;

		User user = usersById.get(userId);
		if (user == null || user.getContractPid() <= 0 || user.getContractCid() <= 0)
		{
			return false;
		}

		// The contract needs a row in contract_parameter_type_8 whose pid is the user's
		// contractPid and whose val is the user's contractCid.
		final String query = "SELECT cid FROM contract_parameter_type_8 WHERE cid=? AND pid=? AND val=?";

		try (Connection connection = Setup.getSetup().getDBConnectionFromPool();
			PreparedStatement ps = connection.prepareStatement(query))
		{
			ps.setInt(1, contractId);
			ps.setInt(2, user.getContractPid());
			ps.setInt(3, user.getContractCid());

			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					isDisallow = false;
				}
			}
		}
		catch (SQLException ex)
		{
			logError(ex);
		}

		return isDisallow;
	}

	public static boolean userIsAgent(User user)
	{
		// An agent is a user with both contractCid and contractPid positive.
		return user != null && user.getContractCid() > 0 && user.getContractPid() > 0;
	}

	/**
	 * Вытаскиваем все наборы ограничений, даже из дочерних ролей, если таковые имеются.
	 */
	private List<PermissionKit> getPermissionKitsOfRole(Role role)
	{
		// Depth-first, with the role's own kits first and duplicates kept. Example: role A has
		// [k1], its child B has [k2], and B's child C has [k3], giving [k1, k2, k3]. A null role
		// gives an empty list.
		List<PermissionKit> permissionKits = new ArrayList<>();

		if (role == null)
		{
			return permissionKits;
		}

		if (Utils.notEmptyCollection(role.getPermissionKits()))
		{
			permissionKits.addAll(role.getPermissionKits());
		}

		if (Utils.notEmptyCollection(role.getChildren()))
		{
			for (Role childRole : role.getChildren())
			{
				permissionKits.addAll(getPermissionKitsOfRole(childRole));
			}
		}

		return permissionKits;
	}

	private boolean checkAllow(List<PermissionKit> permissionKits, String moduleId, ModuleAction moduleAction, String service, String operation, int pid, int opid, int userId)
	{
		boolean isAllow = false;

		// The action is passed to the recorder before the kits are evaluated, so both allowed and
		// denied attempts reach it.
		UserActionRecorderCache.getInstance().recIfEnable(
			userId,
			moduleId,
			service,
			operation,
			moduleAction.title,
			moduleAction.getId()
		);

		// The first kit that passes both checks allows the action. An empty list returns false.
		for (PermissionKit kit : permissionKits)
		{
			boolean checkContractAllow = CheckPermissionKitToAllowContract.check(pid, opid, userId);
			boolean checkAllowAction = CheckPermissionKitToAllowAction.check(kit, moduleId, moduleAction);
			isAllow = checkAllowAction && checkContractAllow;

			if (isAllow)
			{
				break;
			}
		}

		return isAllow;
	}

	/**
	 * Разрешено ли читать данный объект.
	 *
	 * @param objectId Объект.
	 * @param userId Пользователь.
	 *
	 * @return Разрешено ли читать данный объект.
	 */
	public static boolean checkReadObjectParameter(int objectId, int userId)
	{
		// Per kit, rule 0 falls back to the setting (default 1), 1 allows, 2 denies, and any other
		// value keeps the previous result. The loop stops at the first allowing kit. Example:
		// rules [2, 0] with the default give false, then true. A role with no kits, or no role,
		// allows.
		boolean parameterAllowed = true;

		Optional<Role> role = getRoleByUserId(userId);
		if (role.isEmpty())
		{
			return true;
		}

		for (PermissionKit kit : role.get().getPermissionKits())
		{
			int read = getReadRule(kit.getContractObjects(), objectId);

			if (read == 0)
			{
				read = Setup.getSetup().getInt("object.parameter.rule.read.user", 1);
			}

			if (read == 1)
			{
				parameterAllowed = true;
			}
			else if (read == 2)
			{
				parameterAllowed = false;
			}
			if (parameterAllowed)
			{
				break;
			}
		}

		return parameterAllowed;
	}

	/**
	 * Разрешено ли писать в данный объект.
	 *
	 * @param objectId Объект.
	 * @param userId Пользователь.
	 *
	 * @return Разрешено ли писать в данный объект.
	 */
	public static boolean checkWriteObjectParameter(int objectId, int userId)
	{
		// Same rule resolution as checkReadObjectParameter, applied to the write rule of each
		// kit's contract objects. No role, or a role without kits, allows.
		boolean parameterAllowed = true;

		Optional<Role> role = getRoleByUserId(userId);
		if (role.isEmpty())
		{
			return true;
		}

		for (PermissionKit kit : role.get().getPermissionKits())
		{
			int write = getWriteRule(kit.getContractObjects(), objectId);

			if (write == 0)
			{
				write = Setup.getSetup().getInt("object.parameter.rule.read.user", 1);
			}

			if (write == 1)
			{
				parameterAllowed = true;
			}
			else if (write == 2)
			{
				parameterAllowed = false;
			}

			if (parameterAllowed)
			{
				break;
			}
		}

		return parameterAllowed;
	}

	/**
	 * Роль разрешает читать параметр договора?
	 *
	 * @param pid     Идентификатор параметра договора.
	 * @param userId Идентификатор пользователя.
	 *
	 * @return true - если разрешено читать, false - если запрещено.
	 */
	public static boolean checkReadContractParameter(int pid, int userId)
	{
		if (isAdmin(userId) || permissionCheckerDisabled)
		{
			return true;
		}

		Optional<Role> role = getRoleByUserId(userId);
		if (role.isEmpty())
		{
			return true;
		}

		// Starts as allowed, so a role without kits can read. Example: kit rules [2, 2] give
		// false, while [2, 1] stops at true.
		boolean parameterAllowed = true;

		for (PermissionKit kit : role.get().getPermissionKits())
		{
			int read = getReadRule(kit.getPids(), pid);

			if (read == 0)
			{
				read = Setup.getSetup().getInt("contract.parameter.rule.read.user", 1);
			}

			if (read == 1)
			{
				parameterAllowed = true;
			}
			else if (read == 2)
			{
				parameterAllowed = false;
			}
			if (parameterAllowed)
			{
				break;
			}
		}

		return parameterAllowed;
	}

	/**
	 * Роль разрешает писать в параметр договора?
	 *
	 * @param parameterId - Идентификатор параметра договора.
	 * @param userId - Идентификатор пользователя.
	 *
	 * @return true - если разрешено писать в параметр, false - если запрещено.
	 */
	public static boolean checkWriteContractParameter(int parameterId, int userId)
	{
		if (isAdmin(userId) || permissionCheckerDisabled)
		{
			return true;
		}

		Optional<Role> role = getRoleByUserId(userId);
		if (role.isEmpty())
		{
			// Unlike reading, a user without a role cannot write.
			return false;
		}

		// Starts as denied, and only a rule of 1 (directly, or through the fallback setting,
		// default 1) allows. Example: rules [2, 0] with the default give true on the second kit,
		// and [2, 3] stay false.
		boolean parameterAllowed = false;

		for (PermissionKit kit : role.get().getPermissionKits())
		{
			int write = getWriteRule(kit.getPids(), parameterId);

			if (write == 0)
			{
				write = Setup.getSetup().getInt("contract.parameter.rule.write.user", 1);
			}

			if (write == 1)
			{
				parameterAllowed = true;
			}

			if (parameterAllowed)
			{
				break;
			}
		}

		return parameterAllowed;
	}

	public Map<Integer, List<Integer>> getContractLabelsMap()
	{
		// Returns the live static map that the listeners update.
		return contractLabels;
	}

	public static Optional<Role> getRoleByUser(User user)
	{
		if (user == null)
		{
			return Optional.empty();
		}

		return getRoleByUserId(user.getId());
	}

	public static Optional<Role> getRoleByUserId(int userId)
	{
		// Empty both for unknown users and for users whose role was not found during the last
		// reload.
		return Optional.ofNullable(userWithRole.get(userId));
	}

	public static Optional<User> getUserById(int userId)
	{
		return Optional.ofNullable(usersById.get(userId));
	}

	public static boolean isPermissionCheckerDisabled()
	{
		return permissionCheckerDisabled;
	}

	public static Set<Integer> getDomainsByUser(User user) throws BGException
	{
		// Union of domain ids over the role's own kits only, without child roles' kits. Throws
		// when the user has no role.
		return getPermissionKitsByUser(user)
			.stream()
			.map(PermissionKit::getDomenIds)
			.flatMap(Collection::stream)
			.collect(Collectors.toSet());
	}

	public static List<PermissionKit> getPermissionKitsByUser(User user) throws BGException
	{
		var role = getRoleByUser(user);
		if (role.isEmpty())
		{
			throw new BGException("Не найдена роль для пользователя");
		}

		return role.get().getPermissionKits();
	}

	public static Set<Integer> getDomainsByUserId(int userId) throws BGException
	{
		// Throws when the id is not in the cached users, before the role is looked up.
		Optional<User> user = getUserById(userId);
		if (user.isEmpty())
		{
			throw new BGException("Не найден пользователь для ID = " + userId);
		}

		return getDomainsByUser(user.get());
	}
}
