/*
 * Deletes one record from an admin directory chosen by the mode request parameter. Mode 3 covers
 * parameter groups, and a group is deleted only when no contract and no contract pattern uses it.
 * Every other mode is mapped to a table name by getTable from ActionDirectoryBase, and the row
 * with the given id is deleted there.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.PreparedStatement;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;

/**
 * Удаление записи из справочников.
 */
public class ActionDeleteDirectoryItem
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int id = getIntParameter( "id", -1 );
        if( id < 0 )
            throw new BGIllegalArgumentException();

        // A missing mode defaults to -1, which goes to getTable like every other value except 3.
        int mode = getIntParameter( "mode", -1 );

        // группы параметров
        if (mode == 3) {
            // Both count maps are keyed by group id, and each value is the number of contracts or
            // patterns that use that group.
            ContractManager contractManager = new ContractManager(con);
            Map<Integer, Integer> contractMap = contractManager.getContractParameterGroupCountMap();

            ContractPatternDao contractPatternManager = new ContractPatternDao(con);
            Map<Integer, Integer> patternMap = contractPatternManager.getPatternParameterGroupCountMap();

            // The contract check runs first, so a group used in both places reports only its
            // contract count in the message.
            if (contractMap.containsKey(id) && contractMap.get(id) > 0)
                throw new BGMessageException("Удаление не возможно, группа используется в договорах (" + String.valueOf(contractMap.get(id)) + ")");

            if (patternMap.containsKey(id) && patternMap.get(id) > 0)
                throw new BGMessageException("Удаление не возможно, группа используется в шаблонах (" + String.valueOf(patternMap.get(id)) + ")");

            // This is reached only when neither map has a positive count for the id.
            new ContractParameterGroupNameDao(con).delete(id);
        } else {
            String table = getTable( mode );
            // When getTable returns null for a mode, nothing is deleted and the action ends
            // without an error.
            if( table != null )
            {
                // Only the table name from getTable is concatenated into the SQL, and the id is
                // bound as a parameter.
                String query = "DELETE FROM " + table + " WHERE id=?";
                try (PreparedStatement ps = con.prepareStatement(query))
                {
                    ps.setInt(1, id);
                    ps.executeUpdate();
                }
            }
        }
    }
}
