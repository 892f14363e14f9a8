package com.pelretec.gemfire.utils.ext.web.websocket;

import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.client.ClientCache;
import com.gemstone.gemfire.cache.client.ClientCacheFactory;

import java.util.Set;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.websocket.StreamInbound;
import org.apache.catalina.websocket.WebSocketServlet;

@WebServlet(name = "GemFireWebSocketServlet", urlPatterns = { "/gfws/*" })
public class GemFireWebSocketServlet extends WebSocketServlet {

	static ClientCache cache;
	static LogWriter logger;
	static Set<Region<?, ?>> regions;

	// Until this is called with a non-empty set, every upgrade returns null.
	public void setRegion(Set<Region<?, ?>> regions) {
		GemFireWebSocketServlet.regions = regions;
	}

	protected StreamInbound createWebSocketInbound(String subProtocol,
			HttpServletRequest request) {
		GemFireWSEventStreamer returnValue = null;
		try {
			// Looked up once and then reused; if the lookup throws, the catch below logs or prints
			// the error and null is returned.
			if (cache == null) {
				cache = ClientCacheFactory.getAnyInstance();
				logger = cache.getLogger();
			}

			if (regions != null && regions.size() > 0 && cache != null) {
				returnValue = new GemFireWSEventStreamer(regions);
			}

			if (logger != null && logger.infoEnabled())
				logger.info("Client inbound WebSocket using subProtocol: "
						+ subProtocol);
		} catch (Exception e) {
			if (logger != null)
				logger.error(e);
			else
				e.printStackTrace();
		}
		return returnValue;
	}
}
