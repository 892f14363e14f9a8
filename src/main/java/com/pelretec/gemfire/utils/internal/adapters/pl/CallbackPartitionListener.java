package com.pelretec.gemfire.utils.internal.adapters.pl;

import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionListener;
import com.gemstone.gemfire.internal.cache.BucketRegion;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 
 * CallbackPartitionListener is a configurable {@link PartitionListener} that
 * allows a user to apply a {@link PartitionListenerBucketCallback callback
 * function} for each and every key whose bucket has been rebalanced.
 * 
 * 
 * If you use the {@link PartitionListenerBucketEventCallback single event
 * callback}, then every key in that bucket will be sent to the caller's code.
 * If you use the
 * {@link PartitionListenerBucketBatchEventCallback batch event callback}, then
 * a map of the whole bucket is sent to the caller's code for processing.
 * 
 * This is useful for any time you need something to be performed for a bucket
 * that has fallen off of the system or a bucket that's been allocated to you
 * during node bootstrap operations.
 */
public final class CallbackPartitionListener implements PartitionListener,
		Declarable {
	LogWriter logger = CacheFactory.getAnyInstance().getLogger();
	/**
	 * Set by setPartitionedRegion or afterRegionCreate. Both bucket hooks read it without a null
	 * check; an unset value raises an exception that the hook's catch block logs.
	 */
	PartitionedRegion pr;
	String regionPath;

	/**
	 * When null, the bucket hooks only log. Any implementation other than the event or batch
	 * subinterface receives no data.
	 */
	PartitionListenerBucketCallback callback;

	/**
	 * Empty constructor for Partitioned Region initialization specification.
	 */
	public CallbackPartitionListener() {
	}

	/**
	 * Creates this partition listener manually with the given bucket callback,
	 * so it can be assigned to a region factory without further wiring.
	 */
	public CallbackPartitionListener(PartitionListenerBucketCallback callback) {
		this();
		this.callback = callback;
	}

	/**
	 * Associates the listener with the partitioned region at the given path.
	 */
	public final void setPartitionedRegion(String region) {
		// Throws ClassCastException if the region at this path is not partitioned. If no region
		// exists at the path, pr becomes null.
		pr = (PartitionedRegion) CacheFactory.getAnyInstance().getRegion(region);
	}

	/**
	 * Sets the {@link #callback} interface to handle new events for each
	 * bucket's key rebalanced to this partitioned region.
	 */
	public void setPartitionListenerBucketCallback(
			PartitionListenerBucketCallback callback) {
		this.callback = callback;
	}

	/**
	 * See {@link PartitionListener#afterPrimary(int)} for more information.
	 * 
	 * Implementation fetches all of the values of the bucket that has migrated
	 * here and calls the {@link #callback} with the corresponding data -- either an
	 * {@link PartitionListenerBucketEventCallback#onEvent(PartitionListenerBucketCallback.Operation, Object, Object) event} or a
	 * {@link PartitionListenerBucketBatchEventCallback#onBatchEvent(PartitionListenerBucketCallback.Operation, Map) batch event}.
	 */
	@Override
	public void afterPrimary(int bucketId) {
		try {
			logger.info(String
					.format("Bucket %d has been allcated to me due to a rebalance operation. Calling attached callback for those keys.",
							bucketId));
			if (callback != null) {
				BucketRegion bucketRegion = pr.getDataStore()
						.getLocalBucketById(bucketId);
				Set keySet = bucketRegion.keySet();
				Map<?, ?> data = null;
				// An empty bucket leaves data null, so the hook makes no callback and writes no
				// completion log.
				if (keySet != null && keySet.size() > 0)
					data = bucketRegion.getAll(keySet);

				if (data != null && data.size() > 0) {
					// The per-entry interface is checked first, so an object that implements both
					// callback types only receives individual events.
					if (callback instanceof PartitionListenerBucketEventCallback) {
						PartitionListenerBucketEventCallback call = (PartitionListenerBucketEventCallback) callback;
						for (Map.Entry e : data.entrySet()) {
							call.onEvent(PartitionListenerBucketCallback.Operation.ADD, e.getKey(),
									e.getValue());
						}
					} else if (callback instanceof PartitionListenerBucketBatchEventCallback) {
						PartitionListenerBucketBatchEventCallback call = (PartitionListenerBucketBatchEventCallback) callback;

						call.onBatchEvent(PartitionListenerBucketCallback.Operation.ADD, data);
					}
					logger.info(String
							.format("Completed bucket %d value insertion and callback operation.",
									bucketId, data.size()));
				}
			} else {
				logger.info(String
						.format("Nothing to do as processing callback not found for this region (%s) partition listener.",
								pr.getFullPath()));
			}
		} catch (Exception e) {
			// Every exception is logged and then swallowed, including one thrown by the user's
			// callback, so a failure never leaves this hook. A failure partway through the entry
			// loop leaves the remaining entries unreported.
			logger.error(e);
		}
	}

	/**
	 * Remembers the created region and refreshes the logger.
	 */
	@Override
	public void afterRegionCreate(Region<?, ?> region) {
		// Replaces any region set earlier through setPartitionedRegion with the region this
		// listener is attached to.
		pr = (PartitionedRegion) region;
		// Re-reads the logger so it comes from the cache that now holds the region.
		logger = CacheFactory.getAnyInstance().getLogger();
	}

	/** Nothing happens after a bucket is created. */
	@Override
	public void afterBucketCreated(int bucketId, Iterable<?> keys) {
	}

	/**
	 * See {@link PartitionListener#afterBucketRemoved(int, Iterable)} for more
	 * information.
	 * 
	 * Implementation fetches all of the values of the bucket that has been moved
	 * away and calls the {@link #callback} with the corresponding data -- either an
	 * {@link PartitionListenerBucketEventCallback#onEvent(PartitionListenerBucketCallback.Operation, Object, Object) event} or a
	 * {@link PartitionListenerBucketBatchEventCallback#onBatchEvent(PartitionListenerBucketCallback.Operation, Map) batch event}.
	 */
	@Override
	public void afterBucketRemoved(int bucketId, Iterable<?> keys) {
		try {
			logger.info(String
					.format("Bucket %d has been moved. Calling attached callback for those keys.",
							bucketId));
			if (callback != null) {
				// Reads the bucket the same way afterPrimary does, but reports each entry as
				// REMOVE.
				BucketRegion bucketRegion = pr.getDataStore()
						.getLocalBucketById(bucketId);
				Set keySet = bucketRegion.keySet();
				Map<?, ?> data = null;
				if (keySet != null && keySet.size() > 0)
					data = bucketRegion.getAll(keySet);

				if (data != null && data.size() > 0) {
					if (callback instanceof PartitionListenerBucketEventCallback) {
						PartitionListenerBucketEventCallback call = (PartitionListenerBucketEventCallback) callback;
						for (Map.Entry e : data.entrySet()) {
							call.onEvent(PartitionListenerBucketCallback.Operation.REMOVE, e.getKey(),
									e.getValue());
						}
					} else if (callback instanceof PartitionListenerBucketBatchEventCallback) {
						PartitionListenerBucketBatchEventCallback call = (PartitionListenerBucketBatchEventCallback) callback;

						call.onBatchEvent(PartitionListenerBucketCallback.Operation.REMOVE, data);
					}
					logger.info(String
							.format("Completed bucket %d entries for key removal and callback operation.",
									bucketId));
				}
			} else {
				logger.info(String
						.format("Nothing to do as processing callback not found for this region (%s) partition listener.",
								pr.getFullPath()));
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Nothing happens during intialization.
	 * 
	 */
	@Override
	public void init(Properties props) {
	}
}
