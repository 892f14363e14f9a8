package com.pelretec.gemfire.utils.internal.adapters.pl;

import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.gemstone.gemfire.internal.cache.control.InternalResourceManager;

import java.util.Properties;

/**
 * Prints each rebalance, recovery and bucket-move notification to standard output, tagged with the
 * region name.
 */
public class CompleteRebalanceResourceObserver extends
		InternalResourceManager.ResourceObserverAdapter implements Declarable {
	@Override
	public void rebalancingStarted(Region region) {
		System.out
				.println("CompleteRebalanceResourceObserver.rebalancingStarted for "
						+ region.getName());
	}

	@Override
	public void rebalancingFinished(Region region) {
		System.out
				.println("CompleteRebalanceResourceObserver.rebalancingFinished for "
						+ region.getName());
	}

	/**
	 * Indicates that recovery has started on the region.
	 */
	@Override
	public void recoveryStarted(Region region) {
		System.out
				.println("CompleteRebalanceResourceObserver.recoveryStarted for "
						+ region.getName());
	}

	/**
	 * Indicates that recovery has finished on the region.
	 */
	public void recoveryFinished(Region region) {
		System.out
				.println("CompleteRebalanceResourceObserver.recoveryFinished for "
						+ region.getName());
	}

	/**
	 * Indicates that recovery has been conflated. This means a recovery request
	 * has come in, but recovery is already in progress for this region.
	 */
	public void recoveryConflated(PartitionedRegion region) {
		System.out
				.println("CompleteRebalanceResourceObserver.recoveryConflated for "
						+ region.getName());
	}

	/**
	 * Indicates just before a bucket will be moved to a member.
	 */
	public void movingBucket(Region region, int bucketId,
			DistributedMember source, DistributedMember target) {
		// Only the bucket id and region name are printed. The source and target members are
		// ignored.
		System.out
				.println("CompleteRebalanceResourceObserver.movingBucket "
						+ bucketId + " for " + region.getName());
	}

	/**
	 * Indicates just before a primary bucket will be moved to a member.
	 */
	public void movingPrimary(Region region, int bucketId,
			DistributedMember source, DistributedMember target) {
		System.out
				.println("CompleteRebalanceResourceObserver.movingPrimary "
						+ bucketId + " for " + region.getName());
	}

	/**
	 * Installs a new instance rather than this one through a static setter, so the observer
	 * applies to the whole member, not to a single region.
	 */
	public void init(Properties properties) {
		InternalResourceManager
				.setResourceObserver(new CompleteRebalanceResourceObserver());
	}
}
