package com.pelretec.gemfire.utils.internal.adapters.pl;

/**
 * 
 * Callback interface, called by the {@link CallbackPartitionListener},
 * to notify you of each <strong>individual</strong> key-value pair that has
 * been moved during a bucket rebalancing operation.
 */
public interface PartitionListenerBucketEventCallback<T, O> extends
		PartitionListenerBucketCallback<T, O> {
	/**
	 * Called once for each entry of the bucket. It is never called for an empty bucket.
	 */
	public void onEvent(Operation operation, T key, O value);
}
