/*
 * Server action that builds a ScriptLibrary from request parameters and either only validates it
 * or saves it, returns the new revision, commits and then announces the change.
 */
package ru.seltevo.bgbilling.kernel.script.server.action;

import seltevo.billing.server.ActionBase;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLibraryManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.xml.JAXBUtils;

public class ActionScriptLibraryUpdate
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		
		int id = getIntParameter( "id", -1 );
		
		String name = getParameter( "name", "" );
		String title = getParameter( "title", "" );
		// Only name and title are checked for blanks below; an empty script passes.
		String script = getParameter( "script", "" );
       
        // A missing or non-positive validate parameter means save.
        final boolean onlyValidate = (getIntParameter( "validate", -1 ) > 0);

		if( Utils.isBlankString( name )) {
			throw new BGMessageException( "Поле 'Имя' не может быть пустым." );
		}

		if( Utils.isBlankString( title )) {
			throw new BGMessageException( "Поле 'Описание' не может быть пустым." );
		}
		
		ScriptLibrary library = new ScriptLibrary();
		
		library.setId( id );
		library.setName( name );
		library.setTitle( title );
		library.setScript( script );
		
		// userId comes from ActionBase and records who made the change.
		library.setUserId( userId );
		
		if( onlyValidate)
        {
            // Validation alone saves, commits and publishes nothing.
            validateScript( library);
        }
        else
        {
            new ScriptLibraryManager( con ).update( library );

            // Marshals the revision read back from the library after update.
            JAXBUtils.marshal( library.getRevision(), rootNode );

            con.commit();

            // Publishing comes after commit, so if commit throws, no event is sent.
            EventProcessor.getInstance().publish( new ScriptFunctionModifiedEvent( 0 ) );
        }
	}
}
