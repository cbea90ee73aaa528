/*
 * Implements the role-and-permission web service: it reads and edits roles, action groups,
 * permission kits and action expressions through DAOs, and manages the logs of unregistered
 * requests and of user action recordings. The five DAO fields are built once in init over one
 * shared connection set to auto-commit, so every DAO-backed method relies on init having run
 * first. Most changes are followed by a RoleUpdateEvent or PermissionKitUpdateEvent sent through
 * EventProcessor. The recording methods keep the database in step with the in-progress map of
 * UserActionRecorderCache, which holds at most one record per user id.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.ActionExpressionData;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.server.UserActionRecorderCache;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.ActionExpressionDataDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSActionGroupDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSActionUtils;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.PermissionKitDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.RequestRecordLogDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.RoleDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserRecordLogDao;
import ru.seltevo.bgbilling.kernel.container.security.server.FindAction;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.event.PermissionKitUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.common.event.RoleUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService")
public class RoleServiceImpl
	extends AbstractService
	implements RoleService
{
	
	/**
	 * Для работы с ролями.
	 */
	private RoleDao roleDao;
	
	/**
	 * Для работы с группами действий.
	 */
	private BGSActionGroupDao actionGroupDao;
	
	private PermissionKitDao permissionKitDao;
	
	private RequestRecordLogDao requestRecordLogDao;
	
	private ActionExpressionDataDao actionExpressionDataDao;

    /**
     * Runs once after construction; a failure to switch on auto-commit is only logged, and the
     * DAOs are still built over the same connection.
     */
    @PostConstruct
    public void init()
    {
		final Connection connection = getConnection();
		try 
		{
			connection.setAutoCommit(true);
		}
		catch (SQLException e) 
		{
			logError(e);
		}
		
        roleDao = new RoleDao(connection);
        permissionKitDao = new PermissionKitDao(connection);
        actionGroupDao = new BGSActionGroupDao(connection);
        requestRecordLogDao = new RequestRecordLogDao(connection);
        actionExpressionDataDao = new ActionExpressionDataDao(connection);
    }
    
	@Override
	public List<Role> getRoles()
		throws Exception
	{
        return roleDao.list(null, null);
	}
	
	@Override
    public List<RoleItem> getRoleItems(boolean initChilds, boolean sortByTitle)
	    	throws Exception
    {
		List<RoleItem> roleItems = roleDao.roleItemList(initChilds);
		if(sortByTitle)
		{
			// Sorts the DAO's list in place, by title with String's natural, case-sensitive order.
			Collections.sort(roleItems, Comparator.comparing(IdTitle::getTitle, String::compareTo));
		}
		return roleItems;
    }
	
	@Override
	public Role getByRoleId(int roleId)
		throws Exception
	{
		return roleDao.get(roleId);
	}

	@Override
    public void updateRole(Role role)
    		throws Exception
    {
		roleDao.update(role);
		
		// userId here is the inherited id of the calling user, not an id taken from the role.
		EventProcessor.getInstance().request(new RoleUpdateEvent(role.getId(), userId));
    }
	
	@Override
    public void deleteRole(Role role)
    		throws Exception
    {
		if (role == null)
			return;
		
		deleteRoleById(role.getId());
    }
	
	@Override
	public void deleteRoleById(int roleId)
			throws Exception
	{
		// Role use is checked against the in-memory UserMap, not the database, and only users
		// whose role id equals roleId are collected.
		List<String> users = new ArrayList<>();
		UserMap.getMap().values().forEach(user ->
		{
			if (user.getRoleId() == roleId)
				users.add(user.getTitle());
		});
		
		// The role is deleted and the event sent only when no user holds it; otherwise nothing is
		// changed.
		if (users.isEmpty())
		{
			roleDao.delete(roleId);
			EventProcessor.getInstance().request(new RoleUpdateEvent(roleId, userId));
		}
		else
		{
			// The message names at most two users and then counts the rest; for users a, b, c, d
			// it becomes "Роль используется у пользователей: a; b; ( еще +2".
			String errorMessage = "Роль используется у пользователей: ";
			errorMessage += users.size() > 0 ? users.get(0) : "";
			errorMessage += users.size() > 1 ? "; " + users.get(1) : "";
			errorMessage += users.size() > 2 ? "; ( еще +" + (users.size() - 2) : "";
			throw new BGMessageException(errorMessage);
		}
	}
	
	@Override
	public List<BGSActionGroup> getBGSActionGroups() 
			throws Exception 
	{
		return actionGroupDao.getList();
	}

	@Override
	public void updateBGSActionGroup(BGSActionGroup group) 
			throws Exception 
	{
		actionGroupDao.update(group);
		
		EventProcessor.getInstance().request(new RoleUpdateEvent(-1, userId));
	}

	@Override
	public void deleteBGSActionGroup(BGSActionGroup group) 
			throws Exception 
	{
		actionGroupDao.delete(group.getId());
		
		// As on update, the event carries -1 instead of a single role id.
		EventProcessor.getInstance().request(new RoleUpdateEvent(-1, userId));
	}
	
	@Override
	public List<IdTitle> getKitItems()
			throws Exception
	{
		return permissionKitDao.getKitItems();
	}
	
	@Override
	public List<PermissionKitItem> getPermissionKitItems() 
			throws Exception 
	{
		return permissionKitDao.getPermissionKitItems();
	}

	@Override
	public PermissionKit getByKitId(int kitId)
		throws Exception
	{
		return permissionKitDao.get(kitId);
	}

	@Override
    public int updatePermissionKit(PermissionKit kit)
    		throws Exception
    {
		permissionKitDao.update(kit);
		// The role ids are found by scanning all roles after the kit is saved, so the event lists
		// every role that holds the kit.
		EventProcessor.getInstance().request(new PermissionKitUpdateEvent(kit.getId(), getRolesIdsContainsKit(kit.getId()), userId, PermissionKitUpdateEvent.EventType.UPDATE));
		return kit.getId();
    }

	@Override
    public void deletePermissionKit(int permissionKitId)
    		throws Exception
    {
		// Roles are collected before anything changes, so the DELETE event still lists the roles
		// that held the kit.
		List<Role> rolesWithkit = getRolesContainsKit(permissionKitId);
		for (Role role : rolesWithkit)
		{
			// getPermissionKits is non-null here because getRolesContainsKit skips roles without a
			// kit list; each updateRole call also sends its own RoleUpdateEvent.
			role.getPermissionKits().removeIf((kit) -> kit.getId() == permissionKitId);
			updateRole(role);
		}
    	// The kit row is deleted only after every role that held it has been saved without it.
    	permissionKitDao.delete(permissionKitId);
    	EventProcessor.getInstance().request(new PermissionKitUpdateEvent(permissionKitId, rolesWithkit.stream().mapToInt(Id::getId).boxed().collect(Collectors.toList()), userId, PermissionKitUpdateEvent.EventType.DELETE));
	}
	
	@Override
	public int checkRoleContainsKit(int permissionKitId)
			throws Exception
	{
		// Returns the number of roles holding the kit, not their ids; zero means no role uses it.
		return getRolesContainsKit(permissionKitId).size();
	}
	
	private List<Integer> getRolesIdsContainsKit(int permissionKitId)
			throws Exception
	{
		return getRolesContainsKit(permissionKitId).stream().mapToInt(Id::getId).boxed().collect(Collectors.toList());
	}
	
	/**
	 * Loads all roles on each call and keeps those whose kit list has an entry with this id; roles
	 * with a null kit list never match.
	 */
	private List<Role> getRolesContainsKit(int permissionKitId)
		throws Exception
	{
		return getRoles().stream()
				.filter(role -> role.getPermissionKits() != null && role.getPermissionKits().stream().filter(kit -> kit.getId() == permissionKitId).collect(Collectors.toList()).size() > 0)
				.collect(Collectors.toList());
	}
	
	
	@Override
	public SearchResult<UnregRequestRecord> searchUnregRequestRecordList(Page page) 
			throws Exception 
	{
		// Keys follow the record's module id: a module with id 5 is stored under "5", a plugin
		// with id 3 under "p3".
		Map<String,String> componentMap = new HashMap<>();

		ModuleService moduleService = context.getService(ModuleService.class, 0);
		moduleService.moduleList().forEach(module -> componentMap.put(String.valueOf(module.getId()), module.getName()));
		moduleService.installedPluginList().forEach(bgInstalledPlugin -> componentMap.put("p" + bgInstalledPlugin.getId(), bgInstalledPlugin.getGuiTitle()));

		SearchResult<UnregRequestRecord> searchResult = new SearchResult<>(page);
		// A new UserRecordLogDao is created on each call rather than one of the DAOs built in
		// init.
		new UserRecordLogDao(getConnection()).searchUnregRequestRecordList(searchResult);
		searchResult.getList().forEach(unregRequestRecord ->
		{
			// Module id "0" is named "kernel"; an id missing from the map is shown as "?".
			if ("0".equals(unregRequestRecord.getModuleId()))
				unregRequestRecord.setModuleName("kernel");
			else
				unregRequestRecord.setModuleName(componentMap.getOrDefault(unregRequestRecord.getModuleId(), "?"));
		});
		return searchResult;
	}

	@Override
	public void clearUnregRequestRecordList(List<String> recordIds) 
			throws Exception 
	{
		UserRecordLogDao userRecordLogDao = new UserRecordLogDao(getConnection());
		// A null or empty list clears all records; otherwise ids are split by prefix.
		if (recordIds != null && !recordIds.isEmpty())
		{
			// For ["action_7", "service_2", "x"], "action_7" goes to the action list, "service_2"
			// to the service list, and "x", having neither prefix, is ignored.
			userRecordLogDao.clearUnregRequestActionRecord(recordIds.stream().filter(id -> id.startsWith("action_")).toList());
			userRecordLogDao.clearUnregRequestServiceRecord(recordIds.stream().filter(id -> id.startsWith("service_")).toList());
		}
		else
		{
			userRecordLogDao.clearUnregRequestRecordList();
		}
	}

	@Override
	public void recheckUnregRequestRecordList() 
			throws Exception 
	{
		UserRecordLogDao userRecordLogDao = new UserRecordLogDao(getConnection());
		SearchResult<UnregRequestRecord> sr = new SearchResult<>();
		// The SearchResult here is built without a page.
		userRecordLogDao.searchUnregRequestRecordList(sr);
		sr.getList().forEach(unregRequestRecord -> 
		{
			ModuleAction moduleAction = null;
			try 
			{
				// Searches with the record's module id as the only component; a record whose
				// service and operation now resolve to an action is removed from the log.
				moduleAction = FindAction.find(new String[] {unregRequestRecord.getModuleId()}, unregRequestRecord.getService(), unregRequestRecord.getOperation(), null);
				if (moduleAction != null)
					userRecordLogDao.deleteUnregRequestRecord(unregRequestRecord);
			} 
			catch (Exception e) 
			{
				// A failure on one record is logged and the loop goes on with the next one.
				logError(e);
			}
		});
	}
	
	@Override
	public SearchResult<RequestRecordLog> searchRequestRecordLogList() 
			throws Exception 
	{
		SearchResult<RequestRecordLog> searchResult = new SearchResult<>();
		requestRecordLogDao.searchRequestRecordLogList(searchResult);
		
		// Merges stored logs with the in-memory recordings so the result shows live action lists.
		for (RequestRecordLog rrl : searchResult.getList())
		{
			RequestRecordLog rrlCurrent = UserActionRecorderCache.getInstance().getInProgress().get(rrl.getUserId());
			if (rrlCurrent == null)
			{
				// unfinished recording missing from the cache is put back under its owner
				if (rrl.getEndRecordingTime() == null)
					UserActionRecorderCache.getInstance().getInProgress().put(rrl.getUserId(), rrl);
			}
			else
			{
				// When the user's in-progress recording is this same record, its cached action
				// list replaces the stored one.
				if (rrlCurrent.getId() == rrl.getId())
					rrl.setActions(rrlCurrent.getActions());
			}
		}
		return searchResult;
	}

	@Override
	public void deleteRequestRecordLog(RequestRecordLog log) 
			throws Exception 
	{
		// The recording in progress for the user is removed only when it is this same record,
		// together with deleting the stored log.
		RequestRecordLog rrlCurrent = UserActionRecorderCache.getInstance().getInProgress().get(log.getUserId());
		if (rrlCurrent != null && rrlCurrent.getId() == log.getId())
			UserActionRecorderCache.getInstance().getInProgress().remove(log.getUserId());
		requestRecordLogDao.delete(log.getId());
	}
	
	@Override
	public void startRecordingActions(int userId, String title) 
			throws Exception 
	{
		// Here userId is the parameter, the user whose actions are recorded, and it hides the
		// inherited id of the caller.
		RequestRecordLog userActionsRecording = UserActionRecorderCache.getInstance().getInProgress().get(userId);
		// Only one recording per user may be in progress.
		if (userActionsRecording != null)
			throw new BGMessageException("Для пользователя ID=" + userId + " уже ведётся запись действий!");
		
		userActionsRecording = new RequestRecordLog();
		userActionsRecording.setTitle(title);
		userActionsRecording.setStartRecordingTime(new Date());
		userActionsRecording.setUserId(userId);
		// The record is stored before it is cached, so if the save throws, the cache is left
		// unchanged.
		requestRecordLogDao.update(userActionsRecording);
		
		UserActionRecorderCache.getInstance().getInProgress().put(userId, userActionsRecording);
	}
	
	@Override
	public RequestRecordLog stopRecordingActions(int user)
			throws Exception
	{
		UserActionRecorderCache uarc = UserActionRecorderCache.getInstance();
		RequestRecordLog userActionsRecording = uarc.getInProgress().get(user);
		// Stopping fails with a message when the user has no recording in progress.
		if (userActionsRecording == null)
			throw new BGMessageException("Для пользователя ID=" + user + " не ведётся запись действий");
		
		// The record returned by the cache is the one saved and returned to the caller.
		RequestRecordLog stoppedRecord = uarc.stopRecording(user);
		requestRecordLogDao.update(stoppedRecord);

		return stoppedRecord;
	}
	
	@Override
	public void updateRequestLog(RequestRecordLog requestRecordLog)
			throws Exception
	{
		RequestRecordLog fromCache = UserActionRecorderCache.getInstance().getInProgress().get(requestRecordLog.getUserId());
		// If the user is recording now into this same record, the cached entry takes the new
		// action list, so later actions are added to it.
		if (fromCache != null && fromCache.getId() == requestRecordLog.getId())
			fromCache.setActions(requestRecordLog.getActions());
		
		// The record is saved whether or not it matched the cached recording.
		requestRecordLogDao.update(requestRecordLog);
	}
	
	@Override
	public List<ActionExpressionData> actionExpressionDataList(String componentId, List<Integer> actionsIds)
			throws Exception
	{
		return actionExpressionDataDao.list(componentId, actionsIds);
	}

	@Override
	public ActionExpressionData actionExpressionDataGet(int id)
			throws Exception
	{
		return actionExpressionDataDao.get(id);
	}

	@Override
	public void actionExpressionDataUpdate(ActionExpressionData actionExpressionData)
			throws Exception
	{
		actionExpressionDataDao.update(actionExpressionData);
		// This event uses the two-argument constructor with kit id 0, so it carries no role ids
		// and no user id.
		EventProcessor.getInstance().request(new PermissionKitUpdateEvent(0, PermissionKitUpdateEvent.EventType.UPDATE));
	}

	@Override
	public void actionExpressionDataDelete(int id)
			throws Exception
	{
		actionExpressionDataDao.delete(id);
		// Deleting sends the same kind of event as updating, with kit id 0, differing only in its
		// DELETE type.
		EventProcessor.getInstance().request(new PermissionKitUpdateEvent(0, PermissionKitUpdateEvent.EventType.DELETE));
	}

	@Override
	public ActionData actionDataRoot(String componentName)
			throws Exception
	{
		// Delegates to the static BGSActionUtils lookup for the named component and uses no DAO.
		return BGSActionUtils.getActionDataRoot(componentName);
	}
}
