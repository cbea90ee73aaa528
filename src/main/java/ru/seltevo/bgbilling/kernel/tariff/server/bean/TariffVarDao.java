/*
 * Reads and writes tariff variables in the tariff_vars table through the ORM helpers of its base
 * class. Saving branches on whether the variable already has an id. An edit of a variable with no
 * parent pushes its new title to every row whose top_id is that variable. An insert copies the
 * variable into each tariff plan reached through module_tariff_tree below its plan, then recurses
 * into the plans below those. Deleting by id removes a head row together with every row that
 * points to it through top_id.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.common.Utils;

/**
 * Database Access object for TariffVar
 *
 */
public class TariffVarDao
    extends AbstractIdDao<TariffVar>
{
    /**
     * @param con database connection
     */
    public TariffVarDao( Connection con )
    {
		super(con, 0, "tariff_vars");
    }

	public List<TariffVar> list() throws SQLException
	{
	    // No filter and no page; all rows come back ordered by id.
	    return listImpl(null, null, "id");
	}

	public List<TariffVar> list( TariffVarType tariffVarType, List<Integer> tariffIds) throws SQLException
	{
	    // The id list is spliced straight into the SQL text; an empty list is answered without a query.
	    if (tariffIds.isEmpty()){
	    	return new ArrayList<>();
	    }
	    // Only the variable type is bound as a parameter; the id list becomes part of the WHERE
	    // text.
	    String where = "tariff_id IN (" + Utils.toString(tariffIds) + ")";
	    if (tariffVarType != null){
	    	// The type is matched by its code, not by the enum object.
	    	return list( where + " AND `type`=?", "id", tariffVarType.getCode());
	    }else{
	    	return list( where, "id");
	    }
	}

	@Override
	public void update( TariffVar tariffVar ) throws SQLException
	{
		updateTariffVar( tariffVar );
	}

    public int updateTariffVar( TariffVar tariffVar ) throws SQLException
    {
        // Decided before saving, because the insert path then reads the id of the saved variable
        // to link the copies to it.
        boolean update = tariffVar.getId() > 0;

        ormUpdateImpl(tariffVar);

        if( update)
        {
            // при редактировании головной переменной обновляем наименование во всех
            // вложенных по иерархии переменных
            updateChildTariffVarTitle( tariffVar );
        }
        else
        {
            // при вставке переменной, вносим ее значение в переменные всех тарифов
            // одноименной группы
            copyTariffVar( tariffVar );
        }

        // For a new variable this is the id after saving, which copyTariffVar has already used as
        // the copies' upId.
        return tariffVar.getId();
    }



    /**
     * Изменение наименований переменных вложенных в головную по иерархии
     * @param tariffVar
     * @throws SQLException
     */
    private void updateChildTariffVarTitle( TariffVar tariffVar) throws SQLException
    {
        // Only a head variable (upId 0) spreads its title; editing a nested variable changes its
        // own row alone.
        if( tariffVar.getUpId() == 0)
        {
            String queryUpdate = "UPDATE `tariff_vars` SET `title`=? WHERE `top_id`=?";

            try (PreparedStatement psUpdate = con.prepareStatement( queryUpdate))
            {
                psUpdate.setString( 1, tariffVar.getTitle());
                psUpdate.setInt( 2, tariffVar.getId());

                psUpdate.executeUpdate();
            }
        }
    }

    /**
     * Копирование переменных в подчиненные тарифы заданного тарифа.
     * @param tariffVar
     * @throws SQLException
     */
    private void copyTariffVar( TariffVar tariffVar ) throws SQLException
    {
        List<TariffVar> tariffVars = new ArrayList<>();

        // A module variable is copied only along tree links for its own module.
        boolean moduleTariffVar = tariffVar.getModuleId()>0;

        // Without a module filter, one plan can be reached through several module_tariff_tree
        // rows, so DISTINCT keeps one row per plan. The LEFT JOINs still return a row when the
        // plan has no child tree, with tp2.id null.
        String querySelect = "SELECT "+(moduleTariffVar ? "tp2.id" : "DISTINCT(tp2.id)")+" AS tariff_plan_id FROM tariff_plan tp LEFT JOIN module_tariff_tree mtt ON tp.tree_id=mtt.parent_tree LEFT JOIN tariff_plan tp2 ON tp2.tree_id=mtt.tree_id WHERE tp.id=?" + (moduleTariffVar ? " AND mtt.mid=?" : "");

        try (PreparedStatement psSelect = con.prepareStatement( querySelect))
        {
            psSelect.setInt( 1, tariffVar.getTariffPlanId());

            if( moduleTariffVar)
                psSelect.setInt( 2, tariffVar.getModuleId());

            try (ResultSet rs = psSelect.executeQuery())
            {
                while( rs.next())
                {
                    int tariffPlanId = rs.getInt( 1);

                    // A null tp2.id reads as 0 through getInt, so a plan with no child tree yields
                    // no copy.
                    if( tariffPlanId == 0)
                        continue;


                    TariffVar copyTariffVar = tariffVar.copyTariffVar();
                    copyTariffVar.setId( 0);
                    copyTariffVar.setUpId( tariffVar.getId());
                    // Every copy keeps the id of the first variable as top_id. For example, head
                    // 10 with top 0 gives copy 11 with up 10 and top 10; copying 11 further gives
                    // up 11 and top 10.
                    copyTariffVar.setTopId( tariffVar.getTopId() > 0 ? tariffVar.getTopId() : tariffVar.getId());
                    copyTariffVar.setTariffPlanId( tariffPlanId);
                    // Copies start with an empty default value rather than the source's default.
                    copyTariffVar.setDefaultValue( "");

                    // Saving the copy with id 0 inserts it and gives it the id that the recursive
                    // call below uses as its upId.
                    ormUpdateImpl(copyTariffVar);

                    tariffVars.add( copyTariffVar);

                }
            }
        }

        // Recursion runs after the select and its result set are closed, so only one statement is
        // open at a time. Each copy becomes the source for the plans one tree level further down.
        for( TariffVar childTariffVar : tariffVars)
            copyTariffVar( childTariffVar);
    }


    @Override
    protected TariffVar getFromRS( ResultSet rs ) throws SQLException
    {
        return ormFromResultSet(rs, TariffVar.class);
    }

    @Override
    protected void updateImpl( TariffVar o ) throws SQLException {
        ormUpdateImpl(o);
    }

    @Override
    protected int deleteImpl( int id ) throws SQLException {
        // For head id 10, this removes row 10 (its top_id is 0) and every copy whose top_id is 10,
        // at any depth.
        return delete("(id=? AND top_id=0) OR top_id=?", id, id);
    }

}
