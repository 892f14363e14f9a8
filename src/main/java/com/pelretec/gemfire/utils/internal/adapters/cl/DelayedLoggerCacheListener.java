package com.pelretec.gemfire.utils.internal.adapters.cl;

import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.EntryEvent;

import java.util.Properties;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class is extension of {@link LoggingCacheListener}. This class
 * provides additional functionality to support delaying server response
 * within this region.
 */
@Component
@Scope("prototype")
public class DelayedLoggerCacheListener<K, V> extends
		LoggingCacheListener<K, V> implements Declarable {

	/**
	 * Holds value of delay value to be introduced.
	 */
	long delay = 1000;
	/**
	 * When true, the sleep runs on a new thread instead of the callback thread.
	 */
	boolean asynch = false;

	@Override
	public void init(Properties props) {
		// Missing properties keep the defaults of 1000 ms and synchronous. A non-numeric delay
		// throws NumberFormatException. Asynch is true only for the text "true", in any case.
		if (props.getProperty("delay") != null)
			delay = Long.valueOf(props.getProperty("delay"));

		if (props.getProperty("asynch") != null)
			asynch = Boolean.valueOf(props.getProperty("asynch"));
	}

	/**
	 * Method that introduces sleep of {@link #delay} milliseconds. it follows
	 * synch and asynch model based on {@link #asynch} settings.
	 */
	private void applyDelay() {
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
				// Blocks the event callback for delay milliseconds. An interrupt ends the wait
				// early and is printed.
				Thread.sleep(this.delay);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void afterCreate(EntryEvent<K, V> event) {
		// The delay comes before the parent's logging, so the log line appears after the wait.
		this.applyDelay();
		super.afterCreate(event);
	}

	public void afterDestroy(EntryEvent<K, V> event) {
		this.applyDelay();
		super.afterDestroy(event);
	}

	public void afterUpdate(EntryEvent<K, V> event) {
		this.applyDelay();
		super.afterUpdate(event);
	}
}
