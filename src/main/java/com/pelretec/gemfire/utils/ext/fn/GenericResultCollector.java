/*
 * Collects results from function executions into a single list and blocks readers until the
 * execution signals its end. addResult appends non-null results, endResults releases the latch,
 * and both getResult variants return the same live list. clearResults empties the list and arms a
 * fresh latch so the collector can be reused.
 */
package com.pelretec.gemfire.utils.ext.fn;

import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Aggregates all results into a single list
 */
public class GenericResultCollector implements ResultCollector {

  /**
   * Holds every non-null result in arrival order; getResult returns this list itself.
   */
  List results = new ArrayList();
  CountDownLatch latch = null;

  public GenericResultCollector() {

    // One count, released by a single endResults call.
    latch = new CountDownLatch(1);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.gemstone.gemfire.cache.execute.ResultCollector#getResult()
   */
  @Override
  public Object getResult() throws FunctionException {

    try {
      // Blocks until endResults has run, however long that takes.
      latch.await();
    } catch (InterruptedException e) {

      // Restores the interrupt flag before turning the interruption into a FunctionException.
      Thread.currentThread().interrupt();
      throw new FunctionException(e);
    }
    return results;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.gemstone.gemfire.cache.execute.ResultCollector#getResult(long,
   * java.util.concurrent.TimeUnit)
   */
  @Override
  public Object getResult(long timeout, TimeUnit timeUnit) throws FunctionException, InterruptedException {
    // await returns false on timeout; for example, 5 SECONDS with no endResults yields "Results
    // did not end within 5 SECONDS".
    if (!latch.await(timeout, timeUnit)) {
      throw new FunctionException("Results did not end within " + timeout + " " + timeUnit);
    }

    return results;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.gemstone.gemfire.cache.execute.ResultCollector#addResult(com.gemstone
   * .gemfire.distributed.DistributedMember, java.lang.Object)
   */
  @Override
  public void addResult(DistributedMember member, Object result) {
    // Null results are dropped, so the list can be shorter than the number of replies.
    if (result != null)
      results.add(result);

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.gemstone.gemfire.cache.execute.ResultCollector#endResults()
   */
  @Override
  public void endResults() {
    latch.countDown();

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.gemstone.gemfire.cache.execute.ResultCollector#clearResults()
   */
  @Override
  public void clearResults() {
    results.clear();
    // A new latch is needed because a released CountDownLatch cannot be reset.
    latch = new CountDownLatch(1);

  }

}
