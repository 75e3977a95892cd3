package com.dalmetor.hobo.connected;

import com.dalmetor.hobo.GatewayStatus;

/**
 * Listener that can be implemented in order to respond to
 * gateway status updates.
 */
public interface GatewayStatusListener {
  /**
   * Called when a new status is available on a gateway.
   * @param gatewayStatus
   *        The current status of the gateway
   */
  void statusUpdate(GatewayStatus gatewayStatus);
}
