package com.pelretec.gemfire.utils.server;

import com.gemstone.gemfire.cache.execute.FunctionService;
import com.pelretec.gemfire.utils.RemoveAll;
import com.pelretec.gemfire.utils.internal.spring.CacheSpringProcess;
import com.pelretec.gemfire.utils.internal.spring.ShutdownHook;

/**
 * A runnable cache server: its cache, regions, plug-ins and functions come from the Spring context
 * example-context.xml and the cache XML example-cache.xml; it serves the REST interface and waits.
 */
public class ExampleCacheServer extends CacheSpringProcess {

  public static final String CONTEXT = "example-context.xml";

  public ExampleCacheServer() {
    super(CONTEXT);
  }

  public static void main(String[] args) {
    final ExampleCacheServer server = new ExampleCacheServer();
    final Thread mainThread = Thread.currentThread();
    server.createDiskStores();
    server.enableRestInterface(true);
    // RemoveAll is not Declarable, so the cache XML cannot declare it
    FunctionService.registerFunction(new RemoveAll());
    server.initialize();
    registerShutdownHook(new ShutdownHook() {
      public void shutdown() {
        server.cache.close();
        mainThread.interrupt();
      }
    });
    try {
      server.runForever();
    } catch (InterruptedException e) {
      System.out.println("Cache server " + server.cacheName + " stopped.");
    }
  }
}
