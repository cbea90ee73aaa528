/*
 * Web service for script libraries and their saved backups. Each call creates a fresh manager on
 * getConnection(), so no state is kept between calls. update checks the required fields, saves the
 * library and schedules a ScriptFunctionModifiedEvent with id 0 to be published after commit.
 * backup overwrites the incoming id with -1 and stamps the record with the calling user's id
 * before saving.
 */
package ru.seltevo.bgbilling.kernel.script.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.common.service.ScriptService;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptBackupManager;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.common.Utils;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.service.ScriptService")
public class ScriptServiceImpl
    extends AbstractService
    implements ScriptService
{
    /**
     * A new manager is built per call, bound to whatever getConnection() returns at that moment.
     */
    private ScriptLibraryManager getScriptLibraryManager()
    {
        return new ScriptLibraryManager( getConnection() );
    }
    
    private ScriptBackupManager getScriptBackupManager()
    {
        return new ScriptBackupManager( getConnection() );
    }

    @Override
    public List<ScriptLibrary> list() throws Exception
    {
        return getScriptLibraryManager().list();
    }

    @Override
    public List<ScriptLibrary> pureList() throws Exception
    {
        return getScriptLibraryManager().pureList();
    }

    @Override
    public ScriptLibrary getLibrary( int scriptId ) throws Exception
    {
        return getScriptLibraryManager().get( scriptId );
    }

    @Override
    public Revision getRevision( int scriptId ) throws Exception
    {
        return getScriptLibraryManager().getRevisionProperties( scriptId );
    }
    
    @Override
    public void deleteLibrary( int scriptId ) throws Exception
    {
        getScriptLibraryManager().deleteFull( scriptId );
    }

    @Override
    public int test( int value )
    {
        // Returns the argument plus one, for example 41 gives 42, and touches no storage.
        return value + 1;
    }

    @Override
    public Revision update( ScriptLibrary lib ) throws Exception
    {
        // Name and title must be non-blank; both are checked before anything is written.
        if(Utils.isBlankString( lib.getName()))
            throw new BGMessageException("Поле 'Имя' не может быть пустым.");
        if(Utils.isBlankString( lib.getTitle()))
            throw new BGMessageException("Поле 'Описание' не может быть пустым.");
        
        getScriptLibraryManager().update( lib );
        // Unlike EventScriptServiceImpl, this event is published only once the transaction
        // commits, so a rollback sends nothing.
        context.publishAfterCommit( new ScriptFunctionModifiedEvent( 0 ) );
        
        // Returns the revision held by lib after update has run.
        return lib.getRevision();
    }

    @Override
    public void backup( ScriptBackup backup ) throws Exception
    {
        // The incoming id is always replaced with -1, and the author is taken from the session's
        // userId rather than from the request.
        backup.setId( -1 );
        backup.setUserId( userId );
        getScriptBackupManager().update( backup );
    }
    
    @Override
    public List<ScriptBackup> listBackup( int scriptId, int type ) throws Exception
    {
        return getScriptBackupManager().list( scriptId, type );
    }
    
    @Override
    public void deleteBackup( int backupId ) throws Exception
    {
        getScriptBackupManager().delete( backupId );
    }
    
    @Override
    public ScriptBackup getBackup( int backupId ) throws Exception
    {
        return getScriptBackupManager().get( backupId );
    }
}
