package com.pelretec.gemfire.utils.internal.adapters.pl;

/**
 * 
 * The common interface between different types of
 * {@link PartitionListenerBucketEventCallback individual events} and
 * {@link PartitionListenerBucketBatchEventCallback bucket-based callback
 * functions}.
 */
public interface PartitionListenerBucketCallback<T, O> {
	/**
	 * Your bucket event handlers
	 * {@link PartitionListenerBucketEventCallback#onEvent(Operation, Object, Object)}
	 * or
	 * {@link PartitionListenerBucketBatchEventCallback#onBatchEvent(Operation, java.util.Map)}
	 * need to take action based on whether the data is being gained for
	 * rebalancing or the data is being moved away for rebalancing.
	 */
	public enum Operation {
		/**
		 * ADD is passed when a bucket becomes primary on this member. REMOVE is passed when a
		 * bucket is removed from it.
		 */
		ADD, REMOVE;
	}
}
