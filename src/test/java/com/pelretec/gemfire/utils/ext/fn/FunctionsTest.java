/*
 * Runs the library's functions and its result collector in a single-member cache whose log the
 * tests read back through TestCache. The class setup registers the three functions once; each test
 * makes its own partitioned region with seven buckets, so every bucket lives on this member.
 */
package com.pelretec.gemfire.utils.ext.fn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.PartitionAttributesFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionShortcut;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.FunctionService;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.pelretec.gemfire.utils.RemoveAll;
import com.pelretec.gemfire.utils.TestCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class FunctionsTest {

  static Cache cache;

  @BeforeClass
  public static void createCache() {
    cache = TestCache.create("functions");
    FunctionService.registerFunction(new RemoveAll());
    FunctionService.registerFunction(new AssignBucketsToRegion());
    FunctionService.registerFunction(new DummyRegionFunction());
  }

  static Region<String, String> partitioned(String name) {
    return cache.<String, String>createRegionFactory(RegionShortcut.PARTITION)
        .setPartitionAttributes(new PartitionAttributesFactory().setTotalNumBuckets(7).create()).create(name);
  }

  @Test
  public void removeAllDestroysTheGivenKeysAndIgnoresMissingOnes() throws Exception {
    Region<String, String> region = partitioned("removeAll");
    for (String k : Arrays.asList("a", "b", "c")) {
      region.put(k, k);
    }
    // "missing" was never put, and the call must pass over it without failing. The loop below
    // waits up to 50 × 100 ms, five seconds, for the destroys to show.
    RemoveAll.onRegion("removeAll", Arrays.asList("a", "c", "missing"));
    for (int i = 0; i < 50 && region.size() > 1; i++) {
      Thread.sleep(100);
    }
    assertEquals(Collections.singleton("b"), region.keySet());
  }

  @Test
  public void assignBucketsCreatesEveryBucketAndCollectorGathersResults() {
    Region<String, String> region = partitioned("assign");
    // With one member the collector gathers a single true result, and afterwards all seven buckets
    // exist locally.
    Object result = FunctionService.onRegion(region).withCollector(new GenericResultCollector())
        .execute(AssignBucketsToRegion.ID).getResult();
    assertEquals(Collections.singletonList(true), result);
    assertEquals(7, ((PartitionedRegion) region).getDataStore().getAllLocalBucketIds().size());
  }

  @Test
  public void genericResultCollectorDropsNullResultsAndFailsOnTimeout() throws Exception {
    GenericResultCollector collector = new GenericResultCollector();
    // The null result is dropped, so only "one" is kept. A timed getResult before endResults must
    // throw FunctionException; after endResults the collected list is returned.
    collector.addResult(null, "one");
    collector.addResult(null, null);
    try {
      collector.getResult(10, TimeUnit.MILLISECONDS);
      fail();
    } catch (FunctionException e) {
      // the results have not ended yet
    }
    collector.endResults();
    assertEquals(Collections.singletonList("one"), collector.getResult());
  }

  @Test
  public void dummyFunctionExecutesWithoutResultAndLogs() throws Exception {
    // The function declares no result, so it is executed without calling getResult, and its effect
    // is seen only in the log.
    assertFalse(FunctionService.getFunction(DummyRegionFunction.ID).hasResult());
    FunctionService.onRegion(partitioned("dummy")).execute(DummyRegionFunction.ID);
    assertTrue(TestCache.logged("functions", "Executed server side function"));
  }
}
