/*
 * Partition resolver that routes each entry by its own key, so the key alone decides the entry's
 * bucket.
 */
package com.pelretec.gemfire.utils.internal.routers;

import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.EntryOperation;
import com.gemstone.gemfire.cache.PartitionResolver;

import java.util.Properties;

/**
 * Custom implementation of PartitionResolver that routes each entry by its
 * key.
 */
public class StandardKeyRouter<K, V> implements PartitionResolver<K, V>, Declarable {
	/**
	 * Name that getName reports for this resolver.
	 */
	public static final String ID = "StandardKeyRouter";
	
	@Override
	public void close() {
	}

	@Override
	public void init(Properties paramProperties) {
	}

	@Override
	public Object getRoutingObject(EntryOperation<K, V> op) {
		// The key is returned unchanged, so only entries with equal keys are guaranteed to share a
		// bucket.
		return op.getKey();
	}
	
	@Override
	public String getName() {
		return ID;
	}
}
