/*
 * Cache writer that logs each entry create, destroy or update at info level before it happens,
 * including the new value for creates and updates. None of the callbacks throws
 * CacheWriterException itself.
 */
package com.pelretec.gemfire.utils.internal.adapters.cw;

import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.CacheWriterException;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.EntryEvent;
import com.gemstone.gemfire.cache.util.CacheWriterAdapter;

import java.util.Properties;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class LoggingCacheWriter<K, V> extends CacheWriterAdapter<K, V> implements
		Declarable {

	/**
	 * Taken from the existing cache at construction, so creating the writer needs an open cache.
	 */
	LogWriter logger = CacheFactory.getAnyInstance().getLogger();

	public void init(Properties p) {
	}

	public void beforeCreate(EntryEvent<K, V> event) throws CacheWriterException {
		logger.info(String.format("In region [%s] created Key/Value [ %s - %s ]",
				event.getRegion().getName(), event.getKey(), event.getNewValue()));
	}

	public void beforeDestroy(EntryEvent<K, V> event)
			throws CacheWriterException {
		// Destroy events log only the key, since there is no new value.
		logger.info(String.format("In region [%s] destroyed Key [ %s ]", event
				.getRegion().getName(), event.getKey()));
	}

	public void beforeUpdate(EntryEvent<K, V> event) throws CacheWriterException {
		logger.info(String.format("In region [%s] updated Key/Value [ %s - %s ]",
				event.getRegion().getName(), event.getKey(), event.getNewValue()));
	}
}
