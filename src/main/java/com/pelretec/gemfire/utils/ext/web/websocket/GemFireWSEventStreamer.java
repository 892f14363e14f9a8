/*
 * Bridges one WebSocket connection to cache events on a fixed set of regions. Opening the
 * connection adds to each region a new WebSocketPublisher bound to this connection's outbound.
 * Closing it removes, in each region, the first publisher whose outbound is this connection's.
 * Incoming binary frames are rejected and text frames are ignored.
 */
package com.pelretec.gemfire.utils.ext.web.websocket;

import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.CacheListener;
import com.gemstone.gemfire.cache.Region;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Set;

import org.apache.catalina.websocket.MessageInbound;
import org.apache.catalina.websocket.WsOutbound;

@SuppressWarnings({"rawtypes", "unchecked"})
public class GemFireWSEventStreamer extends MessageInbound {

	LogWriter logger;
	// Set passed in by the servlet that creates this object; the same set is walked on open and on
	// close.
	Set<Region<?,?>> regions;
	
	public GemFireWSEventStreamer(Set<Region<?,?>> regions) {
		this.regions = regions;
		// A cache must already be open when this object is built, since the logger comes from it.
		logger = CacheFactory.getAnyInstance().getLogger();
	}
	
    @Override
    protected void onOpen(WsOutbound outbound) {
    	if(logger.infoEnabled()) {
    		StringBuilder sb = new StringBuilder();
    		for(Region r : regions) {
    			sb.append(r.getFullPath()).append("::");
    		}
    		logger.info(String.format("Websocket open process being called for following regions: %s", sb.toString()));
    	}
    	try {
    		super.onOpen(outbound);
    		for(Region r : regions) {
    			// Each region gets its own publisher instance, and all of them write to the same
    			// outbound.
    			WebSocketPublisher publisher = new WebSocketPublisher(outbound);
    			r.getAttributesMutator().addCacheListener(publisher);
    		}
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    @Override
    protected void onClose(int status) {
    	if(logger.infoEnabled()) {
    		StringBuilder sb = new StringBuilder();
    		for(Region r : regions) {
    			sb.append(r.getFullPath()).append("::");
    		}
    		logger.info(String.format("Websocket close process being called for following regions: %s", sb.toString()));
    	}
    	
    	try {
    		super.onClose(status);
    		for(Region r : regions) {
    			// Only the publisher that writes to this connection's outbound is removed.
    			CacheListener[] listeners = r.getAttributes().getCacheListeners();
    			for(CacheListener l : listeners) {
    				// Publishers are matched by reference identity of the outbound, so those of
    				// other open connections are left in place.
    				if(l instanceof WebSocketPublisher && ((WebSocketPublisher)l).outbound == getWsOutbound()) {
    					r.getAttributesMutator().removeCacheListener(l);
    					break;
    				}
    			}
    		}
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
    protected void onBinaryMessage(ByteBuffer message) throws IOException {
        throw new UnsupportedOperationException("Binary message not supported.");
    }

    @Override
    protected void onTextMessage(CharBuffer message) throws IOException {
    }
}
