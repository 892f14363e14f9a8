/*
 * Lifecycle contract: init, then serve, await, and finally shutdown; getServerURI reports the
 * address.
 */
package com.pelretec.gemfire.utils.ext.web;

public interface ExportServer {
  public abstract boolean init();

  public abstract void serve();

  public abstract void await();

  public abstract boolean shutdown();

  public abstract String getServerURI();

}
