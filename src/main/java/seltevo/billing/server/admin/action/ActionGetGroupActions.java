package seltevo.billing.server.admin.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSActionUtils;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.common.XMLUtils;

public class ActionGetGroupActions
    extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int gid = getIntParameter("gid", -1);

        // Nothing is output for a missing or non-positive gid.
        if(gid>0)
        {
            List<String> groupActions;
            String query = "SELECT ma_id FROM user_group_access WHERE gr_code=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, gid);

            groupActions = new ArrayList<>();

            ResultSet rs = ps.executeQuery();
            while(rs.next())
                groupActions.add(rs.getString(1));

            rs.close();
            ps.close();

            // The group's granted action ids are passed as strings to build the module and action
            // output.
            getModulesActions(groupActions);
        }
    }

    /**
     * Действия ядра и модулей (деревья actions из BGSActionUtils.fillXml); действие, код которого
     * "модуль_действие" есть в списке прав, помечается selected="1".
     */
    private void getModulesActions(List<String> actions) throws Exception
    {
        BGSActionUtils.fillXml(rootNode, "kernel", "0", "Основной модуль");
        for (BGModule bgModule : ModuleCache.getInstance().getModulesList())
            BGSActionUtils.fillXml(rootNode, bgModule.getName(), String.valueOf(bgModule.getId()), bgModule.getTitle());

        for (Element moduleElement : XMLUtils.selectElements(rootNode, "actions"))
            for (Element action : XMLUtils.selectElements(moduleElement, ".//service|.//action"))
                if (actions.contains(moduleElement.getAttribute("id") + "_" + action.getAttribute("id")))
                    action.setAttribute("selected", "1");
    }
}
