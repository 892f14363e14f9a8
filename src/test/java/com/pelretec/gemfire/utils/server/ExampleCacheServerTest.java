/*
 * Starts ExampleCacheServer from its Spring context in this JVM and checks what the context
 * declares: the cache name, one cache server, the plug-ins on the partitioned and replicated
 * regions, and the registered functions. It ends by rebalancing and reading the observer's line
 * from standard output.
 */
package com.pelretec.gemfire.utils.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.PartitionAttributes;
import com.gemstone.gemfire.cache.RegionAttributes;
import com.gemstone.gemfire.cache.execute.FunctionService;
import com.pelretec.gemfire.utils.ext.fn.AssignBucketsToRegion;
import com.pelretec.gemfire.utils.ext.fn.DummyRegionFunction;
import com.pelretec.gemfire.utils.ext.fn.scripting.RScriptRegionExecutorWithResults;
import com.pelretec.gemfire.utils.internal.adapters.cl.DelayedLoggerCacheListener;
import com.pelretec.gemfire.utils.internal.adapters.cl.LoggingCacheListener;
import com.pelretec.gemfire.utils.internal.adapters.cw.DelayedLoggingCacheWriter;
import com.pelretec.gemfire.utils.internal.adapters.cw.LoggingCacheWriter;
import com.pelretec.gemfire.utils.internal.adapters.pl.CallbackPartitionListener;
import com.pelretec.gemfire.utils.internal.routers.StandardKeyRouter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExampleCacheServerTest {

  @Test
  public void startContextDeclaresEveryPlugInAndFunction() throws Exception {
    // Set before initialize so the context names the cache "example"; the cache server gets port
    // 0.
    System.setProperty("processName", "example");
    System.setProperty("cache-server-port", "0");
    new ExampleCacheServer().initialize();
    Cache cache = CacheFactory.getAnyInstance();
    assertEquals("example", cache.getName());
    assertEquals(1, cache.getCacheServers().size());

    RegionAttributes<?, ?> partitioned = cache.getRegion("partitioned").getAttributes();
    PartitionAttributes<?, ?> pa = partitioned.getPartitionAttributes();
    assertTrue(pa.getPartitionResolver() instanceof StandardKeyRouter);
    assertTrue(pa.getPartitionListeners()[0] instanceof CallbackPartitionListener);
    assertTrue(partitioned.getCacheWriter() instanceof DelayedLoggingCacheWriter);
    assertTrue(partitioned.getCacheListeners()[0] instanceof DelayedLoggerCacheListener);
    RegionAttributes<?, ?> replicated = cache.getRegion("replicated").getAttributes();
    assertSame(LoggingCacheWriter.class, replicated.getCacheWriter().getClass());
    assertSame(LoggingCacheListener.class, replicated.getCacheListeners()[0].getClass());

    // The script function is checked by its literal id, the others by their ID constants.
    for (String id : new String[] { AssignBucketsToRegion.ID, DummyRegionFunction.ID,
        "DistributedScriptExecutionFunction", RScriptRegionExecutorWithResults.ID }) {
      assertTrue(id, FunctionService.isRegistered(id));
    }
    // Runs the dummy function once on the partitioned region; it has no result, so nothing is read
    // back.
    FunctionService.onRegion(cache.getRegion("partitioned")).execute(DummyRegionFunction.ID);

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The rebalance observer reports on standard output, so the stream is swapped for a buffer and
    // restored in finally even if the rebalance fails.
    System.setOut(new PrintStream(printed, true));
    try {
      // getResults waits for the rebalance to finish, so the message is in the buffer before the
      // check.
      cache.getResourceManager().createRebalanceFactory().start().getResults();
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString(), printed.toString().contains("CompleteRebalanceResourceObserver.rebalancingFinished for partitioned"));
  }
}
