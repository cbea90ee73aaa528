/*
 * Builds the value of DHCP option 43 from a list of sub-options by writing each one as a code
 * byte, a one-byte length and its value bytes. The result is then wrapped as a DhcpOption with
 * code 43.
 */
package ru.seltevo.bgbilling.kernel.network.dhcp;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

public class DhcpOption43 {

    private byte[] value;

    public DhcpOption43(List<DhcpOption> subOptions) {
        // A null list fails at once. An empty list yields an empty value.
        Objects.requireNonNull(subOptions);

        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            for (DhcpOption option : subOptions) {
                buffer.write(option.code);
                // For example, a sub-option with code 1 and a 4-byte value contributes the bytes
                // 1, 4, followed by those four bytes.
                buffer.write((byte) option.value.length);
                buffer.write(option.value);
            }
            value = buffer.toByteArray();
        } catch (Exception ex) {
            // On failure the error is logged and value stays null.
            BGLogger.error(ex);
        }
    }

    public DhcpOption toDhcpOption() {
        return new DhcpOption((byte) 43, value);
    }
}
