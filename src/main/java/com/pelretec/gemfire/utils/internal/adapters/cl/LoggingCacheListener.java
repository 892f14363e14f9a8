/*
 * Cache listener that writes one info log line for each entry create, destroy or update, naming
 * the region and the key but not the value. Properties given through init are ignored.
 */
package com.pelretec.gemfire.utils.internal.adapters.cl;

import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.EntryEvent;
import com.gemstone.gemfire.cache.util.CacheListenerAdapter;

import java.util.Properties;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class is extension of {@link CacheListenerAdapter}. This class
 * provides additional functionality called logging data update/
 * creation/ destruction event's attributes.
 */
@Component
@Scope("prototype")
public class LoggingCacheListener<K, V> extends CacheListenerAdapter<K, V>
		implements Declarable {

	/**
	 * Fetched when the object is built, so a cache must already exist; every instance logs through
	 * that cache's writer.
	 */
	private LogWriter log = CacheFactory.getAnyInstance().getLogger();

	@Override
	public void afterCreate(EntryEvent<K, V> event) {
		String regionName = event.getRegion().getName();
		K key = event.getKey();

		// For example, creating key 42 in region orders logs: In region [orders] created key [42].
		log.info("In region [" + regionName + "] created key [" + key + "]");
	}

	@Override
	public void afterDestroy(EntryEvent<K, V> event) {
		String regionName = event.getRegion().getName();
		K key = event.getKey();

		log.info("In region [" + regionName + "] destroyed key [" + key + "]");
	}

	@Override
	public void afterUpdate(EntryEvent<K, V> event) {
		String regionName = event.getRegion().getName();
		K key = event.getKey();

		log.info("In region [" + regionName + "] updated key [" + key + "]");
	}

	@Override
	public void init(Properties props) {
	}
}
