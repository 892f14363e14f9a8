package com.pelretec.gemfire.utils.internal.spring;

/**
 * Interface for handling of application shutdown scenarios.
 * 
 */
public interface ShutdownHook {

	/**
	 * Method signature for terminating your Spring-based application.
	 * 
	 */
	public abstract void shutdown();

}
