/*
 * Stand-in for the host's GatewayEventListener interface, which the old gateway hub API held and
 * the host no longer ships. It holds only the members that DrainGatewayQueue implements.
 */
package com.gemstone.gemfire.cache.util;

import com.gemstone.gemfire.cache.CacheCallback;

import java.util.List;

public interface GatewayEventListener extends CacheCallback {

  /**
   * Processes a batch of gateway events; true when the batch was processed.
   */
  public boolean processEvents(List<GatewayEvent> events);
}
