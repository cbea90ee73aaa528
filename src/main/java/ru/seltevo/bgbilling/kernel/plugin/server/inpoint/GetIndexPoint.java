/*
 * Interface for a hook that takes a connection, module id, contract id and index, and returns a
 * string.
 */
package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import java.sql.Connection;

public interface GetIndexPoint {
    String getIndex(Connection con, int moduleId, int contractId, String index);
}
