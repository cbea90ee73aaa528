/*
 * Common base for call modules: it exports, deletes and adjusts login data kept in tables suffixed
 * with the module id, in response to contract events. Contract export writes the contract's
 * user_login rows, then for each login id the rows of its radius pairs, pair sets, aliases and
 * IPs. moduleAction handles contract delete, close, wrap and object move events. Except for object
 * moves, each event runs in two phases: a check phase that can veto by setting an error on the
 * event, and an apply phase that changes the data. Login lookups and moves go through the
 * LoginManager that the subclass provides via getLoginManager.
 */
package seltevo.billing.server.call;

import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.call.bean.LoginManager;
import seltevo.billing.server.util.MonthForRecalc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCloseEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

public abstract class Module extends ModuleBase 
{    
    @Override
    public void serializeContract(Connection con, int cid, int mid, XMLStreamWriter tables, boolean onlyCurrent) throws SQLException, XMLStreamException {
        String cidStr = String.valueOf(cid);
        // Rows are selected by cid, with date1 and date2 as the period columns for onlyCurrent.
        // The returned "id" values are used as login ids for the per-login export.
        List<String> lids = ServerUtils.addItemsFromRS(con, tables, "user_login_"+mid, "cid", cidStr, "id", onlyCurrent, "date1", "date2");
        for( String lid :lids ){
            addLoginOptions(con, tables, lid, mid);
        }
    }
    
   /**
    * The alias table links to the login through login_id; the other three tables use their id
    * column for the login id.
    */
   protected void addLoginOptions( Connection con, XMLStreamWriter tables, String lid, int mid ) throws SQLException, XMLStreamException { 
        ServerUtils.addItemsFromRS(con, tables, "radius_pair_"+mid, "id", lid, null, false, null, null);
        ServerUtils.addItemsFromRS(con, tables, "radius_pair_set_"+mid, "id", lid, null, false, null, null);
        ServerUtils.addItemsFromRS(con, tables, "user_alias_"+mid, "login_id", lid, null, false, null, null);
        ServerUtils.addItemsFromRS(con, tables, "radius_pair_ip_"+mid, "id", lid, null, false, null, null);
    } 

    @Override
    public void moduleAction(ServerContext ctx, int mid, Event event) throws Exception 
    {
        // Base-class handling runs first, then the login-specific handling for the event type.
        super.moduleAction(ctx, mid, event);
        if( event instanceof ContractDeleteEvent){ //при удалении договора
            ContractDeleteEvent cdEvent = (ContractDeleteEvent)event;  
            Connection con = ctx.getConnection();
            // Check phase: the first contract login with an active session vetoes the delete, and
            // the loop stops there.
            if( cdEvent.isCheck() ) {
                LoginManager loginManager = getLoginManager(con, mid); //Получаем менеджер по логинам
                for( Login login : loginManager.getContractLogins(cdEvent.getContractId())) {                    
                    if( loginManager.hasActiveSessions( login.getId() )) { //если есть активные сессии для логинов
                        cdEvent.setError("Невозможно удалить договор, логин "+login.getLogin()+" имеет активную сессию.");
                        return;
                    }                    
                }
            }else{
                // Apply phase: the contract's login rows are deleted and their returned ids are
                // used to remove each login's dependent rows.
                List<String> lids = ServerUtils.deleteRowsFromTable(con, "user_login_"+mid, "cid", String.valueOf(event.getContractId()), "id");
                for( String lid :lids ){
                    deleteLoginData(con, lid, mid);
                }
            }            
        } else if( event instanceof ContractCloseEvent){ //при закрытии договора
            ContractCloseEvent cEvent = (ContractCloseEvent)event;            
            Connection con = ctx.getConnection();            
            if( cEvent.isCheck() ) {
                // Any login whose end date is later than the contract close date blocks closing.
                // LIMIT 1 is enough because only one login name is reported.
                String query = "SELECT login FROM user_login_"+mid+" WHERE date2 IS NOT NULL AND date2>? AND cid=? LIMIT 1";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setDate(1, TimeUtils.convertDateToSqlDate(cEvent.getDate()));
                ps.setInt(2, cEvent.getContractId());
                ResultSet rs = ps.executeQuery();
                if( rs.next() ){
                    cEvent.setError("Невозможно закрытие договора, логин "+rs.getString(1)+" закрывается позже даты закрытия.");
                }
                rs.close();
                ps.close();                
            }else{
                // Only logins without an end date get the contract close date; logins that already
                // have an end date keep it.
                String query = "UPDATE user_login_"+mid+" SET date2=? WHERE cid=? AND date2 IS NULL";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setDate(1, TimeUtils.convertDateToSqlDate(cEvent.getDate()));
                ps.setInt(2, cEvent.getContractId());
                ps.executeUpdate();
                ps.close();                 
            }            
        } else if( event instanceof ContractWrapEvent){ //при переоформлении договора
            ContractWrapEvent cwEvent = (ContractWrapEvent)event;            
            Connection con = ctx.getConnection();            
            if( cwEvent.isCheck() ) {                
                LoginManager loginManager = getLoginManager(con, mid); //Получаем менеджер по логинам
                for( Login login : loginManager.getContractLogins(cwEvent.getContractId())) {                    
                    // Every login must have an open date and no active session before a wrap; the
                    // first failure sets the error and returns.
                    if( login.getDate1() == null ){ //если нет даты открытия логина
                        cwEvent.setError("Невозможно переоформить договор, логин "+login.getLogin()+" не имеет даты открытия.");
                        return;
                    }
                    if( loginManager.hasActiveSessions( login.getId() )) { //если есть активные сессии для логинов
                        cwEvent.setError("Невозможно переоформить договор, логин "+login.getLogin()+" имеет активную сессию.");
                        return;
                    }                    
                }
            }else{                
                // Apply phase: collects the periods that need recalculation across all logins,
                // then moves each login to the target contract.
                MonthForRecalc recalcMonths = new MonthForRecalc();                
                LoginManager loginManager = getLoginManager(con, mid); //Получаем менеджер по логинам
                for( Login login : loginManager.getContractLogins(cwEvent.getContractId())) {
                    Date dateFrom = cwEvent.getDateClose();
                    Date dateTo = new Date();
                    // The period runs from the contract close date to today, or to the login's own
                    // end date if that is earlier. For example, close on the 10th, login end on
                    // the 20th and today the 25th gives the 10th to the 20th.
                    if( TimeUtils.dateBefore(login.getDate2(), dateTo)){
                        dateTo = login.getDate2();
                    } //составили период с которого надо пересчитать
                    recalcMonths.addPeriod(dateFrom, dateTo);
                    
                    // The event maps old object ids to new ones; a login whose object has no
                    // mapping is attached to object 0.
                    Integer objectId = cwEvent.getObjectMap().get(login.getObjectId());
                    if( objectId == null ){
                        objectId = 0;
                    }
                    loginManager.wrapLogin(login, cwEvent.getToContractId(), objectId, cwEvent.getDateClose(), cwEvent.getDateOpen(), 0);
                }                
                // Recalculation runs once, after all logins are moved, and covers both the source
                // and the target contract.
                loginManager.recalcAfterMove(recalcMonths, cwEvent.getContractId(), cwEvent.getToContractId());
            }                                    
        } else if( event instanceof ObjectMoveEvent){
            Connection con = ctx.getConnection();            
            String tableName = "user_login_"+mid;
            // Logins bound to the moved object are detached by resetting object_id to 0.
            String query = "UPDATE "+tableName+" SET object_id=0 WHERE object_id=?";
            PreparedStatement psUpdate = con.prepareStatement(query);
            psUpdate.setInt(1, ((ObjectMoveEvent)event).getObjectId());
            psUpdate.executeUpdate();
            psUpdate.close();        
        }       
    }
  
    //Удаление данных логина
    protected void deleteLoginData( Connection con, String lid, int mid ) throws SQLException {
        // Clears the same four per-login tables as the export. No return column is requested
        // because nothing depends on the deleted rows.
        ServerUtils.deleteRowsFromTable(con, "radius_pair_"+mid, "id", lid, null );
        ServerUtils.deleteRowsFromTable(con, "radius_pair_set_"+mid, "id", lid, null );
        ServerUtils.deleteRowsFromTable(con, "radius_pair_ip_"+mid, "id", lid, null );
        ServerUtils.deleteRowsFromTable(con, "user_alias_"+mid, "login_id", lid, null );
    }
    
    @Override
    public List<ModuleEntity> getObjectEntities(Connection con, int mid, int objectId) throws BGException {
        // Builds one "Логин" entity per login bound to the object, showing the login, its aliases,
        // the comment and the formatted period.
        List<ModuleEntity> result = new ArrayList<ModuleEntity>(10);

        try {
            String query = "SELECT login_alias FROM user_alias_"+mid+" WHERE login_id=?";
            // The alias query is prepared once and re-executed for each login row.
            PreparedStatement psSelectAliases = con.prepareStatement(query);

            query = "SELECT id, login, comment, date1, date2 FROM user_login_"+mid+" WHERE object_id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, objectId);

            StringBuffer aliases = new StringBuffer(200);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                int id = rs.getInt(1);

                // The buffer is reused, so it is emptied before each login's aliases are added.
                aliases.setLength(0);
                psSelectAliases.setInt(1, id);
                ResultSet rsAliases = psSelectAliases.executeQuery();
                while (rsAliases.next())
                {
                    if (aliases.length() != 0)
                        aliases.append(", ");
                    aliases.append(rsAliases.getString(1));
                }
                rsAliases.close();

                String login = rs.getString(2);
                String comment = rs.getString(3);
                String period = TimeUtils.formatPeriod(rs.getDate(4), rs.getDate(5));
                ModuleEntity entity = new ModuleEntity();
                entity.setName("Логин");
                // For example, login "1001" with aliases a and b gives "1001 [a, b]"; with no
                // aliases it gives "1001 []".
                entity.setData(login + " [" + aliases + "]");
                entity.setComment(comment);
                entity.setPeriod(period);
                result.add(entity);
            }
            rs.close();
            ps.close();
            psSelectAliases.close();
        } catch (Exception e) {
            // Any failure is printed and the entities collected so far are returned, which may be
            // an empty list.
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Subclasses supply the LoginManager used for wrap and delete checks and for login moves.
     */
    abstract protected LoginManager getLoginManager(Connection con, int mid);
}
