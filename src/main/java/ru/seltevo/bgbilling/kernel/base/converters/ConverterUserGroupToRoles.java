/*
 * Migrates users from the old user-group permission model to roles, once per database.
 * runConverter checks a setup flag and a stored database marker, then calls convert. convert walks
 * every user and either builds a personal role with a personal permission kit, when the user has
 * domains or personal actions and the matching setting allows it, or gives the user a role shared
 * by all users with the same sorted set of groups. It turns each old group into an action group
 * and links the role to the user. Action groups and group-based roles are cached in maps for the
 * whole run, and three helpers read the old group tables directly.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.Group;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSActionGroupDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.PermissionKitDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.RoleDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserPermitionsManager;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class ConverterUserGroupToRoles extends AbstractBGConverter {

    /**
     * Database setup key for the completed-run marker; the other three keys are read from Setup
     * and default to true when missing.
     */
    private static final String CONVERTER_DB_KEY = "roles.converter.run";
    private static final String ENABLE_CONVERTER_KEY = "bgsecure.usergroup.convert";
    private static final String ENABLE_CONVERT_WITH_DOMAIN = "bgsecure.usergroup.convert.user.domain.to.role";
    private static final String ENABLE_CONVERT_WITH_PERSONAL_ACTION = "bgsecure.usergroup.convert.user.action.to.role";

    /**
     * Assigned at the start of runConverter and read by convert, so convert depends on
     * runConverter having set it first.
     */
    private Setup setup;

    @Override
    public void runConverter(Connection connection) {
        setup = Setup.getSetup();

        boolean enableConverter = setup.getBoolean(ENABLE_CONVERTER_KEY, true);
        // The migration runs only while the database setup value is blank or "0". A successful
        // convert below sets it to "1", so a successful run is not repeated.
        boolean needConvert = Utils.maskBlank(ServerUtils.getSetupValue(connection, CONVERTER_DB_KEY), "0").equals("0");

        if (!enableConverter || !needConvert) {
            getLogger().info("Пропуск запуска конвертации групп пользователей в соответствии с новой схемой Ролей (" + ENABLE_CONVERTER_KEY + "=" + enableConverter + "; " + CONVERTER_DB_KEY + "=" + needConvert + " )");
            return;
        }

        try {
            getLogger().info("Запуск конвертации групп пользователей в соответствии с новой схемой Ролей");
            convert(connection);
            // Reached only if convert returned normally. Per-user failures are caught inside
            // convert, so only an error outside the user loop, such as loading groups or users,
            // leaves the marker at 0 and lets the next start retry the whole migration.
            ServerUtils.setSetupValue(connection, CONVERTER_DB_KEY, "1");
        } catch (Exception ex) {
            logError(ex);
        }

        // Logged even when convert threw.
        getLogger().info("Закончили конвертацию групп пользователей");
    }

    private void convert(Connection connection) throws Exception {
        boolean createRoleIfDomainOnUser = setup.getBoolean(ENABLE_CONVERT_WITH_DOMAIN, true);
        boolean createRoleIfPersonalActionOnUser = setup.getBoolean(ENABLE_CONVERT_WITH_PERSONAL_ACTION, true);
        final RoleDao roleDao = new RoleDao(connection);
        final PermissionKitDao permissionKitDao = new PermissionKitDao(connection);
        final BGSActionGroupDao bgsActionGroupDao = new BGSActionGroupDao(connection);
        final UserManager userManager = new UserManager(connection);
        final UserPermitionsManager userPermitionsManager = new UserPermitionsManager(connection);

        // Collectors.toMap throws IllegalStateException on a duplicate id, which would end the run
        // before any user is processed.
        final Map<Integer, Group> groupMap = getGroupList(connection).stream().collect(Collectors.toMap(Group::getId, Function.identity()));
        // Action groups built from old groups, keyed by old group id, so each one is created once
        // and reused by every later user in that group.
        final Map<Integer, BGSActionGroup> bgsActionGroupMap = new HashMap<>();
        // Group-based roles keyed by the joined sorted group ids, so users with the same group set
        // share one role; personal roles are never put here.
        final Map<String, Role> idsKitsWithRoles = new HashMap<>();
        final List<User> allUsers = userManager.list();
        getLogger().info("Всего пользователей для обработки = " + allUsers.size());

        for (User user : allUsers) {
            try {
                getLogger().info("В работе пользователь = " + user.getTitle());

                List<Integer> domainIds = new ArrayList<>();
                int personalAction = 0;
                try (PreparedStatement ps = connection.prepareStatement("select domainIds, personal_action from user where id=?")) {
                    ps.setInt(1, user.getId());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            domainIds.addAll(Utils.toIntegerList(rs.getString("domainIds")));
                            personalAction = rs.getInt("personal_action");
                        }
                    }
                } catch (SQLException ex) {
                    // A failed read is only logged: the user then goes on with no domains and
                    // personalAction 0, so only the group-based path can apply.
                    logError(ex);
                }

                Role role = null;
                // && binds tighter than ||, so either pair is enough; for example, domains [5]
                // with the domain setting off but personal_action 2 with its setting on still
                // gives a personal role.
                if (Utils.notEmptyCollection(domainIds) && createRoleIfDomainOnUser || personalAction > 0 && createRoleIfPersonalActionOnUser) {
                    getLogger().info("Создание персональной роли и персонального набора ограничений");
                    role = new Role();
                    PermissionKit personalKit = new PermissionKit();
                    personalKit.setTitle("Персональный набор для: " + user.getTitle());
                    // The personal kit carries the user's own action list and domains; it is saved
                    // now, and the role that holds it is saved near the end of this user's
                    // processing.
                    personalKit.setActions(userPermitionsManager.getUserActions(user.getId()));
                    personalKit.setDomenIds(domainIds);
                    permissionKitDao.update(personalKit);

                    role.setTitle("Роль для: " + user.getTitle());
                    role.setMenuId(user.getMenuId());
                    role.setPermissionKits(Arrays.asList(personalKit));
                }

                List<Integer> userGroupsIds = getUserGroups(connection, user.getId());
                // A group-based role is only considered when no personal role was made.
                if (role == null) {
                    if (Utils.notEmptyCollection(userGroupsIds)) {
                        String userGroupsStr = Utils.toString(userGroupsIds);

                        role = idsKitsWithRoles.getOrDefault(userGroupsStr, null);
                        if (role == null) {
                            getLogger().debug("Создание новой роли на основе групп действий");
                            role = new Role();
                            // The blank title lets it be replaced below with the joined
                            // action-group titles.
                            role.setTitle("");
                            // Saved at once with a blank title and no kits; the same object is
                            // saved again with its kit and final title once this user is done.
                            roleDao.update(role);
                            idsKitsWithRoles.put(userGroupsStr, role);

                            PermissionKit mainKit = new PermissionKit();
                            mainKit.setTitle("Создан на основании групп действий польз-я: [" + userGroupsStr + "]");
                            permissionKitDao.update(mainKit);

                            role.setPermissionKits(List.of(mainKit));
                        } else {
                            getLogger().debug("Созданная роль для такого же набора групп была найдена");
                        }
                    }
                }

                // These warnings fire only when no role was made at all, which also means the user
                // has no groups; a user with groups but disabled domain or personal-action
                // conversion gets the shared role and no warning.
                if (role == null && Utils.notEmptyCollection(domainIds) && !createRoleIfDomainOnUser) {
                    getLogger().warn("У пользователя с ID= " + user + " есть установленные домены, но не создали роль для пользователя т.к. настройка не включена");

                } else if (role == null && personalAction > 0 && !createRoleIfPersonalActionOnUser) {
                    getLogger().warn("У пользователя с ID=" + user + " есть персональные действия, но не создали роль т.к. настройка не включена");

                } else if (role != null && Utils.isEmptyCollection(role.getPermissionKits().get(0).getActionGroups())) {
                    StringBuilder title = new StringBuilder();
                    PermissionKit mainKit = role.getPermissionKits().get(0);
                    for (Integer userGroup : userGroupsIds) {
                        BGSActionGroup bgsActionGroup = bgsActionGroupMap.get(userGroup);
                        if (bgsActionGroup == null) {
                            getLogger().debug("Создание группы действий на основании пользовательской группы с id=" + userGroup);
                            bgsActionGroup = new BGSActionGroup();
                            // A gid with no bgs_group row gives null here, and the resulting
                            // exception ends only this user's processing through the catch at the
                            // end of the loop.
                            bgsActionGroup.setTitle(groupMap.get(userGroup).getTitle());
                            bgsActionGroup.setActions(getGroupActions(connection, userGroup));
                            bgsActionGroupDao.update(bgsActionGroup);
                            bgsActionGroupMap.put(userGroup, bgsActionGroup);
                        }

                        // The kit is saved after each group is added, and again after this loop once
                        // titles are set.
                        List<BGSActionGroup> groups = mainKit.getActionGroups();
                        if (groups == null) groups = new ArrayList<>();
                        groups.add(bgsActionGroup);
                        mainKit.setActionGroups(groups);
                        permissionKitDao.update(mainKit);

                        title.append(bgsActionGroup.getTitle()).append(",");
                    }

                    // For groups titled Admins and Support the builder holds "Admins,Support," and
                    // the trim gives "Admins,Support"; with no groups it stays empty.
                    String joinedTitle = title.toString();
                    if (joinedTitle.endsWith(",")) {
                        joinedTitle = joinedTitle.substring(0, joinedTitle.length() - 1);
                    }

                    // Only the blank-titled group role takes the joined title. The personal role
                    // and kit titles and the group kit's generated title are already non-blank, so
                    // they keep theirs.
                    if (Utils.isBlankString(role.getTitle())) {
                        role.setTitle(joinedTitle);
                    }
                    if (Utils.isBlankString(mainKit.getTitle())) {
                        mainKit.setTitle(joinedTitle);
                    }
                    permissionKitDao.update(mainKit);
                }

                if (role == null) {
                    getLogger().info("Не удалось создать роль для пользователя с ID=" + user);

                } else {
                    getLogger().info("Сохранение изменений пользователя");
                    // A shared role is saved again for each user that receives it.
                    roleDao.update(role);
                    user.setRoleId(role.getId());
                    userManager.update(user);
                    getLogger().info("Работа с пользователем завершена");
                }
            } catch (Exception ex) {
                // Any failure for one user is logged with its id, and the loop moves on to the
                // next user.
                logError("Ошибка при обработке пользователя UserId=" + user.getId(), ex);
            }
        }
    }

    private List<Integer> getUserGroups(Connection connection, int userId) throws SQLException {
        List<Integer> result = new ArrayList<>();

        // Sorted ascending below so the joined string is a stable cache key.
        String query = "SELECT gid FROM " + "bgs_user_group userGroup WHERE uid=?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setInt(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getInt("gid"));
                }
            }
        }

        Collections.sort(result);
        return result;
    }

    private List<BGSAction> getGroupActions(Connection con, int groupId) throws SQLException {
        List<BGSAction> result = new ArrayList<>();
        String query = "SELECT * FROM " + "bgs_group_action WHERE gid=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, groupId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BGSAction action = new BGSAction();
                    // Only the mid and aid columns are copied into each action.
                    action.mid = rs.getString("mid");
                    action.actionID = rs.getString("aid");
                    result.add(action);
                }
            }
        }
        return result;
    }

    /**
     * Reads every old group with its menu, title, comment, contract-group mask and mode, and the
     * contract and object parameter lists used for access rules.
     */
    private List<Group> getGroupList(Connection con) throws SQLException {
        List<Group> result = new ArrayList<>();
        // Groups are read ordered by title, but convert keys them by id.
        String query = "SELECT * FROM " + "bgs_group ORDER BY title";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Pattern pattern = Pattern.compile("^\\d+$");
                    // For example, a pid of 12 becomes 12C, while 12a stays as it is.
                    List<String> pids = Utils.toList(rs.getString("pids"));
                    // purely numeric parameter ids get the "C" suffix
                    for (int index = 0; index < pids.size(); index++) {
                        if (pattern.matcher(pids.get(index)).matches()) {
                            pids.set(index, pids.get(index).concat("C"));
                        }
                    }

                    Group group = new Group()
                        .setId(rs.getInt("id"))
                        .setMenuId(rs.getInt("menu_id"))
                        .setTitle(rs.getString("title"))
                        .setComment(rs.getString("comment"))
                        .setContractGroups(rs.getLong("cgr"))
                        .setContractGroupsMode(rs.getInt("cgr_mode"))
                        .setRuleAccessContractParameter(pids)
                        .setRuleAccessObjectParameter(Utils.toList(rs.getString("opids")))
                        ;
                    result.add(group);
                }
            }
        }


        return result;
    }


}
