/*
 * A web service endpoint for user administration, exposed through the UserService interface. It
 * covers user records, per-user and per-group menu restrictions, editable user menus,
 * contract-parameter access settings, the right-group tree and the query log. Most methods build a
 * manager or DAO on getConnection() for each call. The menu DAO and the right-rule DAO are built
 * once in init and reused. The two restriction setters compare the requested ids with the stored
 * ones. updateUser commits, reloads UserMap and queues events to be published after the commit.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.service;

import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;
import seltevo.billing.server.contract.bean.ContractUtils;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.BGSQueryLogParam;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.GroupRight;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserRightRule;
import ru.seltevo.bgbilling.kernel.bgsecure.common.event.UserInfoModifiedEvent;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogEntry;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.GroupRightDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserMenuDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserPermitionsManager;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserRightRuleDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService")
public class UserServiceImpl extends AbstractService implements UserService
{
    /**
     * Built once in init and shared by all userMenu* methods; it stays null until init has run.
     */
    private UserMenuDao userMenuDao;
    private UserRightRuleDao userRightRuleDao;

    /**
     * Both DAOs are bound to the connection that getConnection returns at this moment, so the menu
     * and right-rule methods use that connection instead of fetching one per call as the other
     * methods do.
     */
    @PostConstruct
    private void init()
    {
        userMenuDao = new UserMenuDao(getConnection());
        userRightRuleDao = new UserRightRuleDao(getConnection());
    }


    @Override
    public String getCurrentUserEmail() throws Exception
    {
        // Stays null when no user matches. userId here is not a parameter but the field inherited
        // from AbstractService.
        String email = null;

        UserManager userManager = new UserManager(getConnection());
        User user = userManager.get(userId);
        if (user != null)
        {
            email = user.getEmail();
        }

        return email;
    }

    @Override
    public SearchResult<User> findUsers(String field, String value, int status, int groupId, Page page, int roleId) throws Exception
    {
        // The search criteria travel as string attributes on the result, so the numeric filters
        // are turned into text; groupId 0, for example, becomes "0". findSearchResult then fills
        // the page's list.
        SearchResult<User> searchResult = new SearchResult<User>(page);
        searchResult.setAttribute("field", field);
        searchResult.setAttribute("value", value);
        searchResult.setAttribute("status", String.valueOf(status));
        searchResult.setAttribute("groupId", String.valueOf(groupId));
        searchResult.setAttribute("roleId", String.valueOf(roleId));

        UserManager userManager = new UserManager(getConnection());
        userManager.findSearchResult(searchResult);

        // заполняем названия договоров
        ContractUtils contractUtils = new ContractUtils(getConnection());
        // Each row's contract title is looked up separately after the search, so a page of 20
        // users costs 20 title lookups.
        for (User user : searchResult.getList())
        {
            user.setContractTitle(contractUtils.getContractTitle(user.getContractCid(), false, null));
        }

        return searchResult;
    }

    @Override
    public void deleteUser(int userId) throws Exception
    {
        new UserManager(getConnection()).delete(userId);
    }

    @Override
    public User getUser(int userId) throws Exception
    {
        User user = new UserManager(getConnection()).get(userId);
        ContractUtils cu = new ContractUtils(getConnection());
        // The contract title is filled the same way as in findUsers: by the contract cid, with
        // false and null as the other arguments.
        user.setContractTitle(cu.getContractTitle(user.getContractCid(), false, null));
        return user;
    }

    @Override
    public void updateUser(User user, List<Integer> groups) throws Exception
    {
        // Ids from -1 upward are accepted. Login, name and description must all be non-null, or
        // BGIllegalArgumentException is thrown.
        if (user.getId() >= -1 && user.getLogin() != null && user.getName() != null && user.getDescription() != null)
        {
            UserManager userManager = new UserManager(getConnection());
            // A true result from checkLogin, for this login and id, means the login is taken. The
            // call then stops with a message naming the login, before anything is written.
            if (userManager.checkLogin(user.getLogin(), user.getId()))
            {
                throw new BGMessageException("Пользователь \"" + user.getLogin() + "\" - уже существует!");
            }
            userManager.update(user);
            // The commit comes before UserMap.initUserMap, so the reloaded map reads the updated
            // row. Both events are queued to fire only after the transaction commits.
            getConnection().commit();

            UserMap.initUserMap(getConnection());
            context.publishAfterCommit(new ModulesChangedEvent(context.getUserId(), true));

            context.publishAfterCommit(new UserInfoModifiedEvent());

        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }

    @Override
    public List<User> listUsers() throws Exception
    {
        return new UserManager(getConnection()).list();
    }

    @Override
    public UserInfo userInfoGet(int userId) throws Exception
    {
        // Served from the context's cached directory of UserInfo (second argument 0), not from
        // UserManager.
        return context.getDirectory(UserInfo.class, 0).get(userId);
    }

    @Override
    public List<UserInfo> userInfoList() throws Exception
    {
        return context.getDirectory(UserInfo.class, 0).list();
    }

    @Override
    public List<BGSAction> loadUserActions(int userId) throws Exception
    {
        return new UserPermitionsManager(getConnection()).getUserActions(userId);
    }

    @Override
    public String userMenuRestriction(int userId) throws Exception
    {
        // -1 is accepted as a user id, as in updateUser; anything lower is rejected. The group
        // variant below requires 0 or more.
        if (userId < -1)
        {
            throw new BGMessageException("Не задан параметр userId");
        }
        MenuRestrictManager menuRestrictManager = new MenuRestrictManager(getConnection());
        return menuRestriction(menuRestrictManager.menuBarList(),
                menuRestrictManager.getUserMenuRestrictions(userId));
    }

    @Override
    public String groupMenuRestriction(int groupId) throws Exception
    {
        if (groupId < 0)
        {
            throw new BGMessageException("Не задан параметр groupId");
        }
        MenuRestrictManager menuRestrictManager = new MenuRestrictManager(getConnection());
        return menuRestriction(menuRestrictManager.menuBarList(),
                menuRestrictManager.getGroupMenuRestrictions(groupId));
    }

    /**
     * Builds {"menu":[{"id","title","hidden"}...]} from the menu bar list, taking element 0 of
     * each array as the id and element 1 as the title. An id missing from the restrictions map
     * gets hidden=false. For example, ["file","File"] with {"file":true} yields hidden true, while
     * an entry absent from the map yields false.
     */
    private String menuRestriction(List<String[]> menuBarList, Map<String, Boolean> restrictions)
    {
        JSONArray data = new JSONArray();
        for (String[] menuItem : menuBarList)
        {
            String id = menuItem[0];

            JSONObject jsonItem = new JSONObject();
            jsonItem.put("id", id);
            jsonItem.put("title", menuItem[1]);
            jsonItem.put("hidden", restrictions.getOrDefault(id, false));
            data.put(jsonItem);
        }
        JSONObject jsonData = new JSONObject();
        jsonData.put("menu", data);
        return jsonData.toString();
    }

    @Override
    public void userMenuRestrictionSet(int userId, List<String> menuIds) throws Exception
    {
        if (userId < -1)
        {
            throw new BGMessageException("Не задан параметр userId");
        }
        if (menuIds == null)
        {
            throw new BGMessageException("Не задан параметр (menuIds==null)");
        }
        MenuRestrictManager menuRestrictManager = new MenuRestrictManager(getConnection());
        // menuIds is the full wanted set. Ids already stored are removed from currentIds and left
        // untouched, new ids are added with true, and whatever remains in currentIds afterwards is
        // deleted. For example, stored {a,b} and requested [b,c] adds c, keeps b and deletes a.
        // This relies on the returned map being mutable.
        Map<String, Boolean> currentIds = menuRestrictManager.getUserMenuRestrictions(userId);
        for (String menuId : menuIds)
        {
            if (currentIds.containsKey(menuId))
            {
                currentIds.remove(menuId);
            }
            else
            {
                // Added ids are not put into currentIds, so a new id listed twice in menuIds
                // reaches addUserMenuRestriction twice.
                menuRestrictManager.addUserMenuRestriction(userId, menuId, true);
            }
        }
        for (String menuId : currentIds.keySet())
        {
            menuRestrictManager.deleteUserMenuRestriction(userId, menuId);
        }
    }

    @Override
    public void groupMenuRestrictionSet(int groupId, List<String> menuIds) throws Exception
    {
        // Same diff as userMenuRestrictionSet, with both preconditions checked in one test.
        if (groupId < 0 || menuIds == null)
        {
            throw new BGMessageException("Не задан параметр groupId или menuIds==null");
        }
        MenuRestrictManager menuRestrictManager = new MenuRestrictManager(getConnection());
        Map<String, Boolean> currentIds = menuRestrictManager.getGroupMenuRestrictions(groupId);
        for (String menuId : menuIds)
        {
            if (currentIds.containsKey(menuId))
            {
                currentIds.remove(menuId);
            }
            else
            {
                menuRestrictManager.addGroupMenuRestriction(groupId, menuId, true);
            }
        }
        for (String menuId : currentIds.keySet())
        {
            menuRestrictManager.deleteGroupMenuRestriction(groupId, menuId);
        }
    }

    @Override
    public List<MenuItem> userMenuList(boolean addDefault) throws Exception
    {
        List<MenuItem> list = new ArrayList<MenuItem>();
        if (addDefault)
        {
            // The pseudo-item with id -1 goes first, ahead of the stored menus, and setRoleCount
            // is applied to it along with them.
            list.add(new MenuItem(-1, "По умолчанию"));
        }
        list.addAll(userMenuDao.list());
        userMenuDao.setRoleCount(list);
        return list;
    }

    @Override
    public MenuItem userMenuUpdate(MenuItem menuItem) throws Exception
    {
        // Whether the menu is new must be decided before update, which may give the item its id.
        // getId() is read again after update to seed the data.
        boolean newMenu = menuItem.getId() < 1;

        userMenuDao.update(menuItem);
        if (newMenu)
        {
            try
            {
                userMenuDataUpdate(menuItem.getId(), Files.readString(Paths.get("data", Setup.getSetup().get("file.menu", "menu.xml"))));
            }
            catch (IOException e)
            {
                throw new BGException(e);
            }
        }
        return menuItem;
    }

    @Override
    public void userMenuDelete(int userMenuId) throws Exception
    {
        userMenuDao.delete(userMenuId);
    }

    @Override
    public String userMenuDataGet(int userMenuId) throws Exception
    {
        return userMenuDao.getData(userMenuId);
    }

    @Override
    public void userMenuDataUpdate(int userMenuId, String data) throws Exception
    {
        userMenuDao.updateData(userMenuId, data);
    }

    @Override
    public String userMenuDataDefault() throws Exception
    {
        // Reads the same file that userMenuUpdate uses to seed new menus.
        return Files.readString(Paths.get("data", Setup.getSetup().get("file.menu", "menu.xml")));
    }

    @Override
    public JSONObject contractParameters(int parameterTypeId) throws Exception
    {
        // The response holds the parameter rows plus four default read/write rules for groups and
        // users. Each rule is taken from setup and is an empty string when unset.
        JSONObject json = new JSONObject();

        JSONArray parameters = new JSONArray();
        json.put("contractParameters", parameters);

        json.put("groupDefaultRead", getSetup().get("contract.parameter.rule.read.group", ""));
        json.put("userDefaultRead", getSetup().get("contract.parameter.rule.read.user", ""));
        json.put("groupDefaultWrite", getSetup().get("contract.parameter.rule.write.group", ""));
        json.put("userDefaultWrite", getSetup().get("contract.parameter.rule.write.user", ""));

        ContractParameterPrefDao dao = new ContractParameterPrefDao(getConnection());
        // The type id passed in selects which kind of parameter prefs is listed, through
        // ContractParameterPrefType.getType.
        for (ContractParameterPref parameterPref : dao.getContractParameterPrefList(ContractParameterPrefType.getType(parameterTypeId)))
        {
            String pt_text;
            // Maps the numeric type ids 1 to 11 to display labels; any other id is shown as "???".
            switch (parameterPref.getType().getId())
            {
                case 1:
                    pt_text = "Текст";
                    break;

                case 2:
                    pt_text = "Адрес";
                    break;

                case 3:
                    pt_text = "E-mail";
                    break;

                case 4:
                    pt_text = "Обслуживание договора";
                    break;

                case 5:
                    pt_text = "Флаг";
                    break;

                case 6:
                    pt_text = "Дата";
                    break;

                case 7:
                    pt_text = "Список";
                    break;

                case 8:
                    pt_text = "Договор";
                    break;

                case 9:
                    pt_text = "Телефон";
                    break;

                case 10:
                    pt_text = "Разделитель";
                    break;

                case 11:
                    pt_text = "Мультисписок";
                    break;

                default:
                    pt_text = "???";
            }

            // The id is sent as a string, while the flags stay booleans.
            JSONObject row = new JSONObject()
                .put("id", String.valueOf(parameterPref.getId()))
                .put("type", pt_text)
                .put("title", parameterPref.getTitle())
                .put("read", parameterPref.isRead())
                .put("write", parameterPref.isWrite())
                .put("history", parameterPref.isHistory())
                .put("alwaysVisible", parameterPref.isAlwaysVisible());

            parameters.put(row);
        }

        return json;
    }

    @Override
    public GroupRight groupRightTree() throws Exception
    {
        Connection con = getConnection();
        // try-with-resources closes only the GroupRightDao; ModuleManager and the connection are
        // left open.
        try(GroupRightDao groupRightDao = new GroupRightDao(con))
        {
            ModuleManager moduleManager = new ModuleManager(con);
            Map<Integer, BGModule> modulesMap = moduleManager.getModulesMap();
            GroupRight rootGroupRight = new GroupRight();
            rootGroupRight.setTitle("Группы прав");

            List<GroupRight> list = groupRightDao.list();
            for(GroupRight groupRight : list)
            {
                // A right group whose module id is not in the modules map keeps its module field
                // as it was.
                BGModule bgModule = modulesMap.get(groupRight.getModuleId());
                if(bgModule != null)
                {
                    groupRight.setModule(bgModule.getName());
                }
            }

            // TreeUtils.tree arranges the flat list under the synthetic root titled "Группы прав",
            // and that root is what is returned.
            return TreeUtils.tree(list, rootGroupRight);
        }
    }

    @Override
    public List<UserRightRule> getUserRightRules(int rightGroupId) throws Exception
    {
        return userRightRuleDao.getUserRightRules(rightGroupId);
    }

    @Override
    public UserRightRule updateUserRightRule(UserRightRule userRightRule) throws Exception
    {
        // Returns the same instance that was passed in, after the DAO update.
        userRightRuleDao.update(userRightRule);
        return userRightRule;
    }

    @Override
    public SearchResult<BGSQueryLogEntry> bgsQueryLog(BGSQueryLogParam bgsQueryLogParam, Period period, Page page) throws Exception
    {
       // The result carries both the period and the page; getLogTable applies the filter
       // parameters and fills it.
       SearchResult<BGSQueryLogEntry> searchResult = new SearchResult<>(period, page);

        BGSQueryLogDao bgsQueryLogDao = new BGSQueryLogDao(getConnection());
        bgsQueryLogDao.getLogTable(bgsQueryLogParam, searchResult);
        return searchResult;
    }
}
