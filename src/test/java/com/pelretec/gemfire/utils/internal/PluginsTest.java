/*
 * Checks the cache plug-ins one by one against a single cache whose log file the tests read back
 * through TestCache. Listeners and writers go on fresh replicated regions and are proven by their
 * log lines, the delayed ones also by how long a put takes. The key router and the partition
 * listener run on partitioned regions with small fixed bucket counts, so the bucket of each entry
 * is known. The gateway drain and the partition listener callbacks are also called directly with
 * prepared arguments.
 */
package com.pelretec.gemfire.utils.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.PartitionAttributesFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionShortcut;
import com.gemstone.gemfire.cache.util.GatewayEvent;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.pelretec.gemfire.utils.TestCache;
import com.pelretec.gemfire.utils.internal.adapters.cl.DelayedLoggerCacheListener;
import com.pelretec.gemfire.utils.internal.adapters.cl.LoggingCacheListener;
import com.pelretec.gemfire.utils.internal.adapters.cw.DelayedLoggingCacheWriter;
import com.pelretec.gemfire.utils.internal.adapters.cw.LoggingCacheWriter;
import com.pelretec.gemfire.utils.internal.adapters.gw.DrainGatewayQueue;
import com.pelretec.gemfire.utils.internal.adapters.pl.CallbackPartitionListener;
import com.pelretec.gemfire.utils.internal.adapters.pl.PartitionListenerBucketBatchEventCallback;
import com.pelretec.gemfire.utils.internal.adapters.pl.PartitionListenerBucketCallback.Operation;
import com.pelretec.gemfire.utils.internal.adapters.pl.PartitionListenerBucketEventCallback;
import com.pelretec.gemfire.utils.internal.routers.StandardKeyRouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class PluginsTest {

	static final String LOG = "plugins";
	static Cache cache;

	@BeforeClass
	public static void createCache() {
		cache = TestCache.create(LOG);
	}

	/**
	 * The delayed plug-ins read their sleep time in milliseconds from a "delay" property passed to
	 * init.
	 */
	static Properties delay(String millis) {
		Properties p = new Properties();
		p.setProperty("delay", millis);
		return p;
	}

	@Test
	public void loggingListenerAndWriterLogEveryChange() throws Exception {
		Region<String, String> region = cache.<String, String> createRegionFactory(RegionShortcut.REPLICATE)
				.addCacheListener(new LoggingCacheListener<String, String>())
				.setCacheWriter(new LoggingCacheWriter<String, String>()).create("logged");
		region.put("k", "v1");
		region.put("k", "v2");
		region.destroy("k");
		// The listener logs created, updated and destroyed keys; the writer's lines also name the
		// value, as in "[ k - v1 ]".
		for (String line : new String[] { "In region [logged] created key [k]", "In region [logged] updated key [k]",
				"In region [logged] destroyed key [k]", "In region [logged] created Key/Value [ k - v1 ]",
				"In region [logged] updated Key/Value [ k - v2 ]", "In region [logged] destroyed Key [ k ]" })
			assertTrue(line, TestCache.logged(LOG, line));
	}

	@Test
	public void delayedListenerAndWriterSleepBeforeLogging() throws Exception {
		DelayedLoggerCacheListener<String, String> listener = new DelayedLoggerCacheListener<String, String>();
		listener.init(delay("300"));
		DelayedLoggingCacheWriter<String, String> writer = new DelayedLoggingCacheWriter<String, String>();
		writer.init(delay("300"));
		Region<String, String> region = cache.<String, String> createRegionFactory(RegionShortcut.REPLICATE)
				.addCacheListener(listener).setCacheWriter(writer).create("delayed");
		long start = System.currentTimeMillis();
		region.put("k", "v");
		// Each plug-in sleeps 300 ms during the put, so the put takes at least 300 + 300 = 600 ms.
		assertTrue(System.currentTimeMillis() - start >= 600);
		assertTrue(TestCache.logged(LOG, "In region [delayed] created key [k]"));
		assertTrue(TestCache.logged(LOG, "In region [delayed] created Key/Value [ k - v ]"));
	}

	@Test
	public void drainGatewayQueueAcceptsEveryBatch() throws Exception {
		// Three null events are enough here: only the true answer and the logged count of 3 are
		// checked.
		assertTrue(new DrainGatewayQueue().processEvents(Collections.<GatewayEvent> nCopies(3, null)));
		assertTrue(TestCache.logged(LOG, "Clearing 3 events from gateway queue."));
	}

	@Test
	public void keyRouterRoutesEachEntryByItsKey() {
		PartitionedRegion region = (PartitionedRegion) cache.createRegionFactory(RegionShortcut.PARTITION)
				.setPartitionAttributes(new PartitionAttributesFactory<Object, Object>().setTotalNumBuckets(13)
						.setPartitionResolver(new StandardKeyRouter<Object, Object>()).create())
				.create("routed");
		region.put(40, "v");
		// With 13 buckets the test expects key 40 in bucket 40 % 13 = 1.
		assertTrue(region.getDataStore().getLocalBucketById(40 % 13).containsKey(40));
	}

	@Test
	public void partitionListenerHandsBucketEntriesToEachCallbackKind() throws Exception {
		CallbackPartitionListener listener = new CallbackPartitionListener();
		PartitionedRegion region = (PartitionedRegion) cache.createRegionFactory(RegionShortcut.PARTITION)
				.setPartitionAttributes(new PartitionAttributesFactory<Object, Object>().setTotalNumBuckets(1)
						.addPartitionListener(listener).create())
				.create("listened");
		region.put("a", "1");
		region.put("b", "2");

		// Without a callback set, afterPrimary only logs that there is nothing to do.
		listener.afterPrimary(0);
		assertTrue(TestCache.logged(LOG, "Nothing to do as processing callback not found for this region (/listened)"));

		final List<Object> events = new ArrayList<Object>();
		listener.setPartitionListenerBucketCallback(new PartitionListenerBucketEventCallback<String, String>() {
			public void onEvent(Operation operation, String key, String value) {
				events.add(operation + " " + key + "=" + value);
			}
		});
		listener.afterPrimary(0);
		// The raw cast lets Collections.sort take the List of Object; sorting removes any
		// dependence on the order the bucket hands out its entries.
		Collections.sort((List) events);
		assertEquals("[ADD a=1, ADD b=2]", events.toString());

		events.clear();
		listener.setPartitionListenerBucketCallback(new PartitionListenerBucketBatchEventCallback<String, String>() {
			public void onBatchEvent(Operation operation, Map<String, String> data) {
				events.add(operation + " " + data.size());
			}
		});
		// A batch callback receives the whole bucket at once: one REMOVE carrying both entries.
		listener.afterBucketRemoved(0, null);
		assertEquals("[REMOVE 2]", events.toString());
	}
}
