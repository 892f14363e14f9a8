package com.pelretec.gemfire.utils.internal.adapters.gw;

import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.util.GatewayEvent;
import com.gemstone.gemfire.cache.util.GatewayEventListener;

import java.util.List;
import java.util.Properties;

/**
 * Sample implementation for draining any attached gateway sender queue without
 * attempting to do anything with those events.
 * 
 * To use it, you simply need to add it to the gateway sender queue before
 * starting up the sender implementation:
 * 
 * <pre>
 *   &lt;gateway-sender
 *		id="senderOperatorSite"
 *		mltieplexing="true|false"
 * 		manual-start="false"
 * 		enable-persistence="true|false"
 * 		disk-store-name="${DISK_STORE}"
 * 		dispatcher-threads="4"
 * 		order-policy="KEY|THREAD|PARTITION"
 * 		policy="BLOCK|..|IGNORE">
 * 		  &lt;gateway-event-listener>
 * 			&lt;class-name>com.pelretec.gemfire.utils.internal.adapters.gw.DrainGatewayQueue&lt;/class-name>
 * 		&lt;/gateway-event-listener>
 *   &lt;/gateway-sender>
 * </pre>
 */
public class DrainGatewayQueue implements GatewayEventListener, Declarable {
	/**
	 * Fetched when the object is built, so a cache must already exist before the listener is
	 * created.
	 */
	private LogWriter logger = CacheFactory.getAnyInstance().getLogger();

	public void close() {
		logger.info("Closing DrainGatewayQueue");
	}

	public void init(Properties props) {
		// Fetches the logger again once the listener is declared and initialized.
		logger = CacheFactory.getAnyInstance().getLogger();
	}

	public boolean processEvents(List<GatewayEvent> events) {
		logger.info(String.format("Clearing %d events from gateway queue.",
				events.size()));
		// Returning true marks the batch as processed, so the sender drops these events from its
		// queue without sending them anywhere.
		return true;
	}
}
