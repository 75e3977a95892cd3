/*
 * Requests the gateway's Ethernet settings and parses the JSON reply into a
 * GatewayEthernetConfiguration. The caller sends getCommandRequestBytes, stores the reply through
 * setCommandResponseBytes, then calls parseResponse.
 */
package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.gateway.config.GatewayEthernetConfiguration;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetEthernetConfigCommand implements OnsetCommand {

    private static final Logger LOG = LoggerFactory.getLogger(GetEthernetConfigCommand.class);

    private final CommandType commandType = CommandType.GETETHERNETCONFIG;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public GetEthernetConfigCommand() {
        commandRequestBytes = this.buildRequestCommand();
    }

    @Override
    public CommandType getCommandType() {
        return commandType;
    }

    @Override
    public byte[] getCommandRequestBytes() {
        return commandRequestBytes;
    }

    @Override
    public byte[] getCommandResponseBytes() {
        return commandResponseBytes;
    }

    @Override
    public void setCommandResponseBytes(byte[] bytes) {
        this.commandResponseBytes = bytes;
    }

    private byte[] buildRequestCommand() {
        // Five-byte request. The length byte 0x02 counts the two bytes from index 3, and byte 4
        // selects this command.
        byte[] commandBytes = new byte[5];
        commandBytes[0] = 0x01;
        // type
        commandBytes[1] = 0x01;
        // length of payload
        commandBytes[2] = 0x02;
        commandBytes[3] = (byte) 0x80;
        // unique to this command
        commandBytes[4] = 0x08;

        return commandBytes;
    }

    /**
     * Skips a 6-byte header and decodes the rest as JSON in the platform default charset. Missing
     * keys take org.json defaults: empty strings, false for dhcpEnabled and null for dnsAddresses.
     * Any exception, including from a null reply or one shorter than 6 bytes, is logged and yields
     * null, so callers must handle null.
     */
    public GatewayEthernetConfiguration parseResponse() {
        GatewayEthernetConfiguration ethernetConfiguration = null;
        try {
            JSONObject ethernetConfigurationJson = new JSONObject(new String(Arrays.copyOfRange(commandResponseBytes, 6, commandResponseBytes.length)));
            String macAddress = ethernetConfigurationJson.optString("macAddress");
            boolean dhcpEnabled = ethernetConfigurationJson.optBoolean("dhcpEnabled");
            String ipAddress = ethernetConfigurationJson.optString("ipAddress");
            String subnetMask = ethernetConfigurationJson.optString("subnetMask");
            String routerAddress = ethernetConfigurationJson.optString("routerAddress");
            JSONArray dnsAddresses = ethernetConfigurationJson.optJSONArray("dnsAddresses");

            LOG.info("ETHERNET CONFIG RESPONSE: mac: {}, dhcp: {}, ip: {}, subnet: {}, router: {}, dnsAddresses: {}", macAddress, dhcpEnabled, ipAddress, subnetMask, routerAddress, dnsAddresses);
            ethernetConfiguration = new GatewayEthernetConfiguration(macAddress, dhcpEnabled, ipAddress, subnetMask, routerAddress, dnsAddresses);
        } catch (Exception e) {
            // Only the message is logged, not the stack trace.
            LOG.info(e.getLocalizedMessage());
        }
        return ethernetConfiguration;
    }
}
