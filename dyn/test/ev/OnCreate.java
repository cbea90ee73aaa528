package test.ev;
import java.sql.*;
import ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;
public class OnCreate extends EventScriptBase<ContractCreatedEvent> {
 public void onEvent(ContractCreatedEvent e, Setup s, ConnectionSet cs) throws Exception {
  try(PreparedStatement ps = cs.getConnection().prepareStatement("UPDATE contract SET comment=? WHERE id=?")) { ps.setString(1, "script ran"); ps.setInt(2, e.getContract().getId()); ps.executeUpdate(); }
 print("ran for " + e.getContract().getId());
 }
}
