/*
 * Cache listener that sends each entry create or update on its region to one WebSocket connection
 * as a JSON text frame.
 */
package com.pelretec.gemfire.utils.ext.web.websocket;

import com.gemstone.gemfire.cache.EntryEvent;
import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.util.CacheListenerAdapter;
import com.gemstone.gemfire.pdx.PdxInstance;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.CharBuffer;

import org.apache.catalina.websocket.WsOutbound;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class WebSocketPublisher<K, V> extends CacheListenerAdapter<K, V> {

	// Compared by identity when the streamer removes this listener on close.
	WsOutbound outbound;

	public WebSocketPublisher(WsOutbound outbound) {
		this.outbound = outbound;
	}

	public void publish(String region, Operation op, Object payload) {
		try {
			// The region name fills the type field and the send time fills the time field; a
			// PdxInstance value is first turned into its domain object so org.json can read its
			// getters.
			JSONObject json = new JSONObject(new WebSocketMessage(region,
					System.currentTimeMillis(),
					(payload instanceof PdxInstance) ? ((PdxInstance) payload)
							.getObject() : payload));
			outbound.writeTextMessage(CharBuffer.wrap(json.toString()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void afterCreate(EntryEvent<K, V> event) {
		publish(event.getRegion().getName(), event.getOperation(), event.getNewValue());
	}

	@Override
	public void afterUpdate(EntryEvent<K, V> event) {
		publish(event.getRegion().getName(), event.getOperation(), event.getNewValue());
	}
}
