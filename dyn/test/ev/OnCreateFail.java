package test.ev;
import java.sql.*;
import ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;
public class OnCreateFail extends EventScriptBase<ContractCreatedEvent> {
 public void onEvent(ContractCreatedEvent e, Setup s, ConnectionSet cs) throws Exception {
  if (true) throw new IllegalStateException("script refused");
 }
}
