/*
 * Web service for global scripts. It covers create, read, update and delete on script links
 * through a lazily created DAO, and it runs a script by link id. Output, error output and any
 * exception trace are captured into memory buffers during a run and then written to a month-named
 * log table. It also reads that log back. executeGlobalScript is the parameterless form and
 * delegates with null params.
 */
package ru.seltevo.bgbilling.kernel.script.server.service;

import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService;
import ru.seltevo.bgbilling.kernel.script.server.bean.GlobalScriptInvoker;
import ru.seltevo.bgbilling.kernel.script.server.bean.GlobalScriptLinkDao;
import ru.seltevo.bgbilling.kernel.script.server.bean.GlobalScriptLogDao;
import ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScript;
import ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScriptBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService")
public class GlobalScriptServiceImpl
    extends AbstractService implements GlobalScriptService
{
    /**
     * Created on the first getLinkDao call using the connection current at that moment; every
     * later call on this instance reuses the same DAO.
     */
    private GlobalScriptLinkDao linkDao = null;
    private GlobalScriptLinkDao getLinkDao()
    {
    	if( linkDao == null )
    		linkDao = new GlobalScriptLinkDao( getConnection() );
        return linkDao;
    }
    
    @Override
	public void updateGlobalScriptLink( GlobalScriptLink link ) throws Exception
    {
        getLinkDao().update( link );
    }

    @Override
    public GlobalScriptLink getGlobalScriptLink( int id ) throws Exception
    {
        return getLinkDao().get( id );
    }

    @Override
    public List<GlobalScriptLink> getGlobalScriptLinkList() throws Exception
    {
        return getLinkDao().getList();
    }

    @Override
    public void deleteGlobalScriptLink( int id ) throws Exception
    {
        getLinkDao().delete( id );
    }

    @Override
    public String executeGlobalScript( int id ) throws Exception
    {
        return executeGlobalScriptParams( id, null );
    }

    @Override
    public String executeGlobalScriptParams( int id, ParameterMap params ) throws Exception
    {
        // An unknown id fails before anything is run or logged.
        GlobalScriptLink globalScriptLink = getLinkDao().get( id );
        if( globalScriptLink == null )
        {
            throw new BGIllegalArgumentException();
        }
        
        // out and err are handed to the script, while ex only receives the stack trace of a
        // failure. All three are read back as text for the log entry.
        ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
        PrintStream out = new PrintStream( outBaos );
        ByteArrayOutputStream errBaos = new ByteArrayOutputStream();
        PrintStream err = new PrintStream( errBaos );
        ByteArrayOutputStream exBaos = new ByteArrayOutputStream();
        PrintStream ex = new PrintStream( exBaos );
        
        // The start time is captured before the script runs and stored with the log entry.
        Calendar startTime = new GregorianCalendar();
        try
        {
            // params is null when called through executeGlobalScript.
            GlobalScriptInvoker.invoke( globalScriptLink.getClassName(), getConnectionSet(), out, err, params );
        }
        catch( Throwable e )
        {
            // Throwable is caught, including Errors, so a failing script still gets a log entry.
            // The trace goes to the ex buffer and also to standard error.
            e.printStackTrace( ex );
            e.printStackTrace();
        }
        
        // The table is chosen from the time after the run finishes, so a run that starts in one
        // month and ends in the next is logged in the later month's table.
        String tableName = ServerUtils.getMonthTableName( "log_gscript_process", new GregorianCalendar().getTime() );
        try( Connection trashCon = Setup.getSetup().getDBTrashOrMasterConnectionFromPool( tableName ) )
        {
            GlobalScriptLogDao logDao = new GlobalScriptLogDao( trashCon, tableName );
            // The buffers are decoded with the platform default charset, matching the PrintStreams
            // that wrote them. writeLog's return value is what the caller gets.
            return logDao.writeLog( globalScriptLink.getTitle(), outBaos.toString(), errBaos.toString(), exBaos.toString(), startTime );
        }
    }

    @Override
    public String getInterfaceName()
    {
        return GlobalScript.class.getName();
    }

    @Override
    public String getSuperclassName()
    {
        return GlobalScriptBase.class.getName();
    }

    @Override
    public List<GlobalScriptLog> getGlobalScriptLogList(Period period, String title, Holder<Page> pageHolder) throws Exception
    {
        // Only the month of the period start selects the table, so a period spanning months reads
        // only the first month's table.
        String tableName = ServerUtils.getMonthTableName( "log_gscript_process", period.getDateFrom() );
        try( Connection trashCon = Setup.getSetup().getDBTrashOrMasterConnectionFromPool( tableName ) )
        {
            GlobalScriptLogDao logDao = new GlobalScriptLogDao( trashCon, tableName );
            // A missing page holder is passed on as a null page.
            return logDao.getScriptLogList( period, title, pageHolder != null ? pageHolder.value : null );
        }
    }

    @Override
    public List<String> getScriptLogTitleList( Period period ) throws Exception
    {
        // Rejects a missing period or start date before the month table name is built from it.
        if( period == null || period.getDateFrom() == null )
            throw new BGIllegalArgumentException();

        String tableName = ServerUtils.getMonthTableName( "log_gscript_process", period.getDateFrom() );

        // Requests a trash-or-slave connection, where the other two log methods request
        // trash-or-master.
        try( Connection con = getSetup().getDBTrashOrSlaveConnectionFromPool( tableName ) )
        {
            GlobalScriptLogDao logDao = new GlobalScriptLogDao( con, tableName );
            return logDao.getScriptLogTitleList( period );
            
        }
    }
}
