package test.ev;
import java.sql.PreparedStatement;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;
public class MarkCreated extends EventScriptBase<ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent>
{
	public void onEvent( ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent e, Setup setup, ConnectionSet connectionSet ) throws Exception
	{
		if( !e.getContract().getTitle().startsWith( "EVS-" ) ) return;
		try( PreparedStatement ps = connectionSet.getConnection().prepareStatement( "UPDATE contract SET comment=? WHERE id=?" ) )
		{ ps.setString( 1, "script ran" ); ps.setInt( 2, e.getContract().getId() ); ps.executeUpdate(); }
	}
}
