/*
 * Holds one event frame; org.json reads its three getters to build the type, time and payload
 * fields.
 */
package com.pelretec.gemfire.utils.ext.web.websocket;

public class WebSocketMessage {
	
	String type;
	long time;
	Object payload;
	
	public WebSocketMessage(String type, long time, Object payload) {
		this.type = type;
		this.time = time;
		this.payload = payload;
	}

	public String getType() {
		return type;
	}

	public long getTime() {
		return time;
	}

	public Object getPayload() {
		return payload;
	}
	
}
