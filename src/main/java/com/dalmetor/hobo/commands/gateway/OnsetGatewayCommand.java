/*
 * Gateway command whose reply parseGatewayResponse reduces to a GatewayResponseCode.
 */
package com.dalmetor.hobo.commands.gateway;

import com.dalmetor.hobo.commands.OnsetCommand;

public interface OnsetGatewayCommand extends OnsetCommand {
    GatewayResponseCode parseGatewayResponse();
}
