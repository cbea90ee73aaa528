package test.ev;
import java.sql.PreparedStatement;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;
public class RefuseCreated extends EventScriptBase<ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent>
{
	public void onEvent( ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent e, Setup setup, ConnectionSet connectionSet ) throws Exception
	{
		if( !e.getContract().getTitle().startsWith( "EVR-" ) ) return;
		throw new IllegalStateException( "script refused" );
	}
}
