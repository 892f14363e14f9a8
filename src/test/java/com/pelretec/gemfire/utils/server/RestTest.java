/*
 * Starts a CacheProcess with the REST interface over a cache holding one partitioned region, then
 * reads the regions and a static file over HTTP until the server is shut down.
 */
package com.pelretec.gemfire.utils.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.RegionShortcut;
import com.gemstone.gemfire.pdx.JSONFormatter;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The REST interface of a CacheProcess, with static files from the docroot.
 */
public class RestTest {

  static String get(String url) throws IOException {
    return new String(new URL(url).openStream().readAllBytes());
  }

  @Test
  public void restInterfaceServesRegionsAndFilesOnHttpPortUntilShutdown() throws Exception {
    File docroot = new File("docroot").getAbsoluteFile();
    docroot.mkdirs();
    Files.write(new File(docroot, "index.html").toPath(), "hello".getBytes());
    System.setProperty("gfexport.jetty.docroot", docroot.getPath());
    // The value holds markup characters so the test can check they come back HTML-escaped.
    new CacheFactory().create().createRegionFactory(RegionShortcut.PARTITION).create("people")
        .put(1, JSONFormatter.fromJSON("{\"name\":\"<a&b>\"}"));

    CacheProcess process = new CacheProcess("rest") {
    };
    // The socket holds the configured port while initialize runs, and the server is then expected
    // one port higher.
    try (ServerSocket taken = new ServerSocket(0)) {
      process.setHttpPort(taken.getLocalPort());
      process.enableRestInterface(true);
      process.initialize();
    }
    String base = "http://localhost:" + (process.httpPort + 1);
    assertEquals(base + "/fabric", process.httpServer.getServerURI());

    // The list names each region followed by <BR>; an unknown region gives an empty body.
    assertEquals("/people<BR>", get(base + "/fabric/regions/list"));
    String people = get(base + "/fabric/regions/people/getAll");
    assertTrue(people, people.contains("&lt;a&amp;b&gt;") && people.endsWith("<BR>"));
    assertEquals("", get(base + "/fabric/regions/nobody/getAll"));
    assertEquals("hello", get(base + "/index.html"));

    // After shutdown answers true, a new request must fail with an IOException.
    assertTrue(process.httpServer.shutdown());
    try {
      get(base + "/index.html");
      fail();
    } catch (IOException e) {
      // refused: the server is down
    }
  }
}
