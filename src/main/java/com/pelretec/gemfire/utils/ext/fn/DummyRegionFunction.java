/*
 * Server-side function that does no work beyond logging one line when it runs, useful for checking
 * that functions reach a member. It declares no result, so callers get nothing back, and it is not
 * retried after a member fails. The logger comes from the cache, taken either when the cache
 * initialises the declared function or on the first execution.
 */
package com.pelretec.gemfire.utils.ext.fn;

import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.execute.FunctionAdapter;
import com.gemstone.gemfire.cache.execute.FunctionContext;

import java.util.Properties;

/**
 * A dummy function that simply executes and logs that it did so
 */
public class DummyRegionFunction extends FunctionAdapter implements Declarable {

  public static final String ID = "DummyRegionFunction";
  /**
   * May be null when the object was built without init, so execute fills it on first use.
   */
  LogWriter logger;

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.gemstone.gemfire.cache.execute.Function#execute(com.gemstone.gemfire
   * .cache.execute.FunctionContext)
   */
  @Override
  public void execute(FunctionContext context) {
    if (logger == null)
      logger = CacheFactory.getAnyInstance().getLogger();
    logger.info("Executed server side function");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.gemstone.gemfire.cache.execute.FunctionAdapter#hasResult()
   */
  @Override
  public boolean hasResult() {
    // With no result, execute never touches the result sender.
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.gemstone.gemfire.cache.execute.FunctionAdapter#optimizeForWrite()
   */
  @Override
  public boolean optimizeForWrite() {
    return true;
  }

  /**
   * Not highly available, so a failed execution is not re-run on another member.
   */
  @Override
  public boolean isHA() {
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.gemstone.gemfire.cache.execute.Function#getId()
   */
  @Override
  public String getId() {
    return ID;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.gemstone.gemfire.cache.Declarable#init(java.util.Properties)
   */
  @Override
  public void init(Properties props) {
    logger = CacheFactory.getAnyInstance().getLogger();
  }

}
