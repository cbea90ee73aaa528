/*
 * Finds the IP address to offer a relayed DHCP client. It reads a 16-bit VLAN number from a
 * sub-option of the packet's relay agent information and looks it up in the gate's per-VLAN
 * address map. If that fails, it looks up the client's hardware address in a per-VLAN map keyed by
 * MAC text. The constructor only forwards setup and channel to DHCPRelayProcessor, which calls
 * getIpAddress.
 */
package seltevo.billing.server.ext.dhcp;

import java.nio.channels.DatagramChannel;
import java.util.HashMap;

import ru.seltevo.common.Utils;

public class    DHCPVlanRelayProcessor               extends DHCPRelayProcessor
{
    @Override
    protected DHCPProcessor.DHCPIpAddress getIpAddress( DHCPRelayProcessor.DHCPGate gate,
                                                        final DHCPPacket packet,
                                                        final DHCPProcessor.DHCPClientIdentifier clientIdentifier )
    {
        getLogger().debug( "Getting ip info..." );

        // get agent info
        getLogger().debug( "Trying to read postion = {}", position_82 );

        // The sub-option selected by option_82 must hold at least position_82 + 2 bytes, or the
        // two reads below throw ArrayIndexOutOfBoundsException.
        byte [] array = packet.optionAgentInformation.getSubOption( option_82 ).value;
        byte one = array[position_82];
        byte two = array[position_82 + 1];

        getLogger().debug( "Success!!" );

        // The high byte comes first: with one = 0x01 and two = 0x2C the VLAN is 0x012C, which is
        // 300.
        final int vlan = Utils.unsignedByteToInt( one ) << 8 | Utils.unsignedByteToInt( two );
        getLogger().debug( "Vlan = {}", vlan );
        // The int VLAN is autoboxed to an Integer key, so clientIpMap must be keyed by Integer
        // VLAN numbers.
        byte[] address = gate.clientIpMap.get(vlan);
        if ( address != null )
        {
            getLogger().debug( "Address by vlan = {}", address );
        }
        else
        {
            getLogger().debug( "Address by vlan not found!!!" );
            // Only the first six bytes of chaddr are taken as the client's hardware address, so
            // chaddr must be at least six bytes long.
            byte[] macb = new byte[6];
            System.arraycopy( packet.chaddr, 0, macb, 0, 6 );
            String macR = Utils.bytesToHexString( macb );
            getLogger().debug( "MAC from request = {}", macR );
            // hex pairs separated by spaces
            String mac = "";
            // Assumes two hex characters per byte, so 001A2B3C4D5E becomes "00 1A 2B 3C 4D 5E";
            // keys in clientPortMacIpMap must use this exact spacing and letter case.
            for ( int i = 0; i < 6; i++ )
            {
                mac = mac.concat(
                                    macR.substring( i * 2, i * 2 + 2 )
                               );
                if( i != 5 )
                {
                    mac = mac.concat( " " );
                }
            }
            getLogger().debug( "MAC after convert = {}", mac );
            // The cast is unchecked; a value of another map type fails here with
            // ClassCastException.
            HashMap<String, byte[]> map = (HashMap<String, byte[]>) gate.clientPortMacIpMap.get( vlan );
            if ( map == null || map.get( mac ) == null )
            {
                getLogger().debug( "Address by MAC was not found" );
            }
            else
            {
                address = map.get( mac );
                getLogger().debug( "Address by MAC = {}", address );
            }
        }

        // Returns null when neither the VLAN lookup nor the MAC lookup matched.
        return address != null ? new DHCPProcessor.DHCPIpAddress( address ) : null;
    }

    public
    DHCPVlanRelayProcessor( DHCPSetup setup, DatagramChannel channel )
    {

        super( setup, channel );
    }
}
