/*
 * Callback that receives a whole bucket's key-value map in one call, tagged ADD or REMOVE.
 */
package com.pelretec.gemfire.utils.internal.adapters.pl;

import java.util.Map;

public interface PartitionListenerBucketBatchEventCallback<T, O> extends
		PartitionListenerBucketCallback<T, O> {
	void onBatchEvent(Operation operation, Map<T, O> data);
}
