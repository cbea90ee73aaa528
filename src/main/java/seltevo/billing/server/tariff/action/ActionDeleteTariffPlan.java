/*
 * Deletes the tariff plan tpid in a fixed order: refuse if any contract references it, find its
 * tree_id, delete that tree through TariffTreeBuilder, delete the plan row and finally remove the
 * plan from the shared plan directory. Each refusal or error throws before the later steps run.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.common.Utils;

//удаление тарифного плана
public class ActionDeleteTariffPlan
    extends ActionBase
{
    @Override
    public void doAction()
            throws Exception
    {
        int tpid = getIntParameter("tpid", -1);
        // A negative tpid returns silently with nothing changed; 0 goes through the checks.
        if (tpid < 0)
            return;
        int contractCount = 0;
        String query = "SELECT count(*) as c FROM contract_tariff WHERE tpid=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, tpid);
            try (ResultSet rs = ps.executeQuery())
            {
                // count(*) returns a single row, so the loop just keeps that count.
                while(rs.next())
                    contractCount = rs.getInt(1);
            }
        }
        if (contractCount > 0)
        {
            throw new BGMessageException("Тарифный план не " +
                    "может быть удален, так как есть договора ссылающиеся на" +
                    " него. Удалите сначала их.");
        }
        // Stays 0 when no plan row exists, so an unknown tpid ends at the "tree not found" message
        // below.
        int treeId = 0;
        query = "SELECT tree_id FROM tariff_plan WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, tpid);
            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                    treeId = rs.getInt(1);
            }
        }
        if (treeId <= 0)
            throw new BGMessageException("Не найдено дерево тарифа!");
        
        // The tree is deleted before the plan row; a non-blank error text aborts before the row is
        // touched.
        String error = new TariffTreeBuilder(con).deleteTree(treeId);
        if (Utils.notBlankString(error))
            throw new BGException(error);

        query = "DELETE FROM tariff_plan WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, tpid);
            ps.executeUpdate();
        }
        // убрать план из общего кеша справочника планов (с оповещением об удалении)
        context.getDirectory(TariffPlan.class, 0).delete(tpid);
    }
}
