/*
 * Runs on a region's members and, when the region is partitioned, asks GemFire to create and
 * assign all of its buckets at once; other regions are left as they are. Each run logs a line and
 * replies true.
 */
package com.pelretec.gemfire.utils.ext.fn;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.execute.FunctionAdapter;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;

import java.util.Properties;

/**
 * Assigns buckets to the partitions of a partitioned region
 */
public class AssignBucketsToRegion extends FunctionAdapter implements Declarable {

  public static final String ID = "assign-buckets";

  /* (non-Javadoc)
   * @see com.gemstone.gemfire.cache.execute.Function#execute(com.gemstone.gemfire.cache.execute.FunctionContext)
   */
  @Override
  public void execute(FunctionContext ctx) {
    Cache cache = CacheFactory.getAnyInstance();
    ResultSender rs = ctx.getResultSender();

    // A plain member execution has no data set, so only a region execution can trigger the
    // assignment.
    if (ctx instanceof RegionFunctionContext) {
      RegionFunctionContext rc = (RegionFunctionContext) ctx;
      if (PartitionRegionHelper.isPartitionedRegion(rc.getDataSet())) {
        PartitionRegionHelper.assignBucketsToPartitions(rc.getDataSet());
      }

    }
    cache.getLogger().info("Assign buckets command issued on this cache.");
    // Sent even when nothing was assigned, because hasResult promises a reply.
    rs.lastResult(true);
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public boolean hasResult() {
    return true;

  }

  public void init(Properties props) {

  }

}
