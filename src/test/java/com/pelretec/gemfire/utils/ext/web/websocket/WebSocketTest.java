/*
 * Serves GemFireWebSocketServlet from an embedded Tomcat on a free port, over a local region of a
 * client cache, and connects two JDK WebSocket clients. Each region change reaches every open
 * connection as a JSON message with a type and a payload. One WebSocketPublisher listener sits on
 * the region per connection; closing one client must remove its listener while the other client
 * keeps receiving.
 */
package com.pelretec.gemfire.utils.ext.web.websocket;

import static org.junit.Assert.assertEquals;

import com.gemstone.gemfire.cache.CacheListener;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.client.ClientCacheFactory;
import com.gemstone.gemfire.cache.client.ClientRegionShortcut;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.Test;

/**
 * GemFireWebSocketServlet in a client-cache process, with JDK WebSocket clients.
 */
public class WebSocketTest {

	/**
	 * Queues each text message so the test thread can take them in order through next.
	 */
	static class Client implements WebSocket.Listener {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		WebSocket socket;

		Client(int port) {
			socket = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://localhost:" + port + "/gfws/events"), this).join();
		}

		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			messages.add(data.toString());
			// The JDK client delivers another message only after request is called, so without
			// this each socket would stop after its first message.
			webSocket.request(1);
			return null;
		}

		String next(String type) throws Exception {
			// Waits up to ten seconds for a message; the type expected here is the region name,
			// "events".
			JSONObject json = new JSONObject(messages.poll(10, TimeUnit.SECONDS));
			assertEquals(type, json.getString("type"));
			return json.getString("payload");
		}
	}

	/**
	 * Counts the listeners the servlet has added, one for each open connection.
	 */
	static int publishers(Region<?, ?> region) {
		int count = 0;
		for (CacheListener<?, ?> l : region.getAttributes().getCacheListeners())
			if (l instanceof WebSocketPublisher)
				count++;
		return count;
	}

	@Test
	public void connectionsReceiveCreatesAndUpdatesUntilTheyClose() throws Exception {
		Region<String, String> region = new ClientCacheFactory().create()
				.<String, String> createClientRegionFactory(ClientRegionShortcut.LOCAL).create("events");
		GemFireWebSocketServlet servlet = new GemFireWebSocketServlet();
		servlet.setRegion(Collections.<Region<?, ?>> singleton(region));
		Tomcat tomcat = new Tomcat();
		// Port 0 lets Tomcat choose a free port, which is read back after start.
		tomcat.setPort(0);
		tomcat.setBaseDir("tomcat-ws");
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "gfws", servlet);
		context.addServletMapping("/gfws/*", "gfws");
		tomcat.start();
		int port = tomcat.getConnector().getLocalPort();

		Client first = new Client(port);
		Client second = new Client(port);
		region.put("k", "created");
		region.put("k", "updated");
		for (Client c : new Client[] { first, second }) {
			assertEquals("created", c.next("events"));
			assertEquals("updated", c.next("events"));
		}

		second.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		// Listener removal follows the close asynchronously, so the count is polled for up to five
		// seconds.
		for (int i = 0; i < 50 && publishers(region) > 1; i++)
			Thread.sleep(100);
		assertEquals(1, publishers(region));
		region.put("k2", "after close");
		assertEquals("after close", first.next("events"));
		tomcat.stop();
	}
}
