/*
 * Requests the gateway's Wi-Fi network settings and parses the reply into a
 * GatewayWiFiConfiguration holding the SSID and password. The reply must be stored with
 * setCommandResponseBytes before parseResponse runs.
 */
package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.gateway.config.GatewayWiFiConfiguration;

import java.util.Arrays;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetWiFiNetworkConfigCommand implements OnsetCommand {

    private static final Logger LOG = LoggerFactory.getLogger(GetWiFiNetworkConfigCommand.class);

    private final CommandType commandType = CommandType.GETWIFINETWORKCONFIG;
    private final byte[] commandRequestBytes;
    private byte[] commandResponseBytes;

    public GetWiFiNetworkConfigCommand() {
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
        // The length byte 0x02 covers bytes 3 and 4, and byte 4 selects this command.
        byte[] commandBytes = new byte[5];
        commandBytes[0] = 0x01;
        // type
        commandBytes[1] = 0x01;
        // length of payload
        commandBytes[2] = 0x02;
        commandBytes[3] = (byte) 0x80;
        // unique to this command
        commandBytes[4] = 0x0d;

        return commandBytes;
    }

    public GatewayWiFiConfiguration parseResponse() {
        // The whole reply, header included, is passed through OnsetUtil.encryptData. The JSON is
        // then read from that output, not from the raw bytes.
        byte[] decryptedResponseBytes = OnsetUtil.encryptData(commandResponseBytes);

        GatewayWiFiConfiguration wiFiConfiguration = null;
        // The JSON starts at byte 6 of the transformed reply and is decoded in the default
        // charset. Absent keys give empty strings, and any failure is logged and returns null.
        try {
            JSONObject jsonResponse = new JSONObject(new String(Arrays.copyOfRange(decryptedResponseBytes, 6, decryptedResponseBytes.length)));
            String ssid = jsonResponse.optString("ssid");
            String password = jsonResponse.optString("password");

            wiFiConfiguration = new GatewayWiFiConfiguration(ssid, password);
        } catch (Exception e) {
            LOG.info(e.getLocalizedMessage());
        }
        return wiFiConfiguration;
    }


}
