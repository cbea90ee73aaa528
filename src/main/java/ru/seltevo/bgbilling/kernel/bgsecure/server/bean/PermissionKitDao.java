/*
 * Stores permission kits in table permission_kit. Fields that hold lists (contract labels,
 * domains, action ids, action group ids, pids, contract objects) are kept as delimited strings and
 * converted with Utils on read and write. getFromRS builds a full PermissionKit and resolves
 * action groups through BGSActionGroupDao on the same connection. getKitItems and
 * getPermissionKitItems return lighter summaries; the latter also counts how many roles reference
 * each kit by scanning the role table. updateImpl writes every field back through the inherited
 * prepareStatement and executeUpdate.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

public class PermissionKitDao
    extends AbstractIdDao<PermissionKit>
{
    public PermissionKitDao(Connection con)
    {
        super(con, 0, "permission_kit");
    }

    public List<PermissionKit> getList()
        throws SQLException
    {
        // Calls the inherited list with a null filter and a null order, so every kit is loaded
        // fully through getFromRS.
        return list(null, null);
    }

    public List<IdTitle> getKitItems()
        throws SQLException
    {
        List<IdTitle> items = new ArrayList<>();
        // Reads only id and title, sorted by title. No kit is fully mapped here, so action groups
        // are not loaded.
        String query = "SELECT id, title FROM " + tableName + " ORDER BY title";

        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query))
        {
            while (rs.next())
            {
                items.add(new IdTitle(rs.getInt("id"), rs.getString("title")));
            }
        }
        return items;
    }

    public List<PermissionKit> getByIds(List<Integer> ids)
        throws SQLException
    {
        List<PermissionKit> result = new ArrayList<>();
        // Returning early for null or empty input avoids building an "IN ()" clause, which is not
        // valid SQL.
        if (ids == null || ids.isEmpty())
        {
            return result;
        }

        // The Integer ids are joined by Utils.toString directly into the SQL text of the IN list.
        String query = "SELECT * FROM " + tableName + " WHERE id IN (" + Utils.toString(ids) + ")";

        try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery(query))
        {
            while (rs.next())
            {
                result.add(getFromRS(rs));
            }
        }
        return result;
    }

    public List<PermissionKitItem> getPermissionKitItems()
        throws SQLException
    {
        List<PermissionKitItem> items = new ArrayList<>();
        // The action and group counts are the sizes of the lists Utils.toList builds from the
        // stored strings. They are not checked against any other table.
        String queryKit = "SELECT id, title, description, bgs_action_ids, bgs_group_action_ids FROM " + tableName;
        String queryRole = "SELECT permission_kit_ids FROM role";

        try (Statement statement = con.createStatement())
        {
            try (ResultSet rs1 = statement.executeQuery(queryKit))
            {
                while (rs1.next())
                {
                    items.add(PermissionKitItem.builder()
                        .setId(rs1.getInt("id"))
                        .setTitle(rs1.getString("title"))
                        .setActionCount(Utils.toList(rs1.getString("bgs_action_ids")).size())
                        .setActionGroupCount(Utils.toList(rs1.getString("bgs_group_action_ids")).size())
                        .setDescription(rs1.getString("description"))
                        .build()
                    );
                }
            }

            // The same Statement runs the second query only after the try block above has closed
            // the first result set.
            try (ResultSet rs2 = statement.executeQuery(queryRole))
            {
                while (rs2.next())
                {
                    List<Integer> kitIds = Utils.toIntegerList(rs2.getString(1));
                    // For each role row, every kit whose id appears in that role's
                    // permission_kit_ids gains one. For example, roles holding "1,2" and "2" give
                    // kit 1 a count of 1 and kit 2 a count of 2. Since contains is a yes or no
                    // test, a kit id repeated within one role still counts once for that role.
                    items.forEach(a -> a.setRoleCount(a.getRoleCount() + (kitIds.contains(a.getId()) ? 1 : 0)));
                }
            }
        }

        return items;
    }

    @Override
    protected PermissionKit getFromRS(ResultSet rs)
        throws SQLException
    {
        // A new BGSActionGroupDao is created for every row mapped, sharing this DAO's connection.
        BGSActionGroupDao bgsActionGroupDao = new BGSActionGroupDao(con);
        PermissionKit permissionKit = new PermissionKit();

        permissionKit.setId(rs.getInt("id"));
        permissionKit.setTitle(rs.getString("title"));
        permissionKit.setContractLabels(Utils.toIntegerList(rs.getString("contract_labels")));
        permissionKit.setDomenIds(Utils.toIntegerList(rs.getString("domens")));
        permissionKit.setActions(getBGSActions(rs.getString("bgs_action_ids")));
        permissionKit.setActionGroups(bgsActionGroupDao.getByIds(rs.getString("bgs_group_action_ids")));
        permissionKit.setContractObjects(Utils.toList(rs.getString("contract_objects")));
        permissionKit.setDescription(rs.getString("description"));

        // A pid made only of digits gets "C" appended; any other pid is kept as it is. For
        // example, "12" becomes "12C", while "12C" stays unchanged.
        Pattern pattern = Pattern.compile("^\\d+$");
        List<String> pids = Utils.toList(rs.getString("pids"));
        // pids is changed in place with set, so this relies on the list from Utils.toList
        // supporting set.
        for (int index = 0; index < pids.size(); index++)
        {
            if (pattern.matcher(pids.get(index)).matches())
            {
                pids.set(index, pids.get(index).concat("C"));
            }
        }
        permissionKit.setPids(pids);

        return permissionKit;
    }

    /**
     * Each comma-separated item is split on "_" into module id and action id; for example, "3_45"
     * gives mid "3" and actionID "45". Blank input gives an empty list. An item with no "_" makes
     * mas[1] throw ArrayIndexOutOfBoundsException.
     */
    private List<BGSAction> getBGSActions(String actions)
    {
        List<BGSAction> actionList = new ArrayList<BGSAction>();
        if (Utils.isBlankString(actions))
        {
            return actionList;
        }
        for (String action : Utils.toList(actions, ","))
        {
            String[] mas = action.split("_");
            BGSAction bgsAction = new BGSAction();
            bgsAction.mid = mas[0];
            bgsAction.actionID = mas[1].replaceAll(",", "");
            actionList.add(bgsAction);
        }
        return actionList;
	}

    @Override
    protected void updateImpl(PermissionKit permissionKit)
        throws SQLException
    {
        // Eight placeholders in this order. After the eight set calls index is 9, which is passed
        // to executeUpdate.
        String querySet = "title=?, contract_labels=?, domens=?, bgs_action_ids=?, bgs_group_action_ids=?, "
            + "pids=?, contract_objects=?, description=?";

        try (PreparedStatement ps = prepareStatement(permissionKit, querySet))
        {
            int index = 1;
            ps.setString(index++, permissionKit.getTitle());
            ps.setString(index++, Utils.toString(permissionKit.getContractLabels(), ","));
            ps.setString(index++, Utils.toString(permissionKit.getDomenIds(), ","));
            ps.setString(index++, bgsActionsToString(permissionKit.getActions()));

            // A null group list is stored as an empty string. Otherwise the group ids are joined
            // with commas.
            String actionGroups = permissionKit.getActionGroups() == null ? ""
                : Utils.toString(permissionKit.getActionGroups().stream().mapToInt(Id::getId).boxed()
                .collect(Collectors.toList()), ",");
            ps.setString(index++, actionGroups);
            // Pids and contract objects go through Utils.toString without an explicit separator,
            // unlike the other list columns.
            ps.setString(index++, Utils.toString(permissionKit.getPids()));
            ps.setString(index++, Utils.toString(permissionKit.getContractObjects()));
            ps.setString(index++, Utils.maskBlank(permissionKit.getDescription(), ""));

            executeUpdate(permissionKit, index, ps);
        }
    }

    /**
     * Does the reverse of getBGSActions: it joins mid_actionID pairs with commas, putting no comma
     * after the last pair. For example, actions (3, 45) and (4, 7) give "3_45,4_7". A null or
     * empty list gives "".
     */
    private String bgsActionsToString(List<BGSAction> actionList)
    {
        if (Utils.isEmptyCollection(actionList))
        {
            return "";
        }
        StringBuilder actions = new StringBuilder();
        for (int i = 0; i < actionList.size(); i++)
        {
            BGSAction action = actionList.get(i);
            actions.append(action.mid).append("_").append(action.actionID);
            if (i != actionList.size() - 1)
            {
                actions.append(",");
            }
        }
        return actions.toString();
    }
}
