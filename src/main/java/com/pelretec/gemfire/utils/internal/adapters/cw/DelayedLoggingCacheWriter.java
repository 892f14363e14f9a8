/*
 * Cache writer that waits a configurable time before each create, destroy or update, then logs the
 * event through LoggingCacheWriter.
 */
package com.pelretec.gemfire.utils.internal.adapters.cw;

import com.gemstone.gemfire.cache.CacheWriterException;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.EntryEvent;

import java.util.Properties;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DelayedLoggingCacheWriter<K, V> extends LoggingCacheWriter<K, V>
		implements Declarable {

	long delay = 1000;
	boolean asynch = false;

	/**
	 * Reads delay in milliseconds, default 1000, and asynch, default false. A non-numeric delay
	 * throws NumberFormatException, and any asynch value other than true, in any case, reads as
	 * false.
	 */
	public void init(Properties p) {
		if (p.getProperty("delay") != null)
			delay = Long.valueOf(p.getProperty("delay"));

		if (p.getProperty("asynch") != null)
			asynch = Boolean.valueOf(p.getProperty("asynch"));
	}

	private void applyDelay() {
		// In asynch mode the sleep runs on a new thread that does nothing else, so the calling
		// operation is not held up; otherwise the caller blocks for delay milliseconds.
		if (this.asynch) {
			Thread task = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(delay);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			task.start();
		} else {
			try {
				Thread.sleep(this.delay);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public void beforeCreate(EntryEvent<K, V> event) throws CacheWriterException {
		this.applyDelay();
		super.beforeCreate(event);
	}

	public void beforeDestroy(EntryEvent<K, V> event)
			throws CacheWriterException {
		this.applyDelay();
		super.beforeDestroy(event);
	}

	public void beforeUpdate(EntryEvent<K, V> event) throws CacheWriterException {
		this.applyDelay();
		super.beforeUpdate(event);
	}
}
